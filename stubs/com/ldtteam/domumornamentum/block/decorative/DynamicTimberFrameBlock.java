// Stand-in for Domum Ornamentum's DynamicTimberFrameBlock: only what this mod calls.
package com.ldtteam.domumornamentum.block.decorative;

import com.ldtteam.domumornamentum.block.MateriallyTexturedBlock;
import com.ldtteam.domumornamentum.entity.block.DynamicTimberFrameBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A timber frame that joins the frames above it (see its block entity). */
public class DynamicTimberFrameBlock extends MateriallyTexturedBlock {
    public DynamicTimberFrameBlock() {
        super(BlockBehaviour.Properties.of());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DynamicTimberFrameBlockEntity(pos, state);
    }

    /**
     * When the block above changes, the frame joins it if it is a frame too, or starts a new column,
     * and rebuilds its texture cache for the new offset.
     */
    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (direction == Direction.UP && level.getBlockEntity(pos) instanceof DynamicTimberFrameBlockEntity frame) {
            frame.connectAbove(neighborState.getBlock() instanceof DynamicTimberFrameBlock
                    && level.getBlockEntity(neighborPos) instanceof DynamicTimberFrameBlockEntity above ? above : null);
            frame.refreshTextureCache();
        }
        return state;
    }
}
