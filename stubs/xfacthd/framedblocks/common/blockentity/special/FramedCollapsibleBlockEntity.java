// Stand-in for FramedBlocks' FramedCollapsibleBlockEntity: only what this mod calls.
package xfacthd.framedblocks.common.blockentity.special;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import xfacthd.framedblocks.api.block.blockentity.FramedBlockEntity;
import xfacthd.framedblocks.common.FBContent;

/** Holds how far each of the four vertices of the collapsed face is pushed in (5 bits per vertex). */
public class FramedCollapsibleBlockEntity extends FramedBlockEntity {
    public static final ModelProperty<Integer> OFFSETS = new ModelProperty<>();

    private int packedOffsets;

    public FramedCollapsibleBlockEntity(BlockPos pos, BlockState state) {
        super(FBContent.BE_TYPE_COLLAPSIBLE_BLOCK.get(), pos, state);
    }

    public int getPackedOffsets() {
        return packedOffsets;
    }

    public void setPackedOffsets(int packedOffsets) {
        this.packedOffsets = packedOffsets;
        setChanged();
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
