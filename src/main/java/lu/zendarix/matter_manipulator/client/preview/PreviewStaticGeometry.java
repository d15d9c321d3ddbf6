/*
 * Captures the vertices a block model emits into per-render-type buffers once, then replays them
 * on later frames. record gives PreviewModelData.renderStatic a layer lookup that creates one
 * Recorder per RenderType, and returns an instance only for a DRAWN result with at least one
 * non-empty layer. render re-emits each stored vertex through the entity variant of its layer
 * under the current pose, supplying a fixed no-overlay value and full-bright light itself, so
 * lightmap and overlay coordinates are never recorded.
 */
package lu.zendarix.matter_manipulator.client.preview;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import lu.zendarix.matter_manipulator.api.client.PreviewDetail;
import lu.zendarix.matter_manipulator.client.integration.ClientIntegrationDispatcher;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.RenderTypeHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable copy of one model's vertices, recorded once per render layer. Later frames replay the
 * recorded vertices into the matching entity render types at full brightness.
 */
final class PreviewStaticGeometry {
    /**
     * Floats per vertex: position x, y, z, then u and v, then normal x, y, z. Colour is kept
     * separately as a packed ARGB int.
     */
    private static final int STRIDE = 8;

    private final Map<RenderType, Recorder> layers;

    private PreviewStaticGeometry(Map<RenderType, Recorder> layers) {
        this.layers = layers;
    }

    static @Nullable PreviewStaticGeometry record(Level level, PreviewContentLevel content, PreviewVisual visual,
                                                  BlockPos world, BlockState state, PreviewDetail detail) {
        var recorders = new HashMap<RenderType, Recorder>();
        var drawn = PreviewModelData.renderStatic(level, content, visual, world, state, detail,
                new PoseStack(), layer -> recorders.computeIfAbsent(layer, ignored -> new Recorder()));
        if (drawn != ClientIntegrationDispatcher.StaticRender.DRAWN) return null;
        // Layers that received no vertices are dropped; if none remain, there is nothing to replay
        // and null is returned.
        recorders.values().removeIf(recorder -> recorder.vertices == 0);
        return recorders.isEmpty() ? null : new PreviewStaticGeometry(Map.copyOf(recorders));
    }

    void render(PoseStack pose, MultiBufferSource buffers) {
        var transform = pose.last();
        layers.forEach((layer, recorded) -> {
            var consumer = buffers.getBuffer(RenderTypeHelper.getEntityRenderType(layer, false));
            float[] data = recorded.data;
            for (int vertex = 0; vertex < recorded.vertices; vertex++) {
                int offset = vertex * STRIDE;
                // Unpacks ARGB; for example, 0x80FF4020 gives r=255, g=64, b=32 and a=128, with
                // >>> 24 keeping alpha unsigned.
                int color = recorded.colors[vertex];
                consumer.addVertex(transform.pose(), data[offset], data[offset + 1], data[offset + 2])
                        .setColor(color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff, color >>> 24)
                        .setUv(data[offset + 3], data[offset + 4])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(LightTexture.FULL_BRIGHT)
                        .setNormal(transform, data[offset + 5], data[offset + 6], data[offset + 7]);
            }
        });
    }

    /**
     * Stores one vertex per addVertex call in growable arrays that start at 64 vertices; the
     * colors length doubles as the vertex capacity.
     */
    private static final class Recorder implements VertexConsumer {
        private float[] data = new float[64 * STRIDE];
        private int[] colors = new int[64];
        private int vertices;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Both arrays double together when full, so a 65th vertex raises capacity from 64 to
            // 128.
            if (vertices == colors.length) {
                data = Arrays.copyOf(data, data.length * 2);
                colors = Arrays.copyOf(colors, colors.length * 2);
            }
            int offset = vertices * STRIDE;
            // Clears the slot so uv or normal values never set for this vertex replay as zero.
            Arrays.fill(data, offset, offset + STRIDE, 0f);
            data[offset] = x;
            data[offset + 1] = y;
            data[offset + 2] = z;
            // Defaults to opaque white for vertices whose colour is never set.
            colors[vertices++] = 0xffff_ffff;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // The setters write into the last added vertex, so they must follow an addVertex call.
            colors[vertices - 1] = alpha << 24 | red << 16 | green << 8 | blue;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            int offset = (vertices - 1) * STRIDE;
            data[offset + 3] = u;
            data[offset + 4] = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            int offset = (vertices - 1) * STRIDE;
            data[offset + 5] = x;
            data[offset + 6] = y;
            data[offset + 7] = z;
            return this;
        }
    }
}
