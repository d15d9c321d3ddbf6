// Stand-in for Domum Ornamentum's MateriallyTexturedBlockEntity: holds and saves a block's materials.
package com.ldtteam.domumornamentum.entity.block;

import com.ldtteam.domumornamentum.client.model.data.MaterialTextureData;
import com.ldtteam.domumornamentum.client.model.properties.ModProperties;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class MateriallyTexturedBlockEntity extends BlockEntity implements IMateriallyTexturedBlockEntity {
    public static final String TEXTURE_DATA = "textureData";

    private MaterialTextureData textureData = MaterialTextureData.EMPTY;

    public MateriallyTexturedBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlockEntityTypes.MATERIALLY_TEXTURED.get(), pos, state);
    }

    protected MateriallyTexturedBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public MaterialTextureData getTextureData() {
        return textureData;
    }

    @Override
    public void updateTextureDataWith(MaterialTextureData textureData) {
        // Only stores the data and marks the entity changed; unlike the library entity, it sends
        // no block update to clients.
        this.textureData = textureData;
        setChanged();
    }

    @Override
    public ModelData getModelData() {
        return ModelData.builder().with(ModProperties.MATERIAL_TEXTURE_PROPERTY, textureData).build();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!textureData.isEmpty()) {
            tag.put(TEXTURE_DATA, MaterialTextureData.CODEC.encodeStart(NbtOps.INSTANCE, textureData).getOrThrow());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        textureData = MaterialTextureData.CODEC.parse(NbtOps.INSTANCE, tag.getCompound(TEXTURE_DATA)).result().orElse(MaterialTextureData.EMPTY);
    }
}
