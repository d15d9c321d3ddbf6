// Stand-in for Minecraft's TextureAtlas: the sprites of one atlas by name; unknown names give the missing sprite.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    private final Map<ResourceLocation, TextureAtlasSprite> texturesByName = new LinkedHashMap<>();
    private final TextureAtlasSprite missingSprite;

    /** An atlas holding only the missing sprite, at its top-left corner. */
    public TextureAtlas(ResourceLocation location) {
        SpriteContents missing = MissingTextureAtlasSprite.create();
        this.missingSprite = new TextureAtlasSprite(location, missing, missing.width(), missing.height(), 0, 0);
        texturesByName.put(MissingTextureAtlasSprite.getLocation(), missingSprite);
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return texturesByName.getOrDefault(name, missingSprite);
    }

    public Map<ResourceLocation, TextureAtlasSprite> getTextures() {
        return texturesByName;
    }
}
