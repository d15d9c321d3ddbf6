// Stand-in for Applied Energistics 2's CableBusBlock: the block that holds cable bus parts.
package appeng.block.networking;

import appeng.block.AEBaseEntityBlock;
import appeng.blockentity.networking.CableBusBlockEntity;
import appeng.core.definitions.AEBlockEntities;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class CableBusBlock extends AEBaseEntityBlock<CableBusBlockEntity> {
    public CableBusBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected BlockEntityType<CableBusBlockEntity> getBlockEntityType() {
        return AEBlockEntities.CABLE_BUS;
    }
}
