// Stand-in for Minecraft's ModelBlockRenderer: feeds a model's quads, side by side, to a vertex consumer.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

public class ModelBlockRenderer {
    private static final Direction[] DIRECTIONS = Direction.values();
    private final BlockColors blockColors;

    public ModelBlockRenderer(BlockColors blockColors) {
        this.blockColors = blockColors;
    }

    /** The light cache of vanilla; nothing is cached here. */
    public static void enableCaching() {
    }

    public static void clearCache() {
    }

    /** Draws every quad at the given light; tinted quads take the given colour. */
    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, @Nullable BlockState state, BakedModel model,
            float red, float green, float blue, int packedLight, int packedOverlay, ModelData data,
            @Nullable RenderType renderType) {
        for (Direction side : DIRECTIONS) {
            renderQuads(pose, consumer, model.getQuads(state, side, RandomSource.create(42L), data, renderType),
                    red, green, blue, packedLight, packedOverlay);
        }
        renderQuads(pose, consumer, model.getQuads(state, null, RandomSource.create(42L), data, renderType),
                red, green, blue, packedLight, packedOverlay);
    }

    private static void renderQuads(PoseStack.Pose pose, VertexConsumer consumer, Iterable<BakedQuad> quads, float red,
            float green, float blue, int packedLight, int packedOverlay) {
        for (BakedQuad quad : quads) {
            float r = quad.isTinted() ? Math.max(0.0F, Math.min(1.0F, red)) : 1.0F;
            float g = quad.isTinted() ? Math.max(0.0F, Math.min(1.0F, green)) : 1.0F;
            float b = quad.isTinted() ? Math.max(0.0F, Math.min(1.0F, blue)) : 1.0F;
            consumer.putBulkData(pose, quad, r, g, b, 1.0F, packedLight, packedOverlay);
        }
    }

    /**
     * Draws the block's quads in the level at full light; with checkSides a side is skipped where
     * vanilla's face culling says its neighbour hides it. Tinted quads take the block colour.
     */
    public void tesselateBlock(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos,
            PoseStack poseStack, VertexConsumer consumer, boolean checkSides, RandomSource random, long seed,
            int packedOverlay, ModelData data, @Nullable RenderType renderType) {
        PoseStack.Pose pose = poseStack.last();
        // The given random is used for the first side; each later side starts again from the seed.
        for (Direction side : DIRECTIONS) {
            if (checkSides && !Block.shouldRenderFace(state, level, pos, side, pos.relative(side))) continue;
            tesselateQuads(level, state, pos, pose, consumer,
                    model.getQuads(state, side, random, data, renderType), packedOverlay);
            random = RandomSource.create(seed);
        }
        tesselateQuads(level, state, pos, pose, consumer, model.getQuads(state, null, random, data, renderType),
                packedOverlay);
    }

    private void tesselateQuads(BlockAndTintGetter level, BlockState state, BlockPos pos, PoseStack.Pose pose,
            VertexConsumer consumer, Iterable<BakedQuad> quads, int packedOverlay) {
        for (BakedQuad quad : quads) {
            float r = 1.0F;
            float g = 1.0F;
            float b = 1.0F;
            if (quad.isTinted()) {
                int color = blockColors.getColor(state, level, pos, quad.getTintIndex());
                r = (color >> 16 & 0xFF) / 255.0F;
                g = (color >> 8 & 0xFF) / 255.0F;
                b = (color & 0xFF) / 255.0F;
            }
            consumer.putBulkData(pose, quad, r, g, b, 1.0F, LightTexture.FULL_BRIGHT, packedOverlay);
        }
    }
}
