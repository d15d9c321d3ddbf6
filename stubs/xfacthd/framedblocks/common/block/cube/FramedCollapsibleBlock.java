// Stand-in for FramedBlocks' FramedCollapsibleBlock: only what this mod calls.
package xfacthd.framedblocks.common.block.cube;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import xfacthd.framedblocks.common.block.FramedBlock;
import xfacthd.framedblocks.common.blockentity.special.FramedCollapsibleBlockEntity;
import xfacthd.framedblocks.common.data.BlockType;
import xfacthd.framedblocks.common.data.PropertyHolder;
import xfacthd.framedblocks.common.data.property.NullableDirection;

/** A cube with one face whose vertices can be pushed in; the face is in the state, the offsets in the block entity. */
public class FramedCollapsibleBlock extends FramedBlock {
    public FramedCollapsibleBlock(BlockType type) {
        super(type);
        registerDefaultState(defaultBlockState()
                .setValue(PropertyHolder.NULLABLE_FACE, NullableDirection.NONE)
                .setValue(PropertyHolder.ROTATE_SPLIT_LINE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(PropertyHolder.NULLABLE_FACE, PropertyHolder.ROTATE_SPLIT_LINE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FramedCollapsibleBlockEntity(pos, state);
    }
}
