/*
 * Drives the world-space preview once per render-thread frame. update advances a source snapshot
 * in bounded slices, rebuilds content only when the request key or snapshot version changes, hands
 * it to the CompiledPreview, and compiles within a per-frame time budget. It then evaluates
 * placement status in slices once the origin has stayed still. State lives in fields across
 * frames, so update must run repeatedly: the same snapshot and pending placement are advanced
 * again on later calls. A level change or close() discards everything, and the render and query
 * methods read what the latest update left behind.
 */
package lu.zendarix.matter_manipulator.client.preview;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Owns the compiled preview, bounded source snapshots and amortized placement evaluation. */
final class WorldPreviewCache implements AutoCloseable {
    /** Compile time allowance per frame. */
    static final long COMPILE_BUDGET_NANOS = 4_000_000L;
    /** Positions inspected per source snapshot advance. */
    static final int INSPECTION_BUDGET = 65_536;
    /** Keeps status scanning bounded; larger content refreshes its status less often. */
    static final int STATUS_BUDGET = 32_768;
    /** Delay after the origin moves before placement status is evaluated. */
    static final long SETTLE_NANOS = 200_000_000L;

    /**
     * Immutable inputs for one world-mode frame. Source mutations are detected via the snapshot
     * version even when the selection and camera remain stable.
     */
    record Request(
            Object contentKey,
            PreviewSourceSnapshot.@Nullable Key source,
            BlockPos origin,
            PreviewPlacement.@Nullable Params placement,
            ContentFactory factory
    ) {
        /**
         * Returns this when the origin is equal, otherwise a copy with only the origin replaced.
         */
        Request at(BlockPos replacement) {
            return replacement.equals(origin)
                    ? this
                    : new Request(contentKey, source, replacement, placement, factory);
        }
    }

    interface ContentFactory {
        PreviewContent build(PreviewSourceSnapshot source, @Nullable PreviewContent previous);
    }

    /**
     * Pairs the request's key with the source version, so an edit to the source forces a rebuild
     * even when the request key is unchanged.
     */
    private record ContentKey(Object request, int sourceVersion) {}

    private final CompiledPreview compiled = new CompiledPreview();
    private @Nullable Object world;
    private @Nullable PreviewSourceSnapshot snapshot;
    private @Nullable ContentKey contentKey;
    private PreviewContent content = PreviewContent.EMPTY;
    private @Nullable PreviewPlacement placement;
    private @Nullable PreviewPlacement pendingPlacement;
    private @Nullable BlockPos origin;
    private long originMovedAt;
    private PreviewRenderer.GuiPreviewSnapshot guiSnapshot = PreviewRenderer.GuiPreviewSnapshot.empty();
    private @Nullable PreviewContent guiContent;

    void update(Minecraft minecraft, Request request, CompiledPreview.Options geometryOptions,
                Vec3 camera, int statusIntervalTicks) {
        RenderSystem.assertOnRenderThread();
        var level = minecraft.level;
        // A different level resets all cached state through close before the new level is
        // recorded.
        if (world != level) {
            close();
            world = level;
        }
        long time = level.getGameTime();
        int sourceVersion = 0;
        // Without a source, sourceVersion stays 0 and the factory receives a null snapshot.
        if (request.source() == null) {
            snapshot = null;
        } else {
            if (snapshot == null || !snapshot.key.equals(request.source()))
                snapshot = new PreviewSourceSnapshot(request.source());

            long start = PreviewDebugStats.now();
            var modelData = level.getModelDataManager();
            // Stamps each position with the identity hash of its model data, with the low bit
            // forced on so a stamp is never 0; for example, hash 0x1A2 becomes 0x1A3. Without a
            // model data manager, every position stamps 1.
            boolean progressed = snapshot.advance(level, pos -> modelData == null
                            ? 1
                            : System.identityHashCode(modelData.getAt(pos)) | 1,
                    time, statusIntervalTicks, INSPECTION_BUDGET);
            if (progressed) PreviewDebugStats.inspected(start);
            // While the snapshot is partial, content is not rebuilt, but compilation of the
            // current content continues.
            if (!snapshot.complete()) {
                draw(minecraft, geometryOptions, camera);
                return;
            }
            sourceVersion = snapshot.version();
        }

        var nextKey = new ContentKey(request.contentKey(), sourceVersion);
        if (!nextKey.equals(contentKey)) {
            long start = PreviewDebugStats.now();
            content = request.factory().build(snapshot, content);
            contentKey = nextKey;
            PreviewDebugStats.inspected(start);
        }
        // Records when the origin last changed, which starts the settle delay for placement
        // evaluation.
        if (!request.origin().equals(origin)) originMovedAt = System.nanoTime();
        origin = request.origin();

        compiled.setContent(content, PreviewLod.forBlocks(content.blocks), geometryOptions);
        draw(minecraft, geometryOptions, camera);
        if (request.placement() == null || content.isEmpty()) {
            placement = null;
            pendingPlacement = null;
            return;
        }

        // The period grows with content size; for example, 100000 positions give 100000/32768=3,
        // so a 20-tick interval becomes 60 ticks. time/period buckets game time, so the placement
        // key changes once per period and forces re-evaluation.
        long period = (long) statusIntervalTicks * Math.max(1,
                content.positions / STATUS_BUDGET);
        var desired = new PreviewPlacement.Key(content, origin, request.placement(),
                time / period);
        // Nothing more to do when the finished placement already matches, or when the origin moved
        // less than 200 ms ago.
        if (placement != null && placement.key.equals(desired)
                || System.nanoTime() - originMovedAt < SETTLE_NANOS) return;
        // A pending evaluation for a different key is discarded and restarted for the desired one.
        if (pendingPlacement == null || !pendingPlacement.key.equals(desired))
            pendingPlacement = new PreviewPlacement(desired);
        long start = PreviewDebugStats.now();
        // Each frame inspects at most STATUS_BUDGET entries; only a completed evaluation becomes
        // the visible placement, and its statuses are pushed into the compiled geometry.
        if (pendingPlacement.advance(level, minecraft.player,
                STATUS_BUDGET)) {
            placement = pendingPlacement;
            pendingPlacement = null;
            compiled.updateStatuses(placement);
            PreviewDebugStats.statusEvaluated(start);
        }
    }

    private void draw(Minecraft minecraft, CompiledPreview.Options geometryOptions, Vec3 camera) {
        // Compiles only when work is pending and an origin exists, passing the camera relative to
        // the origin.
        if (!compiled.pending() || origin == null) return;
        compiled.compile(minecraft, camera.subtract(Vec3.atLowerCornerOf(origin)), origin,
                COMPILE_BUDGET_NANOS);
    }

    boolean hasGeometry() { return origin != null && compiled.sectionCount() > 0; }

    @Nullable BlockPos origin() { return origin; }
    PreviewContent content() { return content; }

    /**
     * Hides a placement computed for different content or a different origin, so stale statuses
     * are never shown.
     */
    @Nullable PreviewPlacement placement() {
        return placement != null
                && placement.key.content() == content
                && placement.key.origin().equals(origin)
                ? placement : null;
    }

    void render(PoseStack pose, Frustum frustum, Vec3 camera) {
        if (origin != null) compiled.render(pose, frustum, camera, origin, placement() != null);
    }

    void renderCableOutlines(PoseStack pose, Frustum frustum, Vec3 camera,
                             float red, float green, float blue, float opacity) {
        if (origin != null)
            compiled.renderCableOutlines(pose, frustum, camera, origin, red, green, blue, opacity);
    }

    CompiledPreview compiled() { return compiled; }

    PreviewRenderer.GuiPreviewSnapshot guiSnapshot(Minecraft minecraft, int captureMaximumOrder) {
        // Rebuilds the GUI snapshot only when the content instance changes.
        if (guiContent == content) return guiSnapshot;
        guiContent = content;
        guiSnapshot = PreviewRenderer.GuiPreviewSnapshot.of(minecraft, content, captureMaximumOrder);
        return guiSnapshot;
    }

    @Override
    public void close() {
        RenderSystem.assertOnRenderThread();
        compiled.close();
        PreviewMesh.releaseStaging();
        // Ends a debug-stats session only when a level was active.
        if (world != null) PreviewDebugStats.finishSession();
        world = null;
        snapshot = null;
        contentKey = null;
        content = PreviewContent.EMPTY;
        placement = null;
        pendingPlacement = null;
        origin = null;
        guiContent = null;
        guiSnapshot = PreviewRenderer.GuiPreviewSnapshot.empty();
    }
}
