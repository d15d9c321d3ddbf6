// Stand-in for FramedBlocks' FramedCollapsibleCopycatBlockEntity: only what this mod calls.
package xfacthd.framedblocks.common.blockentity.special;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import xfacthd.framedblocks.api.block.blockentity.FramedBlockEntity;
import xfacthd.framedblocks.common.FBContent;
import xfacthd.framedblocks.common.data.PropertyHolder;

/**
 * Holds how far each face is pushed in (4 bits per face). The offset of side s sits at the index
 * of {@code COPYCAT_ROTATION.rotate(s)}.
 */
public class FramedCollapsibleCopycatBlockEntity extends FramedBlockEntity {
    public static final ModelProperty<Integer> OFFSETS = new ModelProperty<>();

    private int packedOffsets;

    public FramedCollapsibleCopycatBlockEntity(BlockPos pos, BlockState state) {
        super(FBContent.BE_TYPE_COLLAPSIBLE_COPYCAT_BLOCK.get(), pos, state);
    }

    public int getPackedOffsets() {
        return packedOffsets;
    }

    public void setPackedOffsets(int packedOffsets) {
        this.packedOffsets = packedOffsets;
        setChanged();
    }

    /** Marks the faces that are not pushed in as solid in the block state. */
    public void updateFaceSolidity() {
        BlockState state = getBlockState();
        if (!state.hasProperty(PropertyHolder.SOLID_FACES)) {
            return;
        }
        Rotation rotation = state.getValue(PropertyHolder.COPYCAT_ROTATION);
        int solid = 0;
        for (Direction side : Direction.values()) {
            if (((packedOffsets >> (rotation.rotate(side).ordinal() * 4)) & 0xF) == 0) {
                solid |= 1 << side.ordinal();
            }
        }
        BlockState updated = state.setValue(PropertyHolder.SOLID_FACES, solid);
        if (updated != state && level != null) {
            level.setBlock(worldPosition, updated, Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("offsets", packedOffsets);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        packedOffsets = tag.getInt("offsets");
    }
}
