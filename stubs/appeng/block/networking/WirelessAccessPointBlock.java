// Stand-in for Applied Energistics 2's WirelessAccessPointBlock: a facing block holding an access point.
package appeng.block.networking;

import appeng.api.orientation.IOrientationStrategy;
import appeng.api.orientation.OrientationStrategies;
import appeng.block.AEBaseEntityBlock;
import appeng.blockentity.networking.WirelessAccessPointBlockEntity;
import appeng.core.definitions.AEBlockEntities;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * This stub's block state holds only the facing, unlike AE2, whose access point block also has a
 * state property for being off, on or having a channel.
 */
public class WirelessAccessPointBlock extends AEBaseEntityBlock<WirelessAccessPointBlockEntity> {
    public WirelessAccessPointBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public IOrientationStrategy getOrientationStrategy() {
        return OrientationStrategies.facing();
    }

    @Override
    protected BlockEntityType<WirelessAccessPointBlockEntity> getBlockEntityType() {
        return AEBlockEntities.WIRELESS_ACCESS_POINT;
    }
}
