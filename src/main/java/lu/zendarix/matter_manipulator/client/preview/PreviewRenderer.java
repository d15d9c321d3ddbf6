/*
 * Draws the client-side preview for a held manipulator tool. Ghost blocks go through the shared
 * WorldPreviewCache, and translucent boxes, anchor markers, rulers, cable flow markers and
 * pathfinder progress go through an immediate buffer. On each AFTER_BLOCK_ENTITIES stage the tool
 * state is read, anchors are resolved, and a cache request is built or reused, keyed by every
 * input that shapes its content; the overlays are then drawn around it. A client tick and logout
 * or level-unload events clear the static, render-thread-only caches when the world, the held tool
 * or the required anchors go away. GUI snapshots, blueprint surfaces and alpha-capped ghost
 * buffers are also offered to other client code.
 */
package lu.zendarix.matter_manipulator.client.preview;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lu.zendarix.matter_manipulator.api.client.PreviewDetail;
import lu.zendarix.matter_manipulator.api.client.PreviewModels;
import lu.zendarix.matter_manipulator.client.PasteFollow;
import lu.zendarix.matter_manipulator.client.PendingSelection;
import lu.zendarix.matter_manipulator.client.blueprint.BlueprintLibrary;
import lu.zendarix.matter_manipulator.common.blueprint.Blueprint;
import lu.zendarix.matter_manipulator.common.blueprint.BlueprintRef;
import lu.zendarix.matter_manipulator.common.build.BuildPlanner;
import lu.zendarix.matter_manipulator.common.build.CablePathfinder;
import lu.zendarix.matter_manipulator.common.build.CableRoute;
import lu.zendarix.matter_manipulator.common.config.MMConfig;
import lu.zendarix.matter_manipulator.common.item.ManipulatorItem;
import lu.zendarix.matter_manipulator.common.localization.MMMessage;
import lu.zendarix.matter_manipulator.common.manipulator.BlockSlot;
import lu.zendarix.matter_manipulator.common.manipulator.CableRouteMode;
import lu.zendarix.matter_manipulator.common.manipulator.FloatingPlacement;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorMode;
import lu.zendarix.matter_manipulator.common.manipulator.MarkTarget;
import lu.zendarix.matter_manipulator.common.manipulator.RemoveMode;
import lu.zendarix.matter_manipulator.common.manipulator.SelectionBox;
import lu.zendarix.matter_manipulator.common.manipulator.ShapeType;
import lu.zendarix.matter_manipulator.common.manipulator.ToolTransform;
import lu.zendarix.matter_manipulator.common.state.BlockStateSpec;
import lu.zendarix.matter_manipulator.common.state.CapturedBlock;
import lu.zendarix.matter_manipulator.common.state.ToolState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "matter_manipulator", value = Dist.CLIENT)
public final class PreviewRenderer {
    /**
     * Padding in blocks added on every side of a box. A fancy box grows by this amount on top of
     * any padding its caller already applied.
     */
    private static final double FANCY_BOX_INFLATE = 0.012;
    /**
     * Anchor boxes end up 0.035 + 0.012 = 0.047 outside the block once renderFancyBox pads them
     * again.
     */
    private static final double ANCHOR_BOX_INFLATE = 0.035;
    /**
     * Marks end up 0.07 + 0.012 = 0.082 outside the block, so a mark on an anchored block draws
     * outside the anchor box.
     */
    private static final double MARK_BOX_INFLATE = 0.07;
    /**
     * The style fields are red, green, blue, fill alpha, edge alpha and corner alpha. A corner
     * alpha of zero makes renderFancyBox skip the corner ticks for marks.
     */
    private static final PreviewStyle MARK_STYLE = new PreviewStyle(1.0F, 1.0F, 1.0F, 0.08F, 0.85F, 0.0F);
    /**
     * A full turn in radians. Multiplied by the 0..1 value from previewTime, it gives one sine
     * period per 2.5 second cycle.
     */
    private static final float TAU = (float) (Math.PI * 2.0);
    private static final PreviewStyle SOURCE_STYLE = new PreviewStyle(0.15F, 0.72F, 1.0F, 0.13F, 0.78F, 0.95F);
    private static final PreviewStyle DESTINATION_STYLE = new PreviewStyle(1.0F, 0.62F, 0.16F, 0.15F, 0.84F, 1.0F);
    private static final PreviewStyle ENDPOINT_STYLE = new PreviewStyle(0.38F, 1.0F, 0.42F, 0.12F, 0.78F, 0.9F);
    private static final PreviewStyle CABLE_STYLE = new PreviewStyle(0.14F, 1.0F, 0.72F, 0.1F, 0.62F, 0.75F);
    private static final PreviewStyle INVALID_STYLE = new PreviewStyle(1.0F, 0.18F, 0.18F, 0.16F, 0.9F, 1.0F);
    /**
     * Visited search cells are drawn as outlines only through renderBox, so only this style's
     * colour and edge alpha are read.
     */
    private static final PreviewStyle SEARCH_VISITED_STYLE = new PreviewStyle(0.50F, 0.28F, 1.0F, 0.025F, 0.18F, 0.0F);
    /**
     * Frontier cells are drawn as soft boxes, which have no corner ticks. That is why the corner
     * alpha here is zero.
     */
    private static final PreviewStyle SEARCH_FRONTIER_STYLE = new PreviewStyle(1.0F, 0.74F, 0.2F, 0.08F, 0.42F, 0.0F);

    /**
     * Gives filled boxes and lines their own byte builders, so both can gather vertices in the
     * same frame. Any other render type falls back to the small shared builder. Each batch is
     * written only when endBatch is called for its type.
     */
    private static final MultiBufferSource.BufferSource FANCY_BUFFER = MultiBufferSource.immediateWithBuffers(
            new LinkedHashMap<>(Map.of(
                    RenderType.debugFilledBox(), new ByteBufferBuilder(RenderType.debugFilledBox().bufferSize()),
                    RenderType.lines(), new ByteBufferBuilder(RenderType.lines().bufferSize())
            )),
            new ByteBufferBuilder(256)
    );

    /**
     * Holds the key of the current cable route plus either a pathfinder search still running or
     * the finished path. It is replaced whenever the key changes.
     */
    private static CablePreviewCache cablePreviewCache = CablePreviewCache.empty();
    /**
     * The key whose search result was last reported in chat. It stops the same finished search
     * from posting its message on every frame.
     */
    private static CablePreviewKey lastReportedCableKey;
    /**
     * The game tick on which the running search last advanced. Long.MIN_VALUE lets the next frame
     * step it straight away.
     */
    private static long lastCableSearchStepTick = Long.MIN_VALUE;
    /**
     * The last inputs a request was built from. If the next frame's inputs are equal, the stored
     * previewRequest is reused instead of being rebuilt.
     */
    private static RequestInputs requestInputs;
    private static WorldPreviewCache.Request previewRequest;
    /**
     * The stack and tick last checked by previewStateRevision. The tool tag is compared at most
     * once per tick for the same stack object.
     */
    private static ItemStack previewHashStack = ItemStack.EMPTY;
    private static long previewHashTick = Long.MIN_VALUE;
    private static int previewStateRevision;
    /**
     * A private copy of the tag last seen. Because it is copied, a change made to the stack's own
     * tag afterwards still shows up as a difference.
     */
    private static CompoundTag previewStateSnapshot;
    /**
     * Starts at -1 so it cannot equal the revision counter, which begins at zero. The first
     * cableState call therefore always resolves.
     */
    private static int cableStateRevision = -1;
    private static BlockState cachedCableState;
    private static List<BlockPos> cachedWaypoints = List.of();
    private static CablePreviewTopology cableTopology = CablePreviewTopology.empty();
    /**
     * The level the current preview belongs to, or null when no preview is active. The tick
     * handler clears everything when the client's level is no longer this one.
     */
    private static Level activeWorld;
    private static final WorldPreviewCache WORLD_PREVIEW = new WorldPreviewCache();
    /**
     * Remembers the last range check done for a cable path, so the same path list is not checked
     * again each frame.
     */
    private static CableRangeCache cableRangeCache = CableRangeCache.empty();

    private PreviewRenderer() {
    }

    /**
     * The most blocks a GUI snapshot will hold. Content beyond this is dropped and the snapshot is
     * marked truncated.
     */
    private static final int GUI_PREVIEW_LIMIT = 8192;
    /**
     * Copies the live world preview for a GUI screen. It gives an empty snapshot when there is no
     * player or level, when the stack is not a manipulator, or when called off the render thread.
     */
    public static GuiPreviewSnapshot guiPreview(Minecraft minecraft, ItemStack tool) {
        if (minecraft.player == null || minecraft.level == null
                || !(tool.getItem() instanceof ManipulatorItem)
                || !RenderSystem.isOnRenderThread()) return GuiPreviewSnapshot.empty();
        return WORLD_PREVIEW.guiSnapshot(minecraft, GUI_PREVIEW_LIMIT);
    }
    /**
     * Builds content straight from the blueprint with the identity transform and a single stack,
     * without using the world cache. Blueprints whose volume exceeds the inspection budget give an
     * empty snapshot.
     */
    public static GuiPreviewSnapshot blueprintPreview(Minecraft minecraft, Blueprint blueprint) {
        if (minecraft.level == null || !RenderSystem.isOnRenderThread()
                || blueprint.volume() > MMConfig.MAX_PREVIEW_INSPECTIONS.get()) return GuiPreviewSnapshot.empty();
        var content = PreviewSources.blueprint(blueprint, ToolTransform.IDENTITY, 1, true,
                MMConfig.MAX_PREVIEW_BLOCKS.get(), PreviewContent.EMPTY);
        return GuiPreviewSnapshot.of(minecraft, content, GUI_PREVIEW_LIMIT);
    }

    /**
     * Unlike blueprintPreview, this applies no volume check. The caller's maxInspections value is
     * passed through as the content budget.
     */
    public static BlueprintSurface blueprintSurface(Minecraft minecraft, Blueprint blueprint, int maxInspections) {
        var content = PreviewSources.blueprint(blueprint, ToolTransform.IDENTITY, 1, true, maxInspections,
                PreviewContent.EMPTY);
        return new BlueprintSurface(minecraft, content);
    }

    /**
     * Drops the running cable search, the memoised request and the tick markers, so the next frame
     * rebuilds the request and restarts pathfinding. The world preview cache and activeWorld are
     * left as they are.
     */
    public static void invalidateCablePreview() {
        cablePreviewCache = CablePreviewCache.empty();
        requestInputs = null;
        previewRequest = null;
        lastCableSearchStepTick = Long.MIN_VALUE;
        previewHashTick = Long.MIN_VALUE;
        cableStateRevision = -1;
        cableTopology = CablePreviewTopology.empty();
    }

    /**
     * Releases the world preview and resets every cache, including the range cache, tag snapshot,
     * cable state and report key. Setting activeWorld to null also stops the tick handler from
     * acting until a frame renders again.
     */
    public static void clearWorldPreview() {
        if (!RenderSystem.isOnRenderThread()) {
            // Preview resources own render-thread caches; defer cleanup if the event fired off-thread.
            RenderSystem.recordRenderCall(PreviewRenderer::clearWorldPreview);
            return;
        }
        WORLD_PREVIEW.close();
        invalidateCablePreview();
        cableRangeCache = CableRangeCache.empty();
        previewHashStack = ItemStack.EMPTY;
        previewStateSnapshot = null;
        cachedCableState = null;
        cachedWaypoints = List.of();
        lastReportedCableKey = null;
        activeWorld = null;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clearWorldPreview();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Server-side level unloads are ignored. Only a client level going away ends the preview.
        if (event.getLevel().isClientSide()) clearWorldPreview();
    }

    @SubscribeEvent
    public static void onPreviewTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (activeWorld != null && (minecraft.level != activeWorld || minecraft.player == null
                || (!(minecraft.player.getMainHandItem().getItem() instanceof ManipulatorItem)
                && !(minecraft.player.getOffhandItem().getItem() instanceof ManipulatorItem)))) {
            clearWorldPreview();
            return;
        }
        if (activeWorld == null || minecraft.player == null) return;
        // The main hand is preferred. If the main hand holds no manipulator, the off-hand stack is
        // used, which the check above has already shown to be one.
        ItemStack tool = minecraft.player.getMainHandItem().getItem() instanceof ManipulatorItem
                ? minecraft.player.getMainHandItem() : minecraft.player.getOffhandItem();
        ToolState state = ToolState.get(tool);
        // Called only for its side effect. It keeps the revision current on ticks without a frame,
        // and cableWaypoints below relies on that revision being fresh.
        previewStateRevision(tool, minecraft.level);
        // A partial tick of 1.0 resolves the following anchors at the end of the tick, because
        // ticks have no frame interpolation.
        var anchors = PasteFollow.anchors(minecraft, tool, 1.0F);
        boolean inputs = state.mode() == ManipulatorMode.BLUEPRINT
                ? state.blueprintRef().isPresent() && anchors.c().isPresent()
                : state.mode() == ManipulatorMode.CABLE && state.cableRouteMode() == CableRouteMode.EDGES
                ? !cableWaypoints(state).isEmpty()
                : anchors.a().isPresent() && anchors.b().isPresent()
                        && (state.mode() != ManipulatorMode.COPY && state.mode() != ManipulatorMode.MOVE
                        || anchors.c().isPresent());
        if (!inputs) clearWorldPreview();
    }

    public static boolean renderCableSearchProgress() {
        return MMConfig.SHOW_CABLE_SEARCH_PROGRESS.get();
    }

    public static void toggleCableSearchProgress() {
        // Flips the stored setting and saves the config file, so the choice lasts across sessions.
        MMConfig.SHOW_CABLE_SEARCH_PROGRESS.set(!renderCableSearchProgress());
        MMConfig.SHOW_CABLE_SEARCH_PROGRESS.save();
    }

    public static boolean cableSearchMessages() {
        return MMConfig.CABLE_SEARCH_MESSAGES.get();
    }

    public static void toggleCableSearchMessages() {
        MMConfig.CABLE_SEARCH_MESSAGES.set(!cableSearchMessages());
        MMConfig.CABLE_SEARCH_MESSAGES.save();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Runs once per frame at this stage only. The debug counters bracket renderFrame in
        // try/finally, so a frame counts as rendered even if drawing throws.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
        PreviewDebugStats.frameStarted();
        try {
            renderFrame(event);
        } finally {
            PreviewDebugStats.frameRendered();
        }
    }

    /**
     * Runs the whole per-frame pipeline. It resolves the tool and anchors, updates the cable
     * search, builds or reuses the cache request, then updates and draws the world preview. Boxes,
     * anchors and markers follow in camera-relative space, and both immediate batches are flushed
     * before it returns.
     */
    private static void renderFrame(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            clearWorldPreview();
            return;
        }
        ItemStack tool = minecraft.player.getItemInHand(InteractionHand.MAIN_HAND);
        // The main hand wins when both hands hold a manipulator. Otherwise the off hand is tried.
        if (!(tool.getItem() instanceof ManipulatorItem)) tool = minecraft.player.getItemInHand(InteractionHand.OFF_HAND);
        if (!(tool.getItem() instanceof ManipulatorItem item)) {
            clearWorldPreview();
            return;
        }
        ToolState state = ToolState.get(tool);
        previewStateRevision(tool, minecraft.level);
        // Uses the frame's partial tick, so anchors that follow the player move smoothly between
        // ticks.
        var anchors = PasteFollow.anchors(minecraft, tool, event.getPartialTick().getGameTimeDeltaPartialTick(true));
        Optional<BlockPos> anchorA = anchors.a();
        Optional<BlockPos> anchorB = anchors.b();
        boolean edgeCableMode = state.mode() == ManipulatorMode.CABLE
                && state.cableRouteMode() == CableRouteMode.EDGES;
        Optional<BlockPos> nextMark = nextMark(minecraft, state);
        // Because && binds tighter than ||, the two non-blueprint cases read as: not edge mode and
        // no anchor A, or edge mode and no waypoints. Outside blueprint mode only anchor A is
        // needed to render.
        boolean missingInputs = state.mode() == ManipulatorMode.BLUEPRINT
                ? state.blueprintRef().isEmpty() || anchors.c().isEmpty()
                : !edgeCableMode && anchorA.isEmpty()
                || edgeCableMode && cableWaypoints(state).isEmpty();
        // Even without a preview, the block the next click would mark is still outlined. The world
        // preview is cleared on every such frame.
        if (missingInputs) {
            clearWorldPreview();
            if (nextMark.isEmpty()) return;
            PoseStack stack = event.getPoseStack();
            Vec3 camera = event.getCamera().getPosition();
            stack.pushPose();
            // Box vertices use world coordinates, so the pose is shifted by the negative camera
            // position to put them in view space.
            stack.translate(-camera.x, -camera.y, -camera.z);
            renderMark(stack, nextMark.get());
            stack.popPose();
            // This path returns early, so both batches are flushed here instead of at the end of
            // the method.
            FANCY_BUFFER.endBatch(RenderType.debugFilledBox());
            FANCY_BUFFER.endBatch(RenderType.lines());
            return;
        }
        // Switching levels drops caches built for the old one. activeWorld is set only here, which
        // is what arms the tick handler.
        if (activeWorld != minecraft.level) {
            clearWorldPreview();
            activeWorld = minecraft.level;
        }
        boolean renderCableFlow = state.mode() == ManipulatorMode.CABLE;
        // Called only to update cablePreviewCache. The path is read back from that cache a few
        // lines below, for both route modes.
        if (edgeCableMode) edgeCablePath(minecraft.level, state, minecraft.player);
        else if (renderCableFlow && anchorB.isPresent()) cablePath(
                minecraft.level, minecraft.player, anchorA.get(), anchorB.get(), cableState(state),
                state.preferredCapturedSlot(BlockSlot.CABLE).orElse(null), state.removeMode());

        PoseStack stack = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        Frustum frustum = event.getFrustum();
        // Outside cable mode the path is empty, so it cannot make the request inputs differ
        // between frames.
        List<BlockPos> cablePath = renderCableFlow ? cablePreviewCache.path() : List.of();
        var request = previewRequest(minecraft, tool, state, anchors, item, cablePath);
        if (request != null) {
            // The options carry the ghost alpha, whether cable flow is on, and the ambient
            // occlusion and graphics settings, so the compiled preview can follow changes to any
            // of them.
            var options = new CompiledPreview.Options(
                    MMConfig.GHOST_ALPHA.get(),
                    renderCableFlow,
                    minecraft.options.ambientOcclusion().get(),
                    minecraft.options.graphicsMode().get()
            );
            WORLD_PREVIEW.update(minecraft, request, options,
                    camera, MMConfig.WORLD_PREVIEW_REFRESH_TICKS.get());
            WORLD_PREVIEW.render(stack, frustum, camera);
        } else {
            // With no buildable request, the cache's resources are released instead of keeping
            // stale ghosts on screen.
            WORLD_PREVIEW.close();
        }
        stack.pushPose();
        stack.translate(-camera.x, -camera.y, -camera.z);
        float time = previewTime();
        VertexConsumer fills = FANCY_BUFFER.getBuffer(RenderType.debugFilledBox());
        VertexConsumer lines = FANCY_BUFFER.getBuffer(RenderType.lines());
        // Placement results only exist while a request is being rendered. Without one, the copy
        // and move destination box cannot be marked as blocked.
        PreviewPlacement placement = request == null ? null : WORLD_PREVIEW.placement();
        if (!renderCableFlow) {
            renderGlobalPreview(stack, fills, lines, state, anchors, anchorA.orElse(null), minecraft.player.blockPosition(), item, placement, time);
            SelectionBox selection = PendingSelection.box(minecraft, tool, anchors, nextMark).orElse(null);
            if (selection != null) {
                PreviewStyle style = selection.refusal().isPresent() ? INVALID_STYLE
                        : state.mode() == ManipulatorMode.EXCHANGE ? DESTINATION_STYLE : SOURCE_STYLE;
                renderFancyBox(stack, fills, lines, selection.bounds(), style, time);
            }
        } else {
            renderCablePath(stack, fills, cablePath, minecraft.player.blockPosition(), item, frustum, time);
            List<BlockPos> waypoints = cableWaypoints(state);
            // For a pathfinding route, the pending line starts at A only while B is unset. In edge
            // mode it starts at the last waypoint, which exists because an empty list returned
            // early above. Floating placement has no pending line, since its next segment is
            // already previewed as a floating waypoint.
            BlockPos pendingStart = !edgeCableMode ? anchorB.isEmpty() ? anchorA.get() : null
                    : state.floatingPlacement() ? null : waypoints.get(waypoints.size() - 1);
            if (pendingStart != null && nextMark.isPresent() && state.isSameDimension(minecraft.level))
                renderPendingCable(stack, lines, pendingStart, nextMark.get(), minecraft.player.blockPosition(), item);
            // Search progress is drawn only for pathfinding routes. Edge routes are expanded at
            // once and have no search.
            if (!edgeCableMode && renderCableSearchProgress() && cablePreviewCache.search() != null)
                renderCableSearchProgress(stack, fills, lines, cablePreviewCache.search(), frustum, time);
        }

        if (edgeCableMode) renderCableWaypoints(stack, fills, lines, state, minecraft.player, time);
        else anchorA.ifPresent(pos -> renderAnchor(stack, fills, lines, pos, SOURCE_STYLE, time));
        // In cable pathfinding mode, B is the route's far end and is drawn in the cable colour.
        // Other modes draw B as the selection endpoint. Edge mode draws its waypoints above
        // instead of A and B.
        if (renderCableFlow && !edgeCableMode) anchorB.ifPresent(pos -> renderAnchor(stack, fills, lines, pos, CABLE_STYLE, time));
        else if (!renderCableFlow) anchorB.ifPresent(pos -> renderAnchor(stack, fills, lines, pos, ENDPOINT_STYLE, time));
        if (!renderCableFlow) anchors.c().ifPresent(pos -> renderAnchor(stack, fills, lines, pos, DESTINATION_STYLE, time));
        nextMark.ifPresent(pos -> renderMark(stack, pos));
        // Fills are flushed while the camera shift is still on the stack. Lines are flushed last,
        // after the cable outlines below have been queued.
        FANCY_BUFFER.endBatch(RenderType.debugFilledBox());
        stack.popPose();

        // Outlines get a stronger alpha of 0.78 instead of 0.52 when any block of the path is out
        // of reach, so invalid routes stand out.
        if (renderCableFlow && request != null) {
            boolean inRange = cableWithinRange(cablePath, minecraft.player.blockPosition(), item);
            PreviewStyle style = inRange ? CABLE_STYLE : INVALID_STYLE;
            WORLD_PREVIEW.renderCableOutlines(stack, frustum, camera, style.red(), style.green(),
                    style.blue(), inRange ? 0.52F : 0.78F);
        }
        FANCY_BUFFER.endBatch(RenderType.lines());
    }

    /**
     * Crouching suppresses the mark preview. Only a real block hit is passed on, and any other hit
     * result becomes null before MarkTarget decides.
     */
    public static Optional<BlockPos> nextMark(Minecraft minecraft, ToolState state) {
        if (minecraft.player.isCrouching()) return Optional.empty();
        BlockHitResult hit = minecraft.hitResult instanceof BlockHitResult block
                && block.getType() == HitResult.Type.BLOCK ? block : null;
        return MarkTarget.next(minecraft.level, minecraft.player, state, hit);
    }

    /**
     * Draws a line from the centre of the start block to the centre of the end block.
     */
    private static void renderPendingCable(PoseStack stack, VertexConsumer lines, BlockPos start,
            BlockPos end, BlockPos player, ManipulatorItem tool) {
        // Both ends must be within reach for the pending line to show as valid.
        PreviewStyle style = BuildPlanner.checkRange(player, tool.tier().range(), List.of(start, end)).isEmpty()
                ? CABLE_STYLE : INVALID_STYLE;
        renderLine(stack, lines, start.getX() + 0.5, start.getY() + 0.5, start.getZ() + 0.5,
                end.getX() + 0.5, end.getY() + 0.5, end.getZ() + 0.5,
                style.red(), style.green(), style.blue(), style.edgeAlpha());
    }

    /**
     * Fetches both buffers itself, so the early-return path in renderFrame can draw a mark without
     * having opened the buffers.
     */
    private static void renderMark(PoseStack stack, BlockPos mark) {
        renderFancyBox(stack, FANCY_BUFFER.getBuffer(RenderType.debugFilledBox()),
                FANCY_BUFFER.getBuffer(RenderType.lines()), new AABB(mark).inflate(MARK_BOX_INFLATE),
                MARK_STYLE, previewTime());
    }

    /**
     * Memoises the request on RequestInputs. For example, when only C moves in copy mode, the
     * stripped inputs still compare equal, the stored request is reused, and Request.at positions
     * it. If C is absent in these modes, null is returned and the world preview is closed.
     */
    private static WorldPreviewCache.Request previewRequest(Minecraft minecraft, ItemStack tool,
            ToolState state, FloatingPlacement.Anchors anchors, ManipulatorItem item,
            List<BlockPos> cablePath) {
        // The destination is applied afterwards, so moving it does not rebuild the request.
        boolean placementIndependent = state.mode() == ManipulatorMode.COPY
                || state.mode() == ManipulatorMode.MOVE
                || state.mode() == ManipulatorMode.BLUEPRINT;
        var inputAnchors = placementIndependent
                ? new FloatingPlacement.Anchors(anchors.a(), anchors.b(), Optional.empty())
                : anchors;
        Blueprint blueprint = state.mode() != ManipulatorMode.BLUEPRINT ? null
                : state.blueprintRef().map(ref -> BlueprintLibrary.loadedForPreview(ref.hash(), ref.size())).orElse(null);
        var inputs = new RequestInputs(minecraft.level, state.mode(), previewStateRevision(tool, minecraft.level),
                inputAnchors, cablePath, MMConfig.MAX_PREVIEW_BLOCKS.get(),
                MMConfig.MAX_CABLE_PREVIEW_BLOCKS.get(),
                MMConfig.MAX_PREVIEW_INSPECTIONS.get(), item.tier().canRemove(),
                blueprint);
        // Rebuilds only when some input differs from the last frame. An unchanged frame keeps the
        // stored request, including a null one.
        if (!inputs.equals(requestInputs)) {
            requestInputs = inputs;
            previewRequest = buildRequest(minecraft.level, state, inputAnchors, inputs, cablePath);
        }
        // Placement-independent modes are positioned at C on every call, so the memoised request
        // stays at its unplaced origin.
        if (placementIndependent && previewRequest != null)
            return anchors.c().map(previewRequest::at).orElse(null);
        return previewRequest;
    }

    /**
     * Every value that changes what buildRequest produces. The revision stands in for the whole
     * tool tag, so any tag edit leads to a rebuild.
     */
    private record RequestInputs(Level level, ManipulatorMode mode, int revision,
            FloatingPlacement.Anchors anchors, List<BlockPos> cablePath,
            int previewBudget, int cableBudget, int inspectionBudget, boolean canRemove,
            @Nullable Blueprint blueprint) {}

    /**
     * Turns the tool state into a cache request for the current mode. It returns null when the
     * mode's anchors are incomplete, the source is over the inspection budget, or a needed block
     * state cannot be resolved. Each request pairs an equality key with a lambda that builds
     * content from a source snapshot and the previous content.
     */
    private static WorldPreviewCache.Request buildRequest(Level level, ToolState state,
            FloatingPlacement.Anchors anchors, RequestInputs inputs, List<BlockPos> cablePath) {
        BlockPos anchorA = anchors.a().orElse(null);
        BlockPos anchorB = anchors.b().orElse(null);
        BlockPos destination = anchors.c().orElse(null);
        int drawn = inputs.previewBudget();
        RemoveMode removal = state.removeMode();
        ManipulatorMode mode = state.mode();
        switch (mode) {
            // Content is built relative to BlockPos.ZERO and anchored at A. For example, A =
            // (10,64,10) and B = (14,66,12) give a size of (4,2,2), and a component may be
            // negative when B lies below A. C sets the height only for cylinders.
            case GEOMETRY -> {
                if (anchorA == null || anchorB == null) return null;
                ShapeType shape = state.shape();
                var slots = PreviewSources.geometrySlots(state);
                BlockPos size = anchorB.subtract(anchorA);
                BlockPos cylinderHeight = shape == ShapeType.CYLINDER && destination != null
                        ? destination.subtract(anchorA) : null;
                return new WorldPreviewCache.Request(
                        new GeometryKey(shape, size, cylinderHeight, slots, drawn),
                        null, anchorA,
                        new PreviewPlacement.Params(mode, removal, inputs.canRemove(), null, null),
                        (snapshot, previous) -> PreviewSources.geometry(slots, shape,
                                BlockPos.ZERO, size, cylinderHeight, drawn, previous));
            }
            case CABLE -> {
                // An empty path means no route is known yet, for example while the search is still
                // running, so no cable content is built.
                if (cablePath.isEmpty()) return null;
                BlockPos origin = cablePath.get(0);
                BlockState targetCable = cableState(state);
                CapturedBlock template =
                        PreviewSources.preferredCapturedSlot(state, BlockSlot.CABLE).orElse(null);
                int drawnCables = inputs.cableBudget();
                // The trimmed topology is stored back into the static field before the lambda
                // captures it. That way the key and the builder refer to the same instance.
                cableTopology = cableTopology.retain(cablePath, MMConfig.maxQueuedBlocks());
                CablePreviewTopology topology = cableTopology;
                return new WorldPreviewCache.Request(
                        new CableKey(cablePath, targetCable, template, drawnCables, topology),
                        null, origin,
                        new PreviewPlacement.Params(mode, removal, inputs.canRemove(), null, null),
                        (snapshot, previous) -> PreviewSources.cable(cablePath, origin, targetCable, template,
                                topology, drawnCables, previous));
            }
            // A preview needs a configured exchange target, a resolvable target state, a
            // resolvable whitelist match and a source box within the inspection budget. The target
            // must be configured even when a captured block supplies the state. Content is
            // generated from the snapshot of the selected volume, anchored at its minimum corner.
            case EXCHANGE -> {
                if (anchorA == null || anchorB == null) return null;
                // A known captured target takes precedence over the configured exchange target.
                CapturedBlock observed =
                        state.capturedSlot(BlockSlot.EXCHANGE_TARGET)
                                .or(() -> state.capturedSlot(BlockSlot.VOLUME))
                                .filter(block -> block.state().isKnown()).orElse(null);
                var target = observed == null
                        ? state.exchangeTarget().flatMap(BlockStateSpec::tryResolve)
                        : observed.state().tryResolve();
                var match = state.replaceWhitelist().flatMap(BlockStateSpec::tryResolve);
                var source = sourceKey(level, anchorA, anchorB, inputs.inspectionBudget());
                if (state.exchangeTarget().isEmpty() || target.isEmpty() || match.isEmpty() || source == null)
                    return null;
                var resolvedTarget = target.get();
                var resolvedMatch = match.get();
                return new WorldPreviewCache.Request(
                        new ExchangeKey(source, resolvedMatch, resolvedTarget, observed, drawn), source,
                        source.min(), null,
                        (snapshot, previous) -> PreviewSources.exchange(snapshot, resolvedMatch, resolvedTarget,
                                observed, drawn, previous));
            }
            // Copy and move read a snapshot of the source box. Move also passes the source bounds
            // to the placement parameters, while copy passes null. Whether full models are used
            // depends on how many blocks the transformed stacks produce.
            case COPY, MOVE -> {
                PreviewSourceSnapshot.Key source = anchorA != null && anchorB != null
                        ? sourceKey(level, anchorA, anchorB, inputs.inspectionBudget()) : null;
                if (source == null) return null;
                // A move carries its single source, so it never stacks.
                boolean move = mode == ManipulatorMode.MOVE;
                var transform = move ? state.transform().withStackCount(1) : state.transform();
                int stacks = transform.stackCount();
                return new WorldPreviewCache.Request(
                        new TransformKey(mode, source, transform, drawn), source, null,
                        new PreviewPlacement.Params(mode, removal, inputs.canRemove(),
                                move ? source.min() : null, move ? source.max() : null),
                        (snapshot, previous) -> PreviewSources.transformed(snapshot, transform, stacks,
                                PreviewSources.orientation(mode, transform), PreviewLod.forBlocks(
                                        PreviewSources.transformedCount(snapshot, stacks)).usesModels(), drawn,
                                previous));
            }
            // The volume check uses the inspection budget, so blueprints too large to inspect give
            // no preview. The key holds the reference's hash and size rather than the blueprint
            // object.
            case BLUEPRINT -> {
                BlueprintRef ref = state.blueprintRef().orElse(null);
                Blueprint blueprint = inputs.blueprint();
                if (ref == null || blueprint == null
                        || blueprint.volume() > inputs.inspectionBudget()) return null;
                var transform = state.transform();
                int stacks = transform.stackCount();
                var key = new BlueprintKey(ref.hash(), ref.size(), transform, drawn);
                return new WorldPreviewCache.Request(key, null, null,
                        new PreviewPlacement.Params(mode, removal, inputs.canRemove(), null, null),
                        (snapshot, previous) -> PreviewSources.blueprint(blueprint, transform, stacks,
                                PreviewLod.forBlocks(PreviewSources.blueprintCount(blueprint, stacks)).usesModels(),
                                drawn, previous));
            }
            default -> { return null; }
        }
    }

    /**
     * Orders the two corners before checking the budget. For example, (5,1,9) and (2,4,3) become
     * the minimum (2,1,3) and the maximum (5,4,9). A box whose volume exceeds the budget gives
     * null.
     */
    private static PreviewSourceSnapshot.Key sourceKey(Level level, BlockPos first,
            BlockPos second, int inspectionBudget) {
        BlockPos sourceMin = min(first, second);
        BlockPos sourceMax = max(first, second);
        return PreviewSourceSnapshot.volume(sourceMin, sourceMax) > inspectionBudget ? null
                : new PreviewSourceSnapshot.Key(level, sourceMin, sourceMax);
    }

    /**
     * The key records below rely on record equality. Two requests whose components are equal count
     * as the same content for the cache.
     */
    private record GeometryKey(ShapeType shape, BlockPos size, BlockPos cylinderHeight,
            Map<BlockSlot, Optional<PreviewSources.SlotPreview>> slots, int drawn) {}

    private record CableKey(List<BlockPos> path, BlockState targetCable,
            @Nullable CapturedBlock template, int drawn, CablePreviewTopology topology) {}

    private record ExchangeKey(PreviewSourceSnapshot.Key source, BlockState match,
            BlockState replacement, CapturedBlock observation, int drawn) {}

    private record TransformKey(ManipulatorMode mode, PreviewSourceSnapshot.Key source,
            ToolTransform transform, int drawn) {}

    private record BlueprintKey(String hash, BlockPos size, ToolTransform transform, int drawn) {}

    /**
     * Resolves the cable block once per tag revision and refreshes the stored waypoint list at the
     * same time. The chain is: a captured cable block, then the configured cable slot, then glass
     * when neither resolves. The null check forces a resolve after clearWorldPreview, even if the
     * revision has not changed.
     */
    private static BlockState cableState(ToolState state) {
        if (cableStateRevision == previewStateRevision && cachedCableState != null) return cachedCableState;
        cableStateRevision = previewStateRevision;
        cachedWaypoints = List.copyOf(state.cableWaypoints());
        cachedCableState = PreviewSources.preferredCapturedSlot(state, BlockSlot.CABLE)
                .flatMap(block -> block.state().tryResolve())
                .or(() -> state.preferredSlot(BlockSlot.CABLE).flatMap(BlockStateSpec::tryResolve))
                .orElse(Blocks.GLASS.defaultBlockState());
        return cachedCableState;
    }

    /**
     * Returns waypoints no older than the current revision, because cableState refreshes them on
     * the first call after a tag change.
     */
    private static List<BlockPos> cableWaypoints(ToolState state) {
        cableState(state);
        return cachedWaypoints;
    }

    /**
     * Starts a new incremental search whenever the key changes, then advances it at most once per
     * game tick, by the configured step count. When the search finishes, it reports the result and
     * stores a copy of the path. Until then, callers get the empty list held by the searching
     * cache.
     */
    private static List<BlockPos> cablePath(Level level, Player player, BlockPos source,
            BlockPos destination, BlockState targetCable, @Nullable CapturedBlock template,
            RemoveMode removal) {
        int maxBlocks = MMConfig.maxQueuedBlocks();
        // The key holds its own BlockPos instances, separate from the objects passed in, plus the
        // budget. A change to any field restarts the search.
        CablePreviewKey key = new CablePreviewKey(level, copy(source), copy(destination),
                CableRouteMode.PATHFIND, List.of(), targetCable, template, removal, maxBlocks);
        if (!cablePreviewCache.matches(key)) {
            cablePreviewCache = CablePreviewCache.searching(key, CablePathfinder.start(level, player,
                    source, destination, targetCable, template, removal, maxBlocks));
            lastCableSearchStepTick = Long.MIN_VALUE;
        }

        // Amortise candidate scans across render frames without letting high-FPS clients multiply work.
        long gameTime = level.getGameTime();
        if (cablePreviewCache.search() != null && gameTime != lastCableSearchStepTick) {
            lastCableSearchStepTick = gameTime;
            CablePathfinder.Search search = cablePreviewCache.search();
            search.step(MMConfig.CABLE_PATH_STEPS_PER_TICK.get());
            // Once complete, the search object is dropped and only the path is kept, so later
            // frames skip stepping.
            if (search.isComplete()) {
                reportCableSearchComplete(key, search);
                cablePreviewCache = CablePreviewCache.complete(key, search.path());
            }
        }
        return cablePreviewCache.path();
    }

    /**
     * Edge routes are expanded in one call whenever the key changes, including the floating point
     * appended by edgeWaypoints. An empty waypoint list also empties the cable cache.
     */
    private static List<BlockPos> edgeCablePath(Level level, ToolState state, Player player) {
        List<BlockPos> waypoints = edgeWaypoints(state, player, true);
        if (waypoints.isEmpty()) {
            cablePreviewCache = CablePreviewCache.empty();
            return List.of();
        }
        CablePreviewKey key = new CablePreviewKey(level, copy(waypoints.get(0)),
                copy(waypoints.get(waypoints.size() - 1)), CableRouteMode.EDGES, List.copyOf(waypoints),
                cableState(state), state.preferredCapturedSlot(BlockSlot.CABLE).orElse(null),
                state.removeMode(), MMConfig.maxQueuedBlocks());
        if (!cablePreviewCache.matches(key)) {
            CableRoute.Result route = CableRoute.expand(waypoints, MMConfig.maxQueuedBlocks());
            cablePreviewCache = CablePreviewCache.complete(key, route.positions());
        }
        return cablePreviewCache.path();
    }

    /**
     * With floating placement, the player's look target is snapped to an axis from the last
     * waypoint and appended as a temporary point. A new list is made for this, so the cached
     * waypoint list stays unchanged. If the snapped point equals the last waypoint, nothing is
     * added.
     */
    private static List<BlockPos> edgeWaypoints(ToolState state, Player player, boolean floating) {
        List<BlockPos> waypoints = cableWaypoints(state);
        if (!floating || !state.floatingPlacement() || waypoints.isEmpty()) return waypoints;
        BlockPos last = waypoints.get(waypoints.size() - 1);
        BlockPos preview = CableRoute.snapToAxis(last, FloatingPlacement.lookTarget(player, state));
        if (last.equals(preview)) return waypoints;
        waypoints = new ArrayList<>(waypoints);
        waypoints.add(preview);
        return waypoints;
    }

    /**
     * The first waypoint uses the source colour and the last uses the endpoint colour; with a
     * single waypoint, the source colour wins. A floating point is drawn in the destination
     * colour, but only when edgeWaypoints actually appended one.
     */
    private static void renderCableWaypoints(PoseStack stack, VertexConsumer fills,
            VertexConsumer lines, ToolState state, Player player, float time) {
        List<BlockPos> waypoints = cableWaypoints(state);
        for (int index = 0; index < waypoints.size(); index++) {
            PreviewStyle style = index == 0 ? SOURCE_STYLE
                    : index + 1 == waypoints.size() ? ENDPOINT_STYLE : CABLE_STYLE;
            renderAnchor(stack, fills, lines, waypoints.get(index), style, time);
        }
        List<BlockPos> floating = edgeWaypoints(state, player, true);
        if (floating.size() > waypoints.size())
            renderAnchor(stack, fills, lines, floating.get(floating.size() - 1),
                    DESTINATION_STYLE, time);
    }

    /**
     * Reports each finished search key once, even when chat messages are turned off. Turning them
     * back on later does not replay that result.
     */
    private static void reportCableSearchComplete(CablePreviewKey key, CablePathfinder.Search search) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || key.equals(lastReportedCableKey)) return;
        lastReportedCableKey = key;
        if (!cableSearchMessages()) return;
        if (search.path().isEmpty()) {
            player.displayClientMessage(MMMessage.CABLE_PATH_FAILED.text(search.elapsedMillis(),
                    search.visitedCount(), search.failureDescription()), false);
        } else {
            player.displayClientMessage(MMMessage.CABLE_PATH_FOUND.text(
                    search.elapsedMillis(), search.path().size(), search.visitedCount()), false);
        }
    }

    public static void renderPreviewBlock(BlockRenderDispatcher dispatcher, PoseStack stack,
            MultiBufferSource buffer, PreviewBlock block) {
        renderPreviewBlock(dispatcher, stack, buffer, block, Set.of());
    }

    /**
     * There are three paths. Prebuilt static geometry is drawn as is. Without a preview level, the
     * block is drawn alone: whole, or with hidden faces removed when it is a model-shaped block.
     * With a preview level, it is tesselated in place so connected models can read their
     * neighbours.
     */
    public static void renderPreviewBlock(BlockRenderDispatcher dispatcher, PoseStack stack,
            MultiBufferSource buffer, PreviewBlock block, Set<Direction> hiddenFaces) {
        if (block.geometry() != null) {
            block.geometry().render(stack, buffer);
            return;
        }
        ModelData data = block.modelData();
        if (!data.has(PreviewModels.RENDER_LEVEL)) {
            // With no faces to hide, or for blocks that are not drawn as plain models, the
            // dispatcher's single-block call is enough.
            if (hiddenFaces.isEmpty()
                    || block.state().getRenderShape() != RenderShape.MODEL) {
                dispatcher.renderSingleBlock(
                        block.state(), stack, buffer, LightTexture.FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY, data, null);
                return;
            }
            BlockState state = block.state();
            BakedModel model = new PreviewCulling.VisibleFaces(
                    dispatcher.getBlockModel(state), hiddenFaces);
            // The tint is asked for with no level or position and tint index 0. Its red, green and
            // blue bytes are unpacked to 0..1, so 0xFF8000 gives 1.0, about 0.502 and 0.0.
            int color = Minecraft.getInstance().getBlockColors()
                    .getColor(state, null, null, 0);
            float red = ((color >> 16) & 0xFF) / 255.0F;
            float green = ((color >> 8) & 0xFF) / 255.0F;
            float blue = (color & 0xFF) / 255.0F;
            // Render types are picked with a fixed seed. Each chunk render type is mapped to its
            // entity equivalent before a buffer is requested for renderModel.
            for (var renderType : model.getRenderTypes(state, RandomSource.create(42L), data))
                dispatcher.getModelRenderer().renderModel(stack.last(),
                        buffer.getBuffer(RenderTypeHelper.getEntityRenderType(renderType, false)),
                        state, model, red, green, blue, LightTexture.FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY, data, renderType);
            return;
        }
        // Tesselate against the preview level so models can sample their neighbours.
        BlockAndTintGetter level = data.get(PreviewModels.RENDER_LEVEL);
        if (level == null) return;
        BlockState state = block.state();
        BlockPos pos = block.pos();
        // A single position-based seed drives both render-type selection and tesselation, so
        // random model variants agree between the two calls.
        long seed = state.getSeed(pos);
        BakedModel model = hiddenFaces.isEmpty() ? dispatcher.getBlockModel(state)
                : new PreviewCulling.VisibleFaces(dispatcher.getBlockModel(state), hiddenFaces);
        for (var renderType : model.getRenderTypes(state, RandomSource.create(seed), data)) {
            dispatcher.getModelRenderer().tesselateBlock(level, model, state, pos, stack,
                    buffer.getBuffer(renderType), false, RandomSource.create(seed), seed,
                    OverlayTexture.NO_OVERLAY, data, renderType);
        }
    }

    /**
     * A negative tier range means no limit. Otherwise squared distances are compared: with range
     * 8, a target at squared distance 64 passes and one at 65 fails.
     */
    private static boolean withinRange(BlockPos player, ManipulatorItem item, BlockPos target) {
        int range = item.tier().range();
        return range < 0 || player.distSqr(target) <= (double) range * range;
    }

    private static boolean allWithinRange(List<BlockPos> targets, BlockPos player,
            ManipulatorItem item) {
        for (BlockPos target : targets) {
            if (!withinRange(player, item, target)) return false;
        }
        return true;
    }

    /**
     * The cached result is reused only for the same list object, player position and range. The
     * cablePreviewCache path stays the same instance until its key changes, so steady frames hit
     * the cache.
     */
    private static boolean cableWithinRange(List<BlockPos> targets, BlockPos player,
            ManipulatorItem item) {
        int range = item.tier().range();
        if (cableRangeCache.matches(targets, player, range)) return cableRangeCache.withinRange();
        boolean withinRange = allWithinRange(targets, player, item);
        // The player position is stored as an immutable copy, so the equals check later compares
        // against a fixed value.
        cableRangeCache = new CableRangeCache(targets, player.immutable(), range, withinRange);
        return withinRange;
    }

    /**
     * Only the eight corner blocks of the box are checked. The AABB max is exclusive, so 1 is
     * taken off: bounds from 0 to 5 give corner blocks 0 and 4.
     */
    private static boolean allWithinRange(AABB bounds, BlockPos player, ManipulatorItem item) {
        BlockPos min = BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ);
        BlockPos max = BlockPos.containing(bounds.maxX - 1, bounds.maxY - 1, bounds.maxZ - 1);
        for (int x : new int[]{min.getX(), max.getX()})
            for (int y : new int[]{min.getY(), max.getY()})
                for (int z : new int[]{min.getZ(), max.getZ()}) {
                    if (!withinRange(player, item, new BlockPos(x, y, z))) return false;
                }
        return true;
    }

    /**
     * Draws the mode's selection or destination box, turning it to the invalid style when a
     * checked corner is out of reach. For copy and move, it also turns invalid when the placement
     * pass counted any blocked positions.
     */
    private static void renderGlobalPreview(PoseStack stack, VertexConsumer fills,
            VertexConsumer lines, ToolState state, FloatingPlacement.Anchors anchors,
            @Nullable BlockPos anchorA, BlockPos player, ManipulatorItem item,
            PreviewPlacement placement, float time) {
        switch (state.mode()) {
            case GEOMETRY -> anchors.b().ifPresent(b -> {
                AABB bounds = bounds(anchorA, b);
                renderFancyBox(stack, fills, lines, bounds,
                        allWithinRange(bounds, player, item) ? SOURCE_STYLE : INVALID_STYLE, time);
            });
            case EXCHANGE -> anchors.b().ifPresent(b -> {
                AABB bounds = bounds(anchorA, b);
                renderFancyBox(stack, fills, lines, bounds,
                        allWithinRange(bounds, player, item) ? DESTINATION_STYLE : INVALID_STYLE, time);
            });
            case COPY, MOVE -> {
                anchors.b().ifPresent(b -> renderFancyBox(stack, fills, lines,
                        bounds(anchorA, b), SOURCE_STYLE, time));
                if (anchors.b().isPresent() && anchors.c().isPresent()) {
                    // A move always previews a single copy, matching the transform used in
                    // buildRequest.
                    int stackCount = state.mode() == ManipulatorMode.MOVE ? 1 : state.transform().stackCount();
                    AABB bounds = transformedBounds(anchorA, anchors.b().get(), anchors.c().get(), state, stackCount);
                    // Any non-zero placement count for BLOCKED marks the destination invalid.
                    boolean occupied = placement != null && placement.count(PreviewPlacement.BLOCKED) > 0;
                    renderFancyBox(stack, fills, lines, bounds,
                            !occupied && allWithinRange(bounds, player, item) ? DESTINATION_STYLE : INVALID_STYLE, time);
                }
            }
            case BLUEPRINT -> state.blueprintRef().ifPresent(ref -> anchors.c().ifPresent(c -> {
                // The blueprint size counts blocks, but transformedBounds expects a max minus min
                // difference. Subtracting 1 turns a size of (3,3,3) into (2,2,2), which bounds
                // then grows back to three blocks.
                AABB bounds = transformedBounds(ref.size().offset(-1, -1, -1), c, state.transform(), state.transform().stackCount());
                renderFancyBox(stack, fills, lines, bounds,
                        allWithinRange(bounds, player, item) ? DESTINATION_STYLE : INVALID_STYLE, time);
            }));
            default -> {
            }
        }
    }

    /**
     * Flow markers are skipped when debug flags turn them off. The range verdict only picks the
     * colour, and the time spent is recorded only while debug stats are on.
     */
    private static void renderCablePath(PoseStack stack, VertexConsumer fills, List<BlockPos> cablePath,
            BlockPos player, ManipulatorItem item, Frustum frustum, float time) {
        if (cablePath.isEmpty() || !PreviewDebugStats.flowMarkersEnabled()) return;
        boolean withinRange = cableWithinRange(cablePath, player, item);
        PreviewStyle flow = withinRange ? CABLE_STYLE : INVALID_STYLE;
        // Flow markers only cover the blocks within the cable preview limit.
        List<BlockPos> visible = cablePath.subList(0, Math.min(cablePath.size(),
                MMConfig.MAX_CABLE_PREVIEW_BLOCKS.get()));
        long flowStart = PreviewDebugStats.enabled() ? System.nanoTime() : 0L;
        int markers = renderCableFlow(stack, fills, visible, flow, frustum, time);
        long flowNanos = PreviewDebugStats.enabled() ? System.nanoTime() - flowStart : 0L;
        PreviewDebugStats.cableFlowRendered(markers, flowNanos);
    }

    /**
     * Both lists are capped by config, and cells outside the frustum are skipped. Visited cells
     * get plain outlines, while frontier cells get pulsing soft boxes.
     */
    private static void renderCableSearchProgress(PoseStack stack, VertexConsumer fills,
            VertexConsumer lines, CablePathfinder.Search search, Frustum frustum, float time) {
        for (BlockPos visited : search.visitedPositions(MMConfig.MAX_SEARCH_PROGRESS_BOXES.get())) {
            AABB box = new AABB(visited);
            if (!frustum.isVisible(box)) continue;
            renderBox(stack, lines, box, SEARCH_VISITED_STYLE.red(), SEARCH_VISITED_STYLE.green(),
                    SEARCH_VISITED_STYLE.blue(), SEARCH_VISITED_STYLE.edgeAlpha());
        }
        for (BlockPos queued : search.queuedPositions(MMConfig.MAX_SEARCH_FRONTIER_BOXES.get())) {
            AABB box = new AABB(queued);
            if (frustum.isVisible(box))
                renderSoftBox(stack, fills, lines, box, SEARCH_FRONTIER_STYLE, time);
        }
    }

    private static BlockPos min(BlockPos a, BlockPos b) {
        return new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()),
                Math.min(a.getZ(), b.getZ()));
    }

    private static BlockPos max(BlockPos a, BlockPos b) {
        return new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()),
                Math.max(a.getZ(), b.getZ()));
    }

    /**
     * Creates a new BlockPos with the same coordinates, so the cable keys keep positions of their
     * own.
     */
    private static BlockPos copy(BlockPos pos) {
        return new BlockPos(pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Builds a box covering both corner blocks inclusively. For example, (2,0,0) and (0,3,0) span
     * x 0..3, y 0..4 and z 0..1.
     */
    private static AABB bounds(BlockPos a, BlockPos b) {
        return new AABB(
                Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()) + 1.0, Math.max(a.getY(), b.getY()) + 1.0, Math.max(a.getZ(), b.getZ()) + 1.0
        );
    }

    /**
     * The size here is the max minus min difference, one less than the block count on each axis,
     * which is the form transformedSize expects.
     */
    private static AABB transformedBounds(BlockPos a, BlockPos b, BlockPos c, ToolState state, int stackCount) {
        BlockPos size = max(a, b).subtract(min(a, b));
        return transformedBounds(size, c, state.transform(), stackCount);
    }

    /**
     * Spans from C to the far corner of the last stacked copy, whose offset is asked for at index
     * stackCount - 1. A stack count of zero or less falls back to index 0.
     */
    private static AABB transformedBounds(BlockPos sourceSize, BlockPos c, ToolTransform transform, int stackCount) {
        BlockPos size = transform.transformedSize(sourceSize);
        BlockPos lastOffset = transform.stackOffset(size, Math.max(0, stackCount - 1));
        return bounds(c, c.offset(lastOffset).offset(size));
    }

    /**
     * Returns a 0..1 fraction that repeats every 2.5 seconds of wall-clock time. For example, 1250
     * ms into a cycle gives 0.5.
     */
    private static float previewTime() {
        return (System.currentTimeMillis() % 2500L) / 2500.0F;
    }

    private static void renderAnchor(PoseStack stack, VertexConsumer fills, VertexConsumer lines,
            BlockPos pos, PreviewStyle style, float time) {
        AABB bounds = new AABB(pos).inflate(ANCHOR_BOX_INFLATE);
        renderFancyBox(stack, fills, lines, bounds, style, time);
        renderRulers(stack, lines, pos, style);
    }

    /**
     * Spaces markers so at most the configured number are drawn. With 1000 path blocks and a cap
     * of 200, the stride is 5; at time 0.5 the offset is 2, so indices 2, 7, 12 and so on are
     * drawn, and the set shifts as time moves. Each cube's inset varies from 0.27 to 0.32 with a
     * phase that depends on its index.
     */
    private static int renderCableFlow(PoseStack stack, VertexConsumer fills, List<BlockPos> cablePath,
            PreviewStyle style, Frustum frustum, float time) {
        int stride = Math.max(1, (int) Math.ceil((double) cablePath.size() / MMConfig.MAX_CABLE_FLOW_MARKERS.get()));
        int offset = (int) (time * stride) % stride;
        int markers = 0;
        for (int index = offset; index < cablePath.size(); index += stride) {
            BlockPos pos = cablePath.get(index);
            if (!frustum.isVisible(new AABB(pos))) continue;
            float pulse = 0.5F + 0.5F * Mth.sin(time * TAU * 4.0F - index * 0.32F);
            float alpha = style.fillAlpha() * (0.85F + pulse * 0.9F);
            double inset = 0.27D + pulse * 0.05D;
            renderFilledBox(stack, fills,
                    pos.getX() + inset,
                    pos.getY() + inset,
                    pos.getZ() + inset,
                    pos.getX() + 1.0D - inset,
                    pos.getY() + 1.0D - inset,
                    pos.getZ() + 1.0D - inset,
                    style, alpha);
            markers++;
        }
        return markers;
    }

    /**
     * Skips the check when it is the same stack object on the same tick. Otherwise the tool tag is
     * compared with the stored copy, and the revision is raised by one on any difference,
     * including the tag appearing or disappearing.
     */
    private static int previewStateRevision(ItemStack tool, Level level) {
        long tick = level.getGameTime();
        if (tool != previewHashStack || tick != previewHashTick) {
            previewHashStack = tool;
            previewHashTick = tick;
            CompoundTag tag = ToolState.existingTag(tool);
            if (!Objects.equals(tag, previewStateSnapshot)) {
                previewStateSnapshot = tag == null ? null : tag.copy();
                previewStateRevision++;
            }
        }
        return previewStateRevision;
    }

    /**
     * The pulse factor runs from 0.78 to 1.0. The fill takes it in full, the edges only partly so
     * outlines stay readable, and corner ticks are drawn only when the style gives them alpha.
     */
    private static void renderFancyBox(PoseStack stack, VertexConsumer fills, VertexConsumer lines,
            AABB bounds, PreviewStyle style, float time) {
        AABB inflated = bounds.inflate(FANCY_BOX_INFLATE);
        float pulse = pulse(time, inflated);
        renderFilledBox(stack, fills, inflated, style, style.fillAlpha() * pulse);
        renderBox(stack, lines, inflated, style.red(), style.green(), style.blue(), style.edgeAlpha() * (0.82F + pulse * 0.18F));
        if (style.cornerAlpha() > 0.0F) {
            renderCornerTicks(stack, lines, inflated, style.red(), style.green(), style.blue(),
                    style.cornerAlpha() * (0.78F + pulse * 0.22F));
        }
    }

    /**
     * Like renderFancyBox, but without corner ticks and with a constant edge alpha. Only the fill
     * pulses.
     */
    private static void renderSoftBox(PoseStack stack, VertexConsumer fills, VertexConsumer lines,
            AABB bounds, PreviewStyle style, float time) {
        AABB inflated = bounds.inflate(FANCY_BOX_INFLATE);
        float pulse = pulse(time, inflated);
        renderFilledBox(stack, fills, inflated, style, style.fillAlpha() * pulse);
        renderBox(stack, lines, inflated, style.red(), style.green(), style.blue(), style.edgeAlpha());
    }

    private static void renderFilledBox(PoseStack stack, VertexConsumer fills, AABB bounds,
            PreviewStyle style, float alpha) {
        // A zero or negative alpha would add invisible vertices, so the box is skipped.
        if (alpha <= 0.0F) return;
        LevelRenderer.addChainedFilledBoxVertices(stack, fills,
                bounds.minX, bounds.minY, bounds.minZ, bounds.maxX, bounds.maxY, bounds.maxZ,
                style.red(), style.green(), style.blue(), alpha);
    }

    private static void renderFilledBox(PoseStack stack, VertexConsumer fills, double minX,
            double minY, double minZ, double maxX, double maxY, double maxZ, PreviewStyle style,
            float alpha) {
        if (alpha <= 0.0F) return;
        LevelRenderer.addChainedFilledBoxVertices(stack, fills, minX, minY, minZ, maxX, maxY, maxZ,
                style.red(), style.green(), style.blue(), alpha);
    }

    /**
     * Offsets the sine by the box position, so boxes at different places pulse out of step. The
     * result stays within 0.78 to 1.0.
     */
    private static float pulse(float time, AABB bounds) {
        float offset = (float) ((bounds.minX + bounds.minY + bounds.minZ) * 0.35D);
        return 0.78F + 0.22F * (0.5F + 0.5F * Mth.sin(time * TAU + offset));
    }

    /**
     * Draws 24 short lines, three from each of the eight corners, each pointing along an edge into
     * the box.
     */
    private static void renderCornerTicks(PoseStack stack, VertexConsumer lines, AABB bounds,
            float red, float green, float blue, float alpha) {
        double length = cornerLength(bounds);
        double[] xs = {bounds.minX, bounds.maxX};
        double[] ys = {bounds.minY, bounds.maxY};
        double[] zs = {bounds.minZ, bounds.maxZ};
        for (int xi = 0; xi < xs.length; xi++) {
            double xDirection = xi == 0 ? 1.0 : -1.0;
            for (int yi = 0; yi < ys.length; yi++) {
                double yDirection = yi == 0 ? 1.0 : -1.0;
                for (int zi = 0; zi < zs.length; zi++) {
                    double zDirection = zi == 0 ? 1.0 : -1.0;
                    double x = xs[xi];
                    double y = ys[yi];
                    double z = zs[zi];
                    renderLine(stack, lines, x, y, z, x + xDirection * length, y, z, red, green, blue, alpha);
                    renderLine(stack, lines, x, y, z, x, y + yDirection * length, z, red, green, blue, alpha);
                    renderLine(stack, lines, x, y, z, x, y, z + zDirection * length, red, green, blue, alpha);
                }
            }
        }
    }

    /**
     * The length is 12% of the longest side, kept between 0.30 and 2.25, and never more than 45%
     * of the shortest side. For a 10.024 × 2.024 × 20.024 box, 2.40 clamps to 2.25, but 0.45 ×
     * 2.024 ≈ 0.911 wins.
     */
    private static double cornerLength(AABB bounds) {
        double sizeX = bounds.maxX - bounds.minX;
        double sizeY = bounds.maxY - bounds.minY;
        double sizeZ = bounds.maxZ - bounds.minZ;
        double minSide = Math.min(sizeX, Math.min(sizeY, sizeZ));
        double maxSide = Math.max(sizeX, Math.max(sizeY, sizeZ));
        double length = Math.max(0.30D, Math.min(2.25D, maxSide * 0.12D));
        return Math.min(minSide * 0.45D, length);
    }

    /**
     * Draws six faint lines along the axes out of the anchor's centre. They start 0.58 from the
     * centre, just past the anchor box's 0.5 + 0.047 extent, and run to the configured ruler
     * length at 18% of the edge alpha.
     */
    private static void renderRulers(PoseStack stack, VertexConsumer lines, BlockPos pos, PreviewStyle style) {
        double centerX = pos.getX() + 0.5D;
        double centerY = pos.getY() + 0.5D;
        double centerZ = pos.getZ() + 0.5D;
        double inset = 0.58D;
        float alpha = style.edgeAlpha() * 0.18F;
        for (Direction direction : Direction.values()) {
            double startX = centerX + direction.getStepX() * inset;
            double startY = centerY + direction.getStepY() * inset;
            double startZ = centerZ + direction.getStepZ() * inset;
            double endX = centerX + direction.getStepX() * MMConfig.PREVIEW_RULER_LENGTH.get();
            double endY = centerY + direction.getStepY() * MMConfig.PREVIEW_RULER_LENGTH.get();
            double endZ = centerZ + direction.getStepZ() * MMConfig.PREVIEW_RULER_LENGTH.get();
            renderLine(stack, lines, startX, startY, startZ, endX, endY, endZ, style.red(), style.green(), style.blue(), alpha);
        }
    }

    private static void renderLine(PoseStack stack, VertexConsumer lines, double fromX, double fromY, double fromZ,
            double toX, double toY, double toZ, float red, float green, float blue, float alpha) {
        double dx = toX - fromX;
        double dy = toY - fromY;
        double dz = toZ - fromZ;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length segment has no direction to normalise, so it is dropped rather than
        // writing a NaN normal.
        if (length <= 0.0) return;
        PoseStack.Pose pose = stack.last();
        float nx = (float) (dx / length);
        float ny = (float) (dy / length);
        float nz = (float) (dz / length);
        // The line render type needs a per-vertex normal, so both ends get the segment's unit
        // direction.
        lines.addVertex(pose, (float) fromX, (float) fromY, (float) fromZ)
                .setColor(red, green, blue, alpha)
                .setNormal(pose, nx, ny, nz);
        lines.addVertex(pose, (float) toX, (float) toY, (float) toZ)
                .setColor(red, green, blue, alpha)
                .setNormal(pose, nx, ny, nz);
    }

    private static void renderBox(PoseStack stack, VertexConsumer lines, AABB bounds,
            float red, float green, float blue, float alpha) {
        // The outline is grown 0.002 more than the fill it surrounds, so its edges lie just
        // outside the filled faces.
        LevelRenderer.renderLineBox(stack, lines, bounds.inflate(0.002D), red, green, blue, alpha);
    }

    private record PreviewStyle(float red, float green, float blue, float fillAlpha,
                                float edgeAlpha, float cornerAlpha) {
    }

    /**
     * Every input that changes a cable route. Equal keys mean the running search or stored path
     * can be kept.
     */
    private record CablePreviewKey(Level level, BlockPos start, BlockPos end, CableRouteMode routeMode,
                                   List<BlockPos> waypoints, BlockState targetCable,
                                   @Nullable CapturedBlock template, RemoveMode removeMode,
                                   int maxPreviewBlocks) {
    }

    /**
     * Three states: empty has a null key, searching has an empty path and a live search, and
     * complete has a copied path with no search.
     */
    private record CablePreviewCache(CablePreviewKey key, List<BlockPos> path,
                                     CablePathfinder.Search search) {
        private static CablePreviewCache empty() {
            return new CablePreviewCache(null, List.of(), null);
        }

        private static CablePreviewCache searching(CablePreviewKey key, CablePathfinder.Search search) {
            return new CablePreviewCache(key, List.of(), search);
        }

        private static CablePreviewCache complete(CablePreviewKey key, List<BlockPos> path) {
            return new CablePreviewCache(key, List.copyOf(path), null);
        }

        private boolean matches(CablePreviewKey candidate) {
            // A null key never matches, so the empty cache always leads to a new search or
            // expansion.
            return key != null && key.equals(candidate);
        }
    }

    private record CableRangeCache(List<BlockPos> targets, BlockPos player, int range, boolean withinRange) {
        private static CableRangeCache empty() {
            // The empty cache reports in range. Its identity test on the list means only that
            // exact list instance could ever match it.
            return new CableRangeCache(List.of(), BlockPos.ZERO, 0, true);
        }

        private boolean matches(List<BlockPos> candidateTargets, BlockPos candidatePlayer, int candidateRange) {
            return targets == candidateTargets && player.equals(candidatePlayer) && range == candidateRange;
        }
    }

    /**
     * When geometry is non-null, it is drawn in place of the state's model. The short constructor
     * uses the unit box at the position and no geometry.
     */
    public record PreviewBlock(BlockPos pos, BlockState state, ModelData modelData, AABB bounds,
                               @Nullable PreviewStaticGeometry geometry) {
        public PreviewBlock(BlockPos pos, BlockState state, ModelData modelData) {
            this(pos, state, modelData, new AABB(pos), null);
        }
    }

    public record GuiPreviewSnapshot(List<PreviewBlock> blocks, boolean truncated) {
        public GuiPreviewSnapshot {
            // Copies the list, so the snapshot cannot change after it is built.
            blocks = List.copyOf(blocks);
        }

        public static GuiPreviewSnapshot empty() {
            return new GuiPreviewSnapshot(List.of(), false);
        }

        /**
         * Walks each section's 4096 slots, skipping null and air. It stops with truncated set as
         * soon as the limit is reached; otherwise it keeps the content's own truncated flag. A
         * local content view lets models read neighbouring preview blocks.
         */
        static GuiPreviewSnapshot of(Minecraft minecraft, PreviewContent content, int limit) {
            var blocks = new ArrayList<PreviewBlock>();
            boolean truncated = content.truncated;
            var view = new PreviewContentLevel(content, minecraft.level, BlockPos.ZERO);
            PreviewDetail detail = geometryDetail(content);
            for (PreviewContent.Section section : content.sections()) {
                for (int index = 0; index < 4096; index++) {
                    BlockState state = section.states[index];
                    if (state == null || state.isAir()) continue;
                    if (blocks.size() >= limit) return new GuiPreviewSnapshot(blocks, true);
                    var pos = new BlockPos(section.originX + PreviewContent.Section.x(index),
                            section.originY + PreviewContent.Section.y(index),
                            section.originZ + PreviewContent.Section.z(index));
                    blocks.add(resolve(minecraft, view, section.visual(index), pos, state, detail));
                }
            }
            return new GuiPreviewSnapshot(blocks, truncated);
        }

        /**
         * Full geometry is used only when the LOD for the content's total block count is FULL.
         * Anything else gets static detail.
         */
        private static PreviewDetail geometryDetail(PreviewContent content) {
            return PreviewLod.forBlocks(content.blocks) == PreviewLod.FULL
                    ? PreviewDetail.FULL : PreviewDetail.STATIC;
        }

        /**
         * Static geometry is recorded first. Only when that gives nothing is model data resolved,
         * always at static detail, and the block then renders through its model.
         */
        private static PreviewBlock resolve(Minecraft minecraft, PreviewContentLevel view,
                @Nullable PreviewVisual visual, BlockPos pos, BlockState state, PreviewDetail detail) {
            var geometry = PreviewStaticGeometry.record(minecraft.level, view, visual, pos, state, detail);
            ModelData data = geometry != null ? ModelData.EMPTY : PreviewModelData.resolve(
                    minecraft.level, visual, pos, state, PreviewDetail.STATIC);
            return new PreviewBlock(pos, state, data, new AABB(pos), geometry);
        }
    }

    /** Collects the exposed blocks of a blueprint, scanning sections across calls until each deadline. */
    public static final class BlueprintSurface {
        private final Minecraft minecraft;
        private final PreviewContent content;
        private final PreviewContentLevel view;
        private final PreviewDetail geometryDetail;
        private final List<PreviewContent.Section> sections;
        /**
         * The index of the next section to scan. It only increases, so find resumes where the last
         * call stopped.
         */
        private int scanned;
        private boolean found;
        private final List<PreviewBlock> blocks = new ArrayList<>();
        /**
         * Remembers per block state object whether it is an opaque unit cube, so repeated
         * neighbours do not query the model again.
         */
        private final Map<BlockState, Boolean> opaqueCubes = new IdentityHashMap<>();

        private BlueprintSurface(Minecraft minecraft, PreviewContent content) {
            this.minecraft = minecraft;
            this.content = content;
            this.view = new PreviewContentLevel(content, minecraft.level, BlockPos.ZERO);
            this.geometryDetail = GuiPreviewSnapshot.geometryDetail(content);
            this.sections = List.copyOf(content.sections());
        }

        /**
         * Scans whole sections at a time and checks the deadline only after each one, so a call
         * can run up to one section past it. A block is kept when any of its six neighbours is
         * null or air. Once every section is scanned, the blocks are sorted top-down and true is
         * returned; later calls return true at once.
         */
        public boolean find(long deadlineNanos) {
            while (!found) {
                if (scanned == sections.size()) {
                    blocks.sort(Comparator.comparingInt((PreviewBlock block) -> -block.pos().getY()));
                    found = true;
                    break;
                }
                PreviewContent.Section section = sections.get(scanned++);
                for (int index = 0; index < 4096; index++) {
                    BlockState state = section.states[index];
                    if (state == null || state.isAir()) continue;
                    int x = section.originX + PreviewContent.Section.x(index);
                    int y = section.originY + PreviewContent.Section.y(index);
                    int z = section.originZ + PreviewContent.Section.z(index);
                    boolean visible = !block(x - 1, y, z) || !block(x + 1, y, z)
                            || !block(x, y - 1, z) || !block(x, y + 1, z)
                            || !block(x, y, z - 1) || !block(x, y, z + 1);
                    if (visible) blocks.add(new PreviewBlock(new BlockPos(x, y, z), state, ModelData.EMPTY));
                }
                if (System.nanoTime() >= deadlineNanos) break;
            }
            return found;
        }

        /**
         * Positions with no stored state count as empty, so blocks on the content's outer edge are
         * treated as exposed.
         */
        private boolean block(int x, int y, int z) {
            BlockState state = content.state(x, y, z);
            return state != null && !state.isAir();
        }

        public int size() {
            return blocks.size();
        }

        public int y(int index) {
            return blocks.get(index).pos().getY();
        }

        /**
         * Builds the full preview block on demand, looking up the block's visual from the content.
         * Scanning stores only position and state.
         */
        public PreviewBlock resolve(int index) {
            var block = blocks.get(index);
            BlockPos pos = block.pos();
            return GuiPreviewSnapshot.resolve(minecraft, view,
                    content.visual(pos.getX(), pos.getY(), pos.getZ()), pos,
                    block.state(), geometryDetail);
        }

        /**
         * A face is hidden only when the neighbour across it has a state that is an opaque unit
         * cube. Missing neighbours never hide a face.
         */
        public Set<Direction> hidden(int index) {
            var block = blocks.get(index);
            return PreviewCulling.hiddenSides(block.state(), block.pos(), view,
                    neighbour -> {
                        BlockState state = content.state(
                                neighbour.getX(), neighbour.getY(), neighbour.getZ());
                        return state != null && opaqueCubes.computeIfAbsent(state,
                                ignored -> PreviewCulling.opaqueUnitCube(minecraft, state));
                    });
        }
    }

    /**
     * Redirects the solid, cutout and translucent block sheets to the ghost render type, and wraps
     * every buffer so vertex alpha cannot exceed the cap. The short constructor reads the cap from
     * the ghost alpha setting.
     */
    record GhostBufferSource(MultiBufferSource delegate, int alpha) implements MultiBufferSource {
        GhostBufferSource(MultiBufferSource delegate) {
            this(delegate, MMConfig.GHOST_ALPHA.get());
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            RenderType ghostType = renderType == Sheets.solidBlockSheet()
                    || renderType == Sheets.cutoutBlockSheet()
                    || renderType == Sheets.translucentCullBlockSheet()
                    ? PreviewRenderTypes.ghost() : renderType;
            return new AlphaVertexConsumer(delegate.getBuffer(ghostType),
                    alpha);
        }
    }

    /**
     * Forwards every vertex element unchanged except colour, and returns itself so chained calls
     * stay wrapped.
     */
    private record AlphaVertexConsumer(VertexConsumer delegate,
                                       int previewAlpha)
            implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            delegate.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // Only lowers alpha. With a cap of 96, a vertex alpha of 255 becomes 96, while 40
            // stays 40.
            delegate.setColor(red, green, blue, Math.min(alpha, previewAlpha));
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            delegate.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            delegate.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            delegate.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            delegate.setNormal(x, y, z);
            return this;
        }
    }
}
