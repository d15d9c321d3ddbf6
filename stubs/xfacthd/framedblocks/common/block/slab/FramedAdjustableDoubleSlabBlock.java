// Stand-in for FramedBlocks' FramedAdjustableDoubleSlabBlock: only what this mod calls.
package xfacthd.framedblocks.common.block.slab;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import xfacthd.framedblocks.common.data.BlockType;

/** A bottom and a top half with a movable split; the first half is below, so it faces up. */
public class FramedAdjustableDoubleSlabBlock extends FramedAdjustableDoubleBlock {
    public FramedAdjustableDoubleSlabBlock(BlockType type) {
        super(type);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // A slab has no facing property.
    }

    @Override
    public Direction getFacing(BlockState state) {
        return Direction.UP;
    }
}
