// Stand-in for FramedBlocks' FramedBlock: the common base of the framed blocks a run places.
package xfacthd.framedblocks.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import xfacthd.framedblocks.api.block.IFramedBlock;
import xfacthd.framedblocks.api.block.blockentity.FramedBlockEntity;
import xfacthd.framedblocks.api.block.blockentity.FramedDoubleBlockEntity;
import xfacthd.framedblocks.api.type.IBlockType;
import xfacthd.framedblocks.common.blockentity.special.FramedChiseledBookshelfBlockEntity;
import xfacthd.framedblocks.common.blockentity.special.FramedFlowerPotBlockEntity;
import xfacthd.framedblocks.common.blockentity.special.FramedOwnableBlockEntity;
import xfacthd.framedblocks.common.blockentity.special.FramedStorageBlockEntity;
import xfacthd.framedblocks.common.data.BlockType;

public class FramedBlock extends Block implements IFramedBlock {
    private final BlockType type;

    public FramedBlock(BlockType type) {
        // The block properties here are the bare defaults of Properties.of(), whereas FramedBlocks
        // builds each framed block's properties from its block type.
        super(BlockBehaviour.Properties.of());
        this.type = type;
    }

    @Override
    public IBlockType getBlockType() {
        return type;
    }

    /** The block entity follows the type: special ones for chests, shelves, pots and ownable blocks. */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return switch (type) {
            case FRAMED_CHEST -> new FramedStorageBlockEntity(pos, state);
            case FRAMED_CHISELED_BOOKSHELF -> new FramedChiseledBookshelfBlockEntity(pos, state);
            case FRAMED_FLOWER_POT -> new FramedFlowerPotBlockEntity(pos, state);
            case FRAMED_OWNABLE_CUBE -> new FramedOwnableBlockEntity(pos, state);
            default -> type.isDoubleBlock() ? new FramedDoubleBlockEntity(pos, state) : new FramedBlockEntity(pos, state);
        };
    }
}
