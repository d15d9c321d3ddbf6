// Stand-in for Flux Networks' FluxConnectorBlock: only what this mod calls.
package sonar.fluxnetworks.common.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import sonar.fluxnetworks.api.device.FluxDeviceType;

/** A plug or point: one connected-side property per direction, indexed by Direction ordinal. */
public class FluxConnectorBlock extends FluxDeviceBlock {
    public static final BooleanProperty[] SIDES_CONNECTED = {
            BlockStateProperties.DOWN,
            BlockStateProperties.UP,
            BlockStateProperties.NORTH,
            BlockStateProperties.SOUTH,
            BlockStateProperties.WEST,
            BlockStateProperties.EAST
    };

    public FluxConnectorBlock(FluxDeviceType deviceType) {
        super(deviceType);
        var state = stateDefinition.any();
        for (var side : SIDES_CONNECTED) {
            state = state.setValue(side, false);
        }
        registerDefaultState(state);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SIDES_CONNECTED);
    }
}
