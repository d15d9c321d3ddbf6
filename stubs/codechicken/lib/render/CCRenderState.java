// Stand-in for CodeChicken Lib's CCRenderState: the shared state that part renderers draw through.
package codechicken.lib.render;

import codechicken.lib.render.lighting.LightMatrix;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.jetbrains.annotations.Nullable;

public class CCRenderState {
    private static final ThreadLocal<CCRenderState> INSTANCE = ThreadLocal.withInitial(CCRenderState::new);

    public final LightMatrix lightMatrix = new LightMatrix();
    /** The bound consumer that vertices go to, and its format. */
    public @Nullable VertexConsumer r;
    public @Nullable VertexFormat fmt;

    public static CCRenderState instance() {
        return INSTANCE.get();
    }

    public void reset() {
        r = null;
        fmt = null;
    }

    public void bind(VertexConsumer consumer, VertexFormat format) {
        r = consumer;
        fmt = format;
    }

    public VertexConsumer getConsumer() {
        if (r == null) throw new IllegalStateException("No vertex consumer bound");
        return r;
    }
}
