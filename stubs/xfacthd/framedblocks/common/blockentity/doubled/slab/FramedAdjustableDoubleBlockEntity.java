// Stand-in for FramedBlocks' FramedAdjustableDoubleBlockEntity: only what this mod calls.
package xfacthd.framedblocks.common.blockentity.doubled.slab;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

import xfacthd.framedblocks.api.block.blockentity.FramedDoubleBlockEntity;
import xfacthd.framedblocks.common.FBContent;
import xfacthd.framedblocks.common.block.slab.FramedAdjustableDoubleBlock;

/** A double slab or panel whose split point is movable: the first half is {@code firstHeight} sixteenths thick. */
public class FramedAdjustableDoubleBlockEntity extends FramedDoubleBlockEntity {
    public static final int CENTER = 8;

    private int firstHeight = CENTER;

    public FramedAdjustableDoubleBlockEntity(BlockPos pos, BlockState state) {
        super(FBContent.BE_TYPE_ADJ_DOUBLE_FRAMED_BLOCK.get(), pos, state);
    }

    public int getFirstHeight() {
        return firstHeight;
    }

    public void setFirstHeight(int firstHeight) {
        this.firstHeight = firstHeight;
        setChanged();
    }

    /**
     * Collapsible offsets of one half: each of the four vertices of the half's inner face is pushed
     * in by the other half's thickness (5 bits per vertex).
     */
    public static int getPackedOffsetsStandard(BlockState state, int firstHeight, boolean second) {
        int depth = second ? firstHeight : 16 - firstHeight;
        int packed = 0;
        for (int vertex = 0; vertex < 4; vertex++) {
            packed |= (depth & 0x1F) << (vertex * 5);
        }
        return packed;
    }

    /**
     * Copycat offsets of one half: the inner face (the facing side for the first half, the
     * opposite side for the second) is pushed in by the other half's thickness (4 bits per face).
     */
    public static int getPackedOffsetsCopycat(BlockState state, int firstHeight, boolean second) {
        Direction facing = state.getBlock() instanceof FramedAdjustableDoubleBlock block ? block.getFacing(state) : Direction.UP;
        Direction face = second ? facing.getOpposite() : facing;
        int depth = Math.min(15, second ? firstHeight : 16 - firstHeight);
        return depth << (face.ordinal() * 4);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("first_height", firstHeight);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        firstHeight = tag.contains("first_height") ? tag.getInt("first_height") : CENTER;
    }
}
