// Stand-in for FramedBlocks' FramedBlockEntity: only what this mod calls.
package xfacthd.framedblocks.api.block.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import xfacthd.framedblocks.api.camo.CamoContainer;
import xfacthd.framedblocks.api.camo.CamoContainerHelper;
import xfacthd.framedblocks.api.camo.empty.EmptyCamoContainer;
import xfacthd.framedblocks.common.FBContent;

/** Holds a framed block's camo and its glowing, intangible and reinforced flags, and saves them. */
public class FramedBlockEntity extends BlockEntity {
    private CamoContainer<?, ?> camo = EmptyCamoContainer.EMPTY;
    private boolean glowing;
    private boolean intangible;
    private boolean reinforced;

    public FramedBlockEntity(BlockPos pos, BlockState state) {
        this(FBContent.BE_TYPE_FRAMED_BLOCK.get(), pos, state);
    }

    protected FramedBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public CamoContainer<?, ?> getCamo() {
        return camo;
    }

    /** Sets the camo; {@code secondary} picks the second half of a double block, which a single block ignores. */
    public void setCamo(CamoContainer<?, ?> camo, boolean secondary) {
        if (!secondary) {
            this.camo = camo;
            setChanged();
        }
    }

    public boolean isGlowing() {
        return glowing;
    }

    public void setGlowing(boolean glowing) {
        // Only stores the flag and marks the entity changed; FramedBlocks also has the level
        // recheck the block's light, since glowing changes the light the block gives off.
        this.glowing = glowing;
        setChanged();
    }

    public boolean isMarkedIntangible() {
        return intangible;
    }

    public void setIntangible(boolean intangible) {
        this.intangible = intangible;
        setChanged();
    }

    public boolean isReinforced() {
        return reinforced;
    }

    public void setReinforced(boolean reinforced) {
        this.reinforced = reinforced;
        setChanged();
    }

    /** Solidity only feeds lighting and culling, which nothing reads here. */
    public void checkCamoSolid() {
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!camo.isEmpty()) {
            tag.put("camo", CamoContainerHelper.writeToDisk(camo));
        }
        tag.putBoolean("glowing", glowing);
        tag.putBoolean("intangible", intangible);
        tag.putBoolean("reinforced", reinforced);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        camo = CamoContainerHelper.readFromDisk(tag.getCompound("camo"));
        glowing = tag.getBoolean("glowing");
        intangible = tag.getBoolean("intangible");
        reinforced = tag.getBoolean("reinforced");
    }
}
