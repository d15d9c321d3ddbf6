// Stand-in for Flux Networks' FluxDeviceBlock: only what this mod calls.
package sonar.fluxnetworks.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import sonar.fluxnetworks.api.device.FluxDeviceType;
import sonar.fluxnetworks.common.device.TileFluxDevice;

public class FluxDeviceBlock extends Block implements EntityBlock {
    private final FluxDeviceType deviceType;

    public FluxDeviceBlock(FluxDeviceType deviceType) {
        super(BlockBehaviour.Properties.of());
        this.deviceType = deviceType;
    }

    public FluxDeviceType getDeviceType() {
        return deviceType;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every block makes a plain TileFluxDevice here; Flux Networks uses a subclass per device
        // kind.
        return new TileFluxDevice(pos, state);
    }
}
