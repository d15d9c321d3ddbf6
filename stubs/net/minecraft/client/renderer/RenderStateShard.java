// Stand-in for Minecraft's RenderStateShard: a named piece of GL state; setup and clear run the given hooks (no GL here).
package net.minecraft.client.renderer;

public abstract class RenderStateShard {
    /**
     * These shards set up and clear nothing in this stub, unlike Minecraft, where each one changes
     * GL or shader state such as the lightmap, blending or the depth test.
     */
    protected static final RenderStateShard LIGHTMAP = new EmptyShard("lightmap");
    protected static final RenderStateShard RENDERTYPE_TRANSLUCENT_SHADER = new EmptyShard("rendertype_translucent_shader");
    protected static final RenderStateShard POSITION_COLOR_SHADER = new EmptyShard("position_color_shader");
    protected static final RenderStateShard BLOCK_SHEET_MIPPED = new EmptyShard("block_sheet_mipped");
    protected static final RenderStateShard TRANSLUCENT_TRANSPARENCY = new EmptyShard("translucent_transparency");
    protected static final RenderStateShard TRANSLUCENT_TARGET = new EmptyShard("translucent_target");
    protected static final RenderStateShard COLOR_WRITE = new EmptyShard("color_write");
    protected static final RenderStateShard DEPTH_WRITE = new EmptyShard("depth_write");
    protected static final RenderStateShard VIEW_OFFSET_Z_LAYERING = new EmptyShard("view_offset_z_layering");
    protected static final RenderStateShard EQUAL_DEPTH_TEST = new EmptyShard("equal_depth_test");

    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    private static final class EmptyShard extends RenderStateShard {
        EmptyShard(String name) {
            super(name, () -> {
            }, () -> {
            });
        }
    }
}
