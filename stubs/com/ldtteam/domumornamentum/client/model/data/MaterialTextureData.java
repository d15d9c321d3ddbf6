// Stand-in for Domum Ornamentum's MaterialTextureData: only what this mod calls.
package com.ldtteam.domumornamentum.client.model.data;

import java.util.Map;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** Which block textures each component of a materially textured block (frame, centre...) shows. */
public record MaterialTextureData(Map<ResourceLocation, Block> texturedComponents) {
    public static final MaterialTextureData EMPTY = new MaterialTextureData(Map.of());

    /** A map of component id to block id. */
    public static final Codec<MaterialTextureData> CODEC = Codec.unboundedMap(ResourceLocation.CODEC, BuiltInRegistries.BLOCK.byNameCodec())
            .xmap(MaterialTextureData::new, MaterialTextureData::texturedComponents);

    public MaterialTextureData {
        texturedComponents = Map.copyOf(texturedComponents);
    }

    public boolean isEmpty() {
        return texturedComponents.isEmpty();
    }
}
