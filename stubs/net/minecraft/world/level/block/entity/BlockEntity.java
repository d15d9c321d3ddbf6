// Stand-in for Minecraft's BlockEntity (with NeoForge's model data hook): data attached to a block position, saved and loaded through CompoundTag, only what this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    @Nullable
    protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;
    @Nullable
    private CompoundTag customPersistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = blockState;
    }

    public static BlockPos getPosFromTag(CompoundTag tag) {
        return new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
    }

    @Nullable
    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public boolean hasLevel() {
        return level != null;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    @Deprecated
    public void setBlockState(BlockState blockState) {
        this.blockState = blockState;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        this.remove = true;
    }

    public void clearRemoved() {
        this.remove = false;
    }

    public void setChanged() {
        if (level != null) {
            setChanged(level, worldPosition, blockState);
        }
    }

    // Comparator and chunk-dirty notifications are not simulated by this stand-in.
    protected static void setChanged(Level level, BlockPos pos, BlockState state) {
    }

    /** Reads this block entity's own data. */
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    /** Writes this block entity's own data. */
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        // Minecraft also reads the tag's data components into the entity here; this stub loads
        // only the NeoForge data and the subclass data.
        loadCustomOnly(tag, registries);
    }

    public final void loadCustomOnly(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("NeoForgeData", 10)) customPersistentData = tag.getCompound("NeoForgeData").copy();
        loadAdditional(tag, registries);
    }

    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        saveMetadata(tag);
        return tag;
    }

    public final CompoundTag saveWithId(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        saveId(tag);
        return tag;
    }

    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        // Minecraft also writes the entity's data components into this tag; this stub writes none,
        // so saveCustomOnly returns the same tag as this method.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        if (customPersistentData != null) tag.put("NeoForgeData", customPersistentData.copy());
        return tag;
    }

    public final CompoundTag saveCustomOnly(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    private void saveId(CompoundTag tag) {
        ResourceLocation id = BlockEntityType.getKey(type);
        if (id != null) tag.putString("id", id.toString());
    }

    private void saveMetadata(CompoundTag tag) {
        saveId(tag);
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
    }

    /** Creates the block entity named by the tag's "id" for the state and loads the tag into it; null when the id is unknown. */
    @Nullable
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        BlockEntityType<?> type = id == null ? null : BlockEntityType.byKey(id);
        if (type == null) return null;
        // Minecraft catches any error thrown while creating or loading the entity, logs it and
        // returns null; this stub lets the error propagate and logs nothing.
        BlockEntity blockEntity = type.create(pos, state);
        if (blockEntity == null) return null;
        blockEntity.loadWithComponents(tag, registries);
        return blockEntity;
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    /** NeoForge's per-block-entity data that survives saving. */
    public CompoundTag getPersistentData() {
        if (customPersistentData == null) customPersistentData = new CompoundTag();
        return customPersistentData;
    }

    public ModelData getModelData() {
        return ModelData.EMPTY;
    }

    /**
     * NeoForge's version asks the client level's model data manager to refresh this entity; this
     * stub does nothing.
     */
    public void requestModelDataUpdate() {
    }

    public void onLoad() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + BlockEntityType.getKey(type) + " at " + worldPosition + "}";
    }
}
