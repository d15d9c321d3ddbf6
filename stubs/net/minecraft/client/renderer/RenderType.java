// Stand-in for Minecraft's RenderType: format, mode and buffer size of a layer; each constant is one distinct object.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    /**
     * Every layer here is built from an empty shard list, so drawing it sets up no state, unlike
     * Minecraft, where each layer carries its shader, texture, transparency and other shards.
     */
    private static final RenderType SOLID = create("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
            4194304, true, false, CompositeState.builder().createCompositeState(true));
    private static final RenderType CUTOUT_MIPPED = create("cutout_mipped", DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS, 4194304, true, false, CompositeState.builder().createCompositeState(true));
    private static final RenderType CUTOUT = create("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
            786432, true, false, CompositeState.builder().createCompositeState(true));
    private static final RenderType TRANSLUCENT = create("translucent", DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS, 786432, true, true, CompositeState.builder().createCompositeState(true));
    private static final RenderType TRIPWIRE = create("tripwire", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
            1536, true, true, CompositeState.builder().createCompositeState(true));
    private static final RenderType LINES = create("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL,
            VertexFormat.Mode.LINES, 1536, false, false, CompositeState.builder().createCompositeState(false));
    private static final RenderType DEBUG_FILLED_BOX = create("debug_filled_box", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.TRIANGLE_STRIP, 1536, false, true, CompositeState.builder().createCompositeState(false));
    private static final Function<ResourceLocation, RenderType> ENTITY_SOLID = entity("entity_solid", false);
    private static final Function<ResourceLocation, RenderType> ENTITY_CUTOUT = entity("entity_cutout", false);
    private static final Function<ResourceLocation, RenderType> ENTITY_CUTOUT_NO_CULL = entity("entity_cutout_no_cull", false);
    private static final Function<ResourceLocation, RenderType> ENTITY_TRANSLUCENT = entity("entity_translucent", true);
    private static final Function<ResourceLocation, RenderType> ENTITY_TRANSLUCENT_CULL = entity("entity_translucent_cull", true);
    private static final Function<ResourceLocation, RenderType> ITEM_ENTITY_TRANSLUCENT_CULL = entity("item_entity_translucent_cull", true);
    private static final Function<ResourceLocation, RenderType> ENTITY_NO_OUTLINE = entity("entity_no_outline", true);

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        // affectsCrumbling and sortOnUpload are dropped in this stub, unlike Minecraft, which
        // keeps both on the type, so nothing here can ask whether a layer sorts its quads on
        // upload.
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    /** One type per texture, the same object on every call, like vanilla's memoized factories. */
    private static Function<ResourceLocation, RenderType> entity(String name, boolean sortOnUpload) {
        Map<ResourceLocation, RenderType> types = new HashMap<>();
        return texture -> {
            synchronized (types) {
                // The texture only keys the cache and no texture shard is added, unlike Minecraft,
                // which binds that texture when the type is drawn.
                return types.computeIfAbsent(texture, key -> create(name, DefaultVertexFormat.NEW_ENTITY,
                        VertexFormat.Mode.QUADS, 1536, true, sortOnUpload,
                        CompositeState.builder().createCompositeState(true)));
            }
        };
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutoutMipped() {
        return CUTOUT_MIPPED;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType tripwire() {
        return TRIPWIRE;
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType debugFilledBox() {
        return DEBUG_FILLED_BOX;
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return ENTITY_SOLID.apply(texture);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return ENTITY_CUTOUT.apply(texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return ENTITY_CUTOUT_NO_CULL.apply(texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return ENTITY_TRANSLUCENT.apply(texture);
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return ENTITY_TRANSLUCENT_CULL.apply(texture);
    }

    public static RenderType itemEntityTranslucentCull(ResourceLocation texture) {
        return ITEM_ENTITY_TRANSLUCENT_CULL.apply(texture);
    }

    public static RenderType entityNoOutline(ResourceLocation texture) {
        return ENTITY_NO_OUTLINE.apply(texture);
    }

    public static List<RenderType> chunkBufferLayers() {
        return List.of(SOLID, CUTOUT_MIPPED, CUTOUT, TRANSLUCENT, TRIPWIRE);
    }

    /** Drawing does nothing here but leave a record (RenderSystem.takeDraws); the mesh is released. */
    public void draw(MeshData mesh) {
        setupRenderState();
        try {
            RenderSystem.recordDraw(mesh.drawState().vertexCount());
            mesh.close();
        } finally {
            clearRenderState();
        }
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    private static final class CompositeRenderType extends RenderType {
        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.shards.forEach(RenderStateShard::setupRenderState),
                    () -> state.shards.forEach(RenderStateShard::clearRenderState));
        }
    }

    public static final class CompositeState {
        private final List<RenderStateShard> shards;

        private CompositeState(List<RenderStateShard> shards) {
            this.shards = List.copyOf(shards);
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static final class CompositeStateBuilder {
            private final List<RenderStateShard> shards = new ArrayList<>();

            private CompositeStateBuilder() {
            }

            /**
             * Each setter appends, so setting one kind twice keeps both shards and they run in
             * call order, unlike Minecraft, whose builder holds one shard per kind, the last one
             * set.
             */
            private CompositeStateBuilder add(RenderStateShard shard) {
                shards.add(shard);
                return this;
            }

            public CompositeStateBuilder setShaderState(RenderStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setTextureState(RenderStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setTransparencyState(RenderStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setDepthTestState(RenderStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setLightmapState(RenderStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setLayeringState(RenderStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setOutputState(RenderStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setWriteMaskState(RenderStateShard shard) {
                return add(shard);
            }

            public CompositeState createCompositeState(boolean outline) {
                // The outline flag is ignored here, unlike Minecraft, which uses it to decide
                // whether the type affects entity outlines.
                return new CompositeState(shards);
            }
        }
    }
}
