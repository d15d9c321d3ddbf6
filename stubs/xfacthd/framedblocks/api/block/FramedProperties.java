// Stand-in for FramedBlocks' FramedProperties: only what this mod calls.
package xfacthd.framedblocks.api.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public final class FramedProperties {
    public static final DirectionProperty FACING_HOR = BlockStateProperties.HORIZONTAL_FACING;

    private FramedProperties() {
    }
}
