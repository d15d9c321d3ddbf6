// Stand-in for FramedBlocks' FramedCollapsibleCopycatBlock: only what this mod calls.
package xfacthd.framedblocks.common.block.cube;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import xfacthd.framedblocks.common.block.FramedBlock;
import xfacthd.framedblocks.common.blockentity.special.FramedCollapsibleCopycatBlockEntity;
import xfacthd.framedblocks.common.data.BlockType;
import xfacthd.framedblocks.common.data.PropertyHolder;

/** A cube whose faces can each be pushed in; the solid faces are in the state, the offsets in the block entity. */
public class FramedCollapsibleCopycatBlock extends FramedBlock {
    public FramedCollapsibleCopycatBlock(BlockType type) {
        super(type);
        registerDefaultState(defaultBlockState()
                .setValue(PropertyHolder.SOLID_FACES, 63)
                .setValue(PropertyHolder.COPYCAT_ROTATION, Rotation.NONE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(PropertyHolder.SOLID_FACES, PropertyHolder.COPYCAT_ROTATION);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FramedCollapsibleCopycatBlockEntity(pos, state);
    }
}
