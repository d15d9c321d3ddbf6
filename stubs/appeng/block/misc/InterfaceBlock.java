// Stand-in for Applied Energistics 2's InterfaceBlock: a block with upgrades and settings.
package appeng.block.misc;

import appeng.block.AEBaseEntityBlock;
import appeng.blockentity.misc.InterfaceBlockEntity;
import appeng.core.definitions.AEBlockEntities;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class InterfaceBlock extends AEBaseEntityBlock<InterfaceBlockEntity> {
    public InterfaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected BlockEntityType<InterfaceBlockEntity> getBlockEntityType() {
        return AEBlockEntities.INTERFACE;
    }
}
