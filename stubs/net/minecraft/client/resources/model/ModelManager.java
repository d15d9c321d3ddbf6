// Stand-in for Minecraft's ModelManager: the atlases (each with the one missing sprite) and the unit cube every block uses.
package net.minecraft.client.resources.model;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private final BakedModel missingModel;

    public ModelManager() {
        TextureAtlasSprite sprite = getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(MissingTextureAtlasSprite.getLocation());
        Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
        for (Direction side : Direction.values()) faces.put(side, List.of(cubeFace(side, sprite)));
        this.missingModel = new SimpleBakedModel(List.of(), faces, true, sprite);
    }

    public TextureAtlas getAtlas(ResourceLocation location) {
        // Any location gets an atlas here, made on first request and holding only the missing
        // sprite, unlike Minecraft, whose atlases hold the sprites loaded from resources.
        return atlases.computeIfAbsent(location, TextureAtlas::new);
    }

    public BakedModel getMissingModel() {
        return missingModel;
    }

    /** One face of the unit cube, corners counter-clockwise seen from outside, UVs over the whole sprite. */
    private static BakedQuad cubeFace(Direction side, TextureAtlasSprite sprite) {
        float[] corners = switch (side) {
            case DOWN -> new float[] {0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1};
            case UP -> new float[] {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0};
            case NORTH -> new float[] {1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0};
            case SOUTH -> new float[] {0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1};
            case WEST -> new float[] {0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1};
            case EAST -> new float[] {1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0};
        };
        int normal = (side.getStepX() * 127 & 0xFF) | (side.getStepY() * 127 & 0xFF) << 8
                | (side.getStepZ() * 127 & 0xFF) << 16;
        int[] vertices = new int[32];
        for (int vertex = 0; vertex < 4; vertex++) {
            int base = vertex * 8;
            vertices[base] = Float.floatToRawIntBits(corners[vertex * 3]);
            vertices[base + 1] = Float.floatToRawIntBits(corners[vertex * 3 + 1]);
            vertices[base + 2] = Float.floatToRawIntBits(corners[vertex * 3 + 2]);
            vertices[base + 3] = -1;
            vertices[base + 4] = Float.floatToRawIntBits(vertex < 2 ? sprite.getU0() : sprite.getU1());
            vertices[base + 5] = Float.floatToRawIntBits(vertex == 0 || vertex == 3 ? sprite.getV0() : sprite.getV1());
            vertices[base + 6] = 0;
            vertices[base + 7] = normal;
        }
        return new BakedQuad(vertices, -1, side, sprite, true);
    }
}
