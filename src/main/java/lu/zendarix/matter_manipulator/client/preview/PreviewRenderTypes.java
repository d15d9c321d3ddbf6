/*
 * Defines the render types that draw the placement preview: a textured translucent ghost, two
 * styles that pair a depth-only pass with a colour pass, and a flat coloured status overlay. Each
 * is built once as a static constant from RenderType's protected state shards, which are reachable
 * because the class subclasses RenderType. depthPrepass maps a colour type to its depth partner,
 * and compileSorted says whether a type's translucent geometry is sorted when it is compiled.
 */
package lu.zendarix.matter_manipulator.client.preview;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

/**
 * The private constructor only forwards to the superclass; every type here is built through
 * RenderType.create.
 */
final class PreviewRenderTypes extends RenderType {
    /**
     * Fixed choice consulted by compileSorted.
     */
    static final PreviewTranslucentSorting TRANSLUCENT_SORTING = PreviewTranslucentSorting.COARSE;

    /**
     * Uses the block vertex format with a buffer of 1 << 22 (4,194,304) bytes. It is the only type
     * here that affects crumbling and, through createCompositeState(true), draws outlines.
     */
    private static final RenderType GHOST = RenderType.create(
            "matter_manipulator_preview_ghost", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
            1 << 22, true, false, CompositeState.builder()
                    .setLightmapState(LIGHTMAP).setShaderState(RENDERTYPE_TRANSLUCENT_SHADER)
                    .setTextureState(BLOCK_SHEET_MIPPED).setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setOutputState(TRANSLUCENT_TARGET).createCompositeState(true)
    );
    /**
     * The simple pair is textured and lit and uses the block format; the massive pair carries only
     * position and colour.
     */
    private static final RenderType SIMPLE_DEPTH = prepass("simple_depth", DefaultVertexFormat.BLOCK, true, false);
    private static final RenderType SIMPLE = prepass("simple", DefaultVertexFormat.BLOCK, true, true);
    private static final RenderType MASSIVE_DEPTH = prepass(
            "massive_depth", DefaultVertexFormat.POSITION_COLOR, false, false
    );
    private static final RenderType MASSIVE = prepass("massive", DefaultVertexFormat.POSITION_COLOR, false, true);
    /**
     * Writes colour only, leaving depth untouched, and uses view-offset layering to pull the
     * overlay slightly toward the camera so it does not fight with the block faces it covers.
     */
    private static final RenderType STATUS = RenderType.create(
            "matter_manipulator_preview_status", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
            786432, false, false, CompositeState.builder()
                    .setShaderState(POSITION_COLOR_SHADER).setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setWriteMaskState(COLOR_WRITE).setLayeringState(VIEW_OFFSET_Z_LAYERING)
                    .setOutputState(TRANSLUCENT_TARGET).createCompositeState(false)
    );

    private PreviewRenderTypes(
            String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState
    ) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    private static RenderType prepass(
            String name, VertexFormat format, boolean textured, boolean color
    ) {
        // The depth variant writes only depth. The colour variant draws only fragments whose depth
        // equals the stored value and leaves depth unchanged, so each pixel colours its nearest
        // surface once instead of blending stacked translucent faces; this only works if the depth
        // variant is drawn first.
        var state = CompositeState.builder()
                .setShaderState(textured ? RENDERTYPE_TRANSLUCENT_SHADER : POSITION_COLOR_SHADER)
                .setOutputState(TRANSLUCENT_TARGET);
        if (textured) state.setTextureState(BLOCK_SHEET_MIPPED).setLightmapState(LIGHTMAP);
        if (color) {
            state.setTransparencyState(TRANSLUCENT_TRANSPARENCY).setDepthTestState(EQUAL_DEPTH_TEST)
                    .setWriteMaskState(COLOR_WRITE);
        } else state.setWriteMaskState(DEPTH_WRITE);
        return RenderType.create(
                "matter_manipulator_preview_" + name, format, VertexFormat.Mode.QUADS, 786432, false,
                false, state.createCompositeState(false)
        );
    }

    static RenderType ghost() { return GHOST; }
    static RenderType simple() { return SIMPLE; }
    static RenderType massive() { return MASSIVE; }
    static RenderType status() { return STATUS; }

    static RenderType depthPrepass(RenderType type) {
        // Returns null for the ghost, the status overlay or any other type, meaning the type has
        // no prepass.
        return type == SIMPLE ? SIMPLE_DEPTH : type == MASSIVE ? MASSIVE_DEPTH : null;
    }

    static boolean compileSorted(RenderType type) {
        // Vanilla translucent also qualifies, and both conditions must hold.
        return (type == GHOST || type == translucent())
                && TRANSLUCENT_SORTING.sortAtCompile();
    }

}
