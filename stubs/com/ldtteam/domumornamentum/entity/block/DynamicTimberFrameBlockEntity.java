// Stand-in for Domum Ornamentum's DynamicTimberFrameBlockEntity: only what this mod calls.
package com.ldtteam.domumornamentum.entity.block;

import com.ldtteam.domumornamentum.client.model.data.MaterialTextureData;
import com.ldtteam.domumornamentum.client.model.properties.ModProperties;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

/**
 * A timber frame that joins the frames above it: its offset counts the joined frames above, so a
 * column draws one continuous pattern. The model draws a cache, rebuilt by {@link #refreshTextureCache}.
 */
public class DynamicTimberFrameBlockEntity extends MateriallyTexturedBlockEntity {
    private int offset;
    private MaterialTextureData cachedTextures = MaterialTextureData.EMPTY;
    private int cachedOffset;

    public DynamicTimberFrameBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntityTypes.DYNAMIC_TIMBER_FRAME.get(), pos, state);
    }

    public int getOffset() {
        return offset;
    }

    /** Joins the frame above (its offset plus one), or starts a column when {@code above} is null. */
    public void connectAbove(@Nullable DynamicTimberFrameBlockEntity above) {
        offset = above == null ? 0 : above.offset + 1;
        setChanged();
    }

    public void resetOffsets() {
        offset = 0;
        setChanged();
    }

    public void refreshTextureCache() {
        cachedTextures = getTextureData();
        cachedOffset = offset;
    }

    /** The offset the cached model was built for. */
    public int getCachedOffset() {
        return cachedOffset;
    }

    @Override
    public ModelData getModelData() {
        return ModelData.builder().with(ModProperties.MATERIAL_TEXTURE_PROPERTY, cachedTextures).build();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("offset", offset);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        offset = tag.getInt("offset");
        refreshTextureCache();
    }
}
