// Stand-in for FramedBlocks' FramedAdjustableDoubleBlock: only what this mod calls.
package xfacthd.framedblocks.common.block.slab;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import xfacthd.framedblocks.api.block.FramedProperties;
import xfacthd.framedblocks.common.block.FramedBlock;
import xfacthd.framedblocks.common.blockentity.doubled.slab.FramedAdjustableDoubleBlockEntity;
import xfacthd.framedblocks.common.data.BlockType;

/** Two halves with a movable split; as a panel, the first half lies on the horizontal facing side. */
public class FramedAdjustableDoubleBlock extends FramedBlock {
    public FramedAdjustableDoubleBlock(BlockType type) {
        super(type);
        if (defaultBlockState().hasProperty(FramedProperties.FACING_HOR)) {
            registerDefaultState(defaultBlockState().setValue(FramedProperties.FACING_HOR, Direction.NORTH));
        }
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FramedProperties.FACING_HOR);
    }

    /** The side the first half's inner face points to. */
    public Direction getFacing(BlockState state) {
        return state.getValue(FramedProperties.FACING_HOR);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FramedAdjustableDoubleBlockEntity(pos, state);
    }
}
