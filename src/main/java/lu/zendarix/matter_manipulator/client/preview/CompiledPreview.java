/*
 * Turns preview content, stored as 16×16×16 sections, into GPU meshes for one of the four LOD
 * levels, and draws them relative to a world origin. setContent compares the new content, LOD and
 * options against what each section was built from, and queues the sections that must be rebuilt.
 * compile then builds them nearest-first within a time budget, resumes an unfinished FULL or
 * STATIC section on a later call, and swaps each result in while closing the meshes it replaces.
 * updateStatuses keeps a separate per-section overlay of placement statuses. render draws opaque
 * layers, then the simple and massive looks, depth-sorted translucent meshes, the overlay and
 * finally lines. Vertex staging in PreviewMesh is shared, so each builder must drain or discard it
 * before the next one starts.
 */
package lu.zendarix.matter_manipulator.client.preview;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.api.client.PreviewDetail;
import lu.zendarix.matter_manipulator.api.client.PreviewModels;
import lu.zendarix.matter_manipulator.client.integration.ClientIntegrationDispatcher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.joml.Matrix4f;

/**
 * Renderer-facing compiled meshes for one preview.
 * <p>
 * Compilation runs section by section within a time budget and can resume
 * on the next frame.
 */
final class CompiledPreview implements AutoCloseable {
    /**
     * Render types the model path may write to. ScratchBuffers throws for any other type; models
     * catches that and shows the block as an outline instead.
     */
    private static final List<RenderType> MODEL_LAYERS = List.of(
            RenderType.solid(),
            RenderType.cutoutMipped(),
            RenderType.cutout(),
            RenderType.translucent(),
            PreviewRenderTypes.ghost());
    /**
     * Opaque layers that render draws first, one unsorted pass each, in this order.
     */
    private static final List<RenderType> OPAQUE_ORDER = List.of(
            RenderType.solid(),
            RenderType.cutoutMipped(),
            RenderType.cutout());
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * One staging source shared by every instance. It writes into PreviewMesh's staging area, so
     * only one block can be staged at a time, and each block must be drained or discarded before
     * the next one.
     */
    private static final ScratchBuffers SCRATCH = new ScratchBuffers();
    /**
     * Block ids whose models have thrown. The set is static, so each failing block is logged once
     * for the lifetime of the class, not once per preview or per cell.
     */
    private static final Set<ResourceLocation> FAILED_MODELS = new HashSet<>();
    /**
     * Red, green, blue and alpha for status overlay faces; statusColor picks one array per status.
     */
    private static final float[] REPLACE_COLOR = {1f, 0.62f, 0.16f, 0.22f};
    private static final float[] REMOVE_COLOR = {1f, 0.32f, 0.32f, 0.28f};
    private static final float[] SKIP_COLOR = {0.55f, 0.55f, 0.60f, 0.30f};
    private static final float[] BLOCKED_COLOR = {1f, 0.10f, 0.10f, 0.50f};

    /**
     * Inputs that every compiled section depends on. setContent and Compiled.current compare them
     * with equals, so a change to any field, including the two untyped ones, dirties every section
     * and drops any half-built job.
     */
    record Options(int alpha, boolean cable, Object ambientOcclusion, Object graphics) {}

    /**
     * Uploaded meshes per section key. An entry keeps being drawn until compile replaces it, so a
     * stale section stays visible while it waits in dirty.
     */
    private final Map<Long, SectionMeshes> sections = new HashMap<>();
    /**
     * Status overlay meshes per section key, kept by updateStatuses apart from the model meshes.
     */
    private final Map<Long, Overlay> overlays = new HashMap<>();
    /**
     * Keys still to compile. Insertion order is kept, so nearest breaks distance ties in the order
     * dirtySections produced.
     */
    private final Set<Long> dirty = new LinkedHashSet<>();
    /**
     * Both caches are keyed by BlockState identity and kept until close, because a state's cube
     * test and simple look do not depend on its position.
     */
    private final Map<BlockState, Boolean> opaqueCubes = new IdentityHashMap<>();
    private final Map<BlockState, SimpleLook> simpleLooks = new IdentityHashMap<>();
    /**
     * Scratch matrix that modelView reuses for every draw; each result must be used before the
     * next modelView call.
     */
    private final Matrix4f modelView = new Matrix4f();

    private PreviewContent content = PreviewContent.EMPTY;
    private PreviewLod lod = PreviewLod.FULL;
    private Options options;
    private PreviewPlacement overlayPlacement;
    /**
     * Section being compiled. While it is set, its key is kept out of dirty.
     */
    private SectionJob job;

    PreviewContent content() {
        return content;
    }

    PreviewLod lod() {
        return lod;
    }

    /**
     * Records the new inputs and works out which sections must be rebuilt, without compiling
     * anything. Sections absent from the new content are closed at once. Sections that remain stay
     * drawn, and are queued when Compiled.current fails. A half-built job survives only if its
     * section object, its six neighbours, the LOD and the options are all unchanged; its key is
     * then taken out of dirty again, so compile resumes it rather than starting over.
     */
    void setContent(PreviewContent next, PreviewLod nextLod, Options nextOptions) {
        RenderSystem.assertOnRenderThread();
        // Content is compared by reference, so a rebuilt but equal PreviewContent still goes
        // through the full check. After close, options is null, so the equals test fails and the
        // call never returns here.
        if (next == content && nextLod == lod && nextOptions.equals(options)) {
            return;
        }

        boolean levelChanged = nextLod != lod || !nextOptions.equals(options);
        content = next;
        lod = nextLod;
        options = nextOptions;

        // Keys are collected first and removed afterwards, so the map is not changed while its
        // entry set is being iterated.
        var removed = new ArrayList<Long>();
        for (var entry : sections.entrySet()) {
            if (next.section(entry.getKey()) == null) {
                removed.add(entry.getKey());
            }
        }
        for (var key : removed) {
            sections.remove(key).close();
        }

        // Snapshot of what each kept section was built from, which dirtySections compares against.
        var compiled = new HashMap<Long, Compiled>();
        sections.forEach((key, meshes) -> compiled.put(key, meshes.compiled()));
        dirty.clear();
        dirty.addAll(dirtySections(next, nextLod, nextOptions, compiled));

        // The job's geometry lives only in CPU memory, so dropping the job needs no close.
        if (job != null
                && (levelChanged
                || next.section(job.section.key) != job.section
                || !job.compiled.current(Compiled.of(next, job.section, nextLod, nextOptions)))) {
            job = null;
        }
        if (job != null) {
            dirty.remove(job.section.key);
        }
    }

    /**
     * True while a section is queued or half built; callers can keep calling compile until it
     * turns false.
     */
    boolean pending() {
        return job != null || !dirty.isEmpty();
    }

    int sectionCount() {
        return sections.size();
    }

    /**
     * Compiles whole model sections until {@code budgetNanos} is exhausted.
     *
     * @return the number of sections that finished compiling
     */
    int compile(Minecraft minecraft, Vec3 viewpoint, BlockPos tintOrigin, long budgetNanos) {
        // Takes the dirty section nearest viewpoint whenever no job is open. FULL and STATIC check
        // the deadline before each block and may stop mid-section, leaving job set for the next
        // call. SIMPLE and MASSIVE always build a whole section. The deadline is checked again
        // only after a section finishes, so with a zero budget a SIMPLE or MASSIVE call still
        // builds one section.
        RenderSystem.assertOnRenderThread();

        long deadline = System.nanoTime() + budgetNanos;
        int compiled = 0;
        // A fresh level view per call wraps the content and the client level; model data and
        // integrations read surrounding blocks through it.
        var level = new PreviewContentLevel(content, minecraft.level, tintOrigin);
        while (job != null || !dirty.isEmpty()) {
            if (job == null) {
                long key = nearest(viewpoint);
                dirty.remove(key);
                // Compiled.of captures the section and neighbour references now, so a later
                // setContent can tell whether this job is still current.
                job = new SectionJob(Compiled.of(content, content.section(key), lod, options));
            }
            long start = System.nanoTime();
            boolean finished = switch (lod) {
                case FULL, STATIC -> models(minecraft, level, job, deadline);
                case SIMPLE -> {
                    simple(minecraft, job.section, job.geometry);
                    yield true;
                }
                case MASSIVE -> {
                    massive(job.section, job.geometry);
                    yield true;
                }
            };
            // Time is summed across calls, so finish can report the section's total tessellation
            // time even when the work spanned several frames.
            job.nanos += System.nanoTime() - start;
            if (!finished) {
                break;
            }

            var replacement = finish(job, viewpoint);
            job = null;
            // Keyed by section key, so put returns the meshes built from an older version. They
            // are closed only now, once their replacement exists, which keeps the section drawn
            // without a gap.
            var previous = sections.put(replacement.section().key, replacement);
            if (previous != null) {
                previous.close();
            }
            compiled++;
            if (System.nanoTime() >= deadline) {
                break;
            }
        }
        return compiled;
    }

    /**
     * Progress of one section's compilation; it resumes at {@code cursor}
     * when the previous frame ran out of time.
     */
    private static final class SectionJob {
        /**
         * Inputs this job was started from; stored into SectionMeshes, so later setContent calls
         * can compare against them.
         */
        final Compiled compiled;
        final PreviewContent.Section section;
        /**
         * CPU vertices per render layer gathered so far; LinkedHashMap keeps the layers in
         * first-use order for upload.
         */
        final Map<RenderType, CpuMesh> geometry = new LinkedHashMap<>();
        /**
         * Section-local cell indexes that finish turns into line boxes.
         */
        final List<Integer> outlines = new java.util.ArrayList<>();
        /**
         * Next cell index, from 0 up to 4096; every cell before it is done.
         */
        int cursor;
        long nanos;

        SectionJob(Compiled compiled) {
            this.compiled = compiled;
            this.section = compiled.section();
        }
    }

    private long nearest(Vec3 viewpoint) {
        // Compares squared distances from viewpoint to each dirty section's centre, its corner
        // block coordinate plus 8. For section (1, 0, -1) the centre is (24, 8, -8). Strict
        // less-than keeps the first of equal distances.
        long best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (long key : dirty) {
            double distance = viewpoint.distanceToSqr(
                    SectionPos.sectionToBlockCoord(SectionPos.x(key)) + 8,
                    SectionPos.sectionToBlockCoord(SectionPos.y(key)) + 8,
                    SectionPos.sectionToBlockCoord(SectionPos.z(key)) + 8);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = key;
            }
        }
        return best;
    }

    /**
     * Turns a completed job into GPU meshes. Outline cells become line boxes 0.01 larger than the
     * block on every side, merged into geometry under the lines type. With the cable option, every
     * cell with a non-null state also gets a box 0.002 larger, kept as a separate mesh so
     * renderCableOutlines can tint it. Meshes already uploaded are closed again if a later upload
     * throws.
     */
    private SectionMeshes finish(SectionJob job, Vec3 viewpoint) {
        long start = System.nanoTime();
        var section = job.section;
        var geometry = job.geometry;
        var outlines = job.outlines;

        if (!outlines.isEmpty()) {
            var lines = direct(RenderType.lines());
            var pose = new PoseStack();
            for (int index : outlines) {
                int x = PreviewContent.Section.x(index);
                int y = PreviewContent.Section.y(index);
                int z = PreviewContent.Section.z(index);
                LevelRenderer.renderLineBox(pose, lines, x - 0.01, y - 0.01, z - 0.01,
                        x + 1.01, y + 1.01, z + 1.01, 1f, 0.62f, 0.16f, 0.42f);
            }
            finishDirect(geometry);
        }

        CpuMesh cable = null;
        // Cable vertices bypass geometry entirely; cable stays null unless drainStaged returns
        // true, and then no cable mesh is uploaded.
        if (options.cable()) {
            var lines = direct(RenderType.lines());
            var pose = new PoseStack();
            for (int index = 0; index < 4096; index++) {
                if (section.states[index] != null) {
                    int x = PreviewContent.Section.x(index);
                    int y = PreviewContent.Section.y(index);
                    int z = PreviewContent.Section.z(index);
                    LevelRenderer.renderLineBox(pose, lines, x - 0.002, y - 0.002, z - 0.002,
                            x + 1.002, y + 1.002, z + 1.002, 1f, 1f, 1f, 1f);
                }
            }
            var staged = new CpuMesh();
            if (PreviewMesh.drainStaged((type, vertices) -> staged.append(vertices,
                    type.format().getVertexSize()))) {
                cable = staged;
            }
        }
        long compiled = System.nanoTime();
        // Tessellation time is the model work from earlier frames plus the outline and cable work
        // done here. The time measured after the compiled mark covers only the uploads.
        long tessellation = job.nanos + compiled - start;

        var meshes = new java.util.ArrayList<PreviewMesh>();
        PreviewMesh cableMesh = null;
        // viewpoint is in content coordinates, the same space as section origins, so subtracting
        // the origin gives the section-local frame that drawTranslucent later uses for sorting
        // checks.
        Vec3 sectionViewpoint = viewpoint.subtract(
                section.originX, section.originY, section.originZ);
        try {
            for (var geometryEntry : geometry.entrySet()) {
                meshes.add(geometryEntry.getValue().upload(geometryEntry.getKey(), sectionViewpoint));
            }
            if (cable != null) {
                cableMesh = cable.upload(RenderType.lines(), sectionViewpoint);
            }
        } catch (RuntimeException | Error exception) {
            meshes.forEach(PreviewMesh::close);
            throw exception;
        }
        int vertices = meshes.stream().mapToInt(PreviewMesh::vertices).sum();
        PreviewDebugStats.meshCompiled(section.blocks, section.blocks, vertices,
                meshes.size(), outlines.size(), tessellation, System.nanoTime() - compiled);
        return new SectionMeshes(job.compiled, meshes, cableMesh);
    }

    /**
     * Renders each block of the section through an integration or its baked
     * model into CPU geometry. Opaque cubes are culled against their
     * neighbours; blocks that cannot be rendered become outlines.
     *
     * @return false when the deadline was reached before the section finished
     */
    private boolean models(Minecraft minecraft, PreviewContentLevel level, SectionJob job, long deadline) {
        var section = job.section;
        var geometry = job.geometry;
        var outlines = job.outlines;
        // FULL and STATIC map to the detail level of the same name; this method is only reached
        // for those two levels.
        var detail = lod == PreviewLod.FULL ? PreviewDetail.FULL : PreviewDetail.STATIC;
        int alpha = options.alpha();
        var renderer = minecraft.getBlockRenderer();
        var pose = new PoseStack();
        var buffer = new PreviewRenderer.GhostBufferSource(SCRATCH, alpha);
        // Block model caching stays on for the whole batch. The outer finally always clears it,
        // including when the deadline returns false mid-section.
        ModelBlockRenderer.enableCaching();
        try {
            while (job.cursor < 4096) {
                // The deadline is tested before each cell, so one slow block can overrun it. On a
                // false return, cursor still points at the unrendered cell, and the next call
                // continues from there.
                if (System.nanoTime() >= deadline) {
                    return false;
                }

                int index = job.cursor;
                var state = section.states[index];
                if (state == null || state.isAir()) {
                    job.cursor++;
                    continue;
                }

                int x = PreviewContent.Section.x(index);
                int y = PreviewContent.Section.y(index);
                int z = PreviewContent.Section.z(index);
                var pos = new BlockPos(section.originX + x, section.originY + y, section.originZ + z);
                // Culling applies only at full opacity. With alpha below 255, every block takes
                // the general path and none is skipped by enclosed.
                boolean opaque = alpha == 255 && opaqueCube(minecraft, state);
                // A cube whose six neighbours are all opaque cubes in the content emits nothing
                // and is not outlined.
                if (opaque && enclosed(minecraft, pos)) {
                    job.cursor++;
                    continue;
                }

                pose.pushPose();
                try {
                    pose.translate(x, y, z);
                    // Integrations get the first chance to draw. All their vertices go to the
                    // ghost layer through FullBright, whatever type they ask for. NONE means no
                    // integration drew, and the model path follows. FAILED, or nothing appended,
                    // turns the cell into an outline.
                    var drawn = PreviewModelData.renderStatic(
                            minecraft.level, level, section.visual(index), pos, state, detail, pose,
                            type -> new FullBright(buffer.getBuffer(PreviewRenderTypes.ghost())));
                    if (drawn != ClientIntegrationDispatcher.StaticRender.NONE) {
                        if (drawn == ClientIntegrationDispatcher.StaticRender.FAILED
                                || !SCRATCH.appendTo(geometry)) {
                            outlines.add(index);
                        }
                        job.cursor++;
                        continue;
                    }

                    var modelData = PreviewModelData.resolve(
                            minecraft.level, section.visual(index), pos, state, detail);
                    if (state.getRenderShape() != RenderShape.MODEL
                            && !PreviewModelData.hasProperties(modelData)) {
                        // Neither a model nor model data to render: shown as an outline.
                        outlines.add(index);
                        job.cursor++;
                        continue;
                    }
                    // The baked model supplies its own data from the preview level only when the
                    // resolved data has no properties.
                    if (modelData.getProperties().isEmpty()) {
                        PreviewDebugStats.modelDataBuilt();
                        modelData = renderer.getBlockModel(state)
                                .getModelData(level, pos, state, modelData);
                    }
                    // Model data that points at a single-block preview level is redirected to the
                    // whole content level.
                    modelData = inContent(modelData, level);
                    PreviewDebugStats.modelRendered();
                    if (opaque) {
                        renderOpaque(minecraft, pose, buffer, state, pos, modelData, level);
                    } else {
                        PreviewRenderer.renderPreviewBlock(renderer, pose, buffer,
                                new PreviewRenderer.PreviewBlock(pos, state, modelData));
                    }
                    // A block becomes an outline only when nothing was staged and its model has no
                    // quads at all, so a block whose faces were all culled is not outlined.
                    if (!SCRATCH.appendTo(geometry)
                            && modelIsEmpty(renderer.getBlockModel(state), state, modelData)) {
                        outlines.add(index);
                    }
                } catch (RuntimeException | LinkageError exception) {
                    // One failing model must not abort the whole compilation;
                    // the block is shown as an outline instead.
                    outlines.add(index);
                    // Any RuntimeException lands here, including ScratchBuffers rejecting an
                    // unsupported layer. FAILED_MODELS.add returns true only the first time an id
                    // is seen, so the warning is logged once per block.
                    var id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                    if (FAILED_MODELS.add(id)) {
                        MatterManipulator.LOGGER.warn(
                                "Skipping incompatible preview model for {}", id, exception);
                    }
                } finally {
                    // Runs on every path, continue included, so vertices left staged by a failed
                    // or rejected block never reach the next block's geometry.
                    SCRATCH.discard();
                    pose.popPose();
                }

                // Reached after rendering or a caught failure; the early continue branches advance
                // cursor themselves.
                job.cursor++;
            }
            return true;
        } finally {
            ModelBlockRenderer.clearCache();
        }
    }

    private boolean enclosed(Minecraft minecraft, BlockPos pos) {
        // Neighbours are looked up in content coordinates. A missing neighbour is null and counts
        // as open, so cubes at the edge of the content always render.
        for (var direction : DIRECTIONS) {
            var neighbour = content.state(pos.getX() + direction.getStepX(),
                    pos.getY() + direction.getStepY(), pos.getZ() + direction.getStepZ());
            if (neighbour == null || !opaqueCube(minecraft, neighbour)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Renders only the faces that are not hidden by opaque neighbouring
     * preview blocks, at full brightness.
     */
    private void renderOpaque(Minecraft minecraft, PoseStack pose, MultiBufferSource buffer,
            BlockState state, BlockPos pos, ModelData modelData, PreviewContentLevel level) {
        var renderer = minecraft.getBlockRenderer();
        // VisibleFaces wraps the baked model with the sides that hiddenSides reports as covered.
        // Coverage uses the same opaque-cube test that enclosed uses.
        var model = new PreviewCulling.VisibleFaces(renderer.getBlockModel(state),
                PreviewCulling.hiddenSides(state, pos, level, neighbour -> {
                    var neighbourState = content.state(
                            neighbour.getX(), neighbour.getY(), neighbour.getZ());
                    return neighbourState != null && opaqueCube(minecraft, neighbourState);
                }));
        // The tint is resolved with no level or position and tint index 0, then split into
        // channels: 0x336699 gives 0.2, 0.4 and 0.6. A result of -1 has every channel at 0xff and
        // renders untinted.
        int color = minecraft.getBlockColors().getColor(state, null, null, 0);
        // Everything goes to the solid sheet at full brightness with no overlay, whatever layers
        // the model itself declares.
        renderer.getModelRenderer().renderModel(
                pose.last(), buffer.getBuffer(Sheets.solidBlockSheet()), state, model,
                ((color >> 16) & 0xff) / 255f,
                ((color >> 8) & 0xff) / 255f,
                (color & 0xff) / 255f,
                LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY,
                modelData,
                RenderType.solid());
    }

    /** Forwards vertices while forcing full-bright lightmap coordinates. */
    private record FullBright(VertexConsumer delegate) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Every call except setUv2 is passed through unchanged, and each one returns this so
            // chained calls stay on the wrapper.
            delegate.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            delegate.setColor(r, g, b, a);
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
            // The incoming lightmap values are ignored; 240, 240 is sent for every vertex.
            delegate.setUv2(240, 240);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            delegate.setNormal(x, y, z);
            return this;
        }
    }

    /**
     * Replaces single-block preview levels found in the model data, including
     * nested model data, with views of {@link PreviewContentLevel}.
     */
    private static ModelData inContent(ModelData data, PreviewContentLevel level) {
        if (data.getProperties().isEmpty()) {
            return data;
        }
        // The builder is created only on the first replacement, so data with nothing to replace
        // comes back as the same instance. The nested branch relies on that identity to tell
        // whether anything changed below.
        ModelData.Builder result = null;
        for (var property : data.getProperties()) {
            var value = data.get(property);
            Object replacement = null;
            if (value instanceof PreviewModels.SingleBlockPreviewLevel p) {
                // The content level is given the same position and block entity that the
                // single-block level carried.
                replacement = level.withBlockEntity(p.previewPos(), p.previewBlockEntity());
            } else if (value instanceof ModelData nested) {
                var converted = inContent(nested, level);
                if (converted != nested) {
                    replacement = converted;
                }
            }
            if (replacement != null) {
                result = result == null ? data.derive() : result;
                put(result, property, replacement);
            }
        }
        return result == null ? data : result.build();
    }

    private static <T> void put(
            ModelData.Builder builder, ModelProperty<T> property, Object value) {
        // The type variable only lets the replacement pass builder.with. The cast is unchecked, so
        // the value must already match the property's type.
        builder.with(property, (T) value);
    }

    private boolean opaqueCube(Minecraft minecraft, BlockState state) {
        // Computed once per state; PreviewCulling decides what counts as an opaque unit cube.
        return opaqueCubes.computeIfAbsent(state, ignored -> PreviewCulling.opaqueUnitCube(minecraft, state));
    }

    private record SimpleLook(TextureAtlasSprite sprite, float red, float green, float blue,
            AABB box, boolean fullCube) {}

    private SimpleLook simpleLook(Minecraft minecraft, BlockState state) {
        // The sprite is the model's particle icon. A tint of -1 becomes 0xffffff, white. An empty
        // shape gets a centred box from 0.25 to 0.75, so shapeless blocks still show. Otherwise
        // the box is the shape's overall bounds, so a multi-part shape becomes one box.
        return simpleLooks.computeIfAbsent(state, ignored -> {
            var model = minecraft.getBlockRenderer().getBlockModel(state);
            var sprite = model.getParticleIcon(ModelData.EMPTY);
            int color = minecraft.getBlockColors().getColor(state, null, null, 0);
            if (color == -1) {
                color = 0xffffff;
            }
            var shape = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            var box = shape.isEmpty()
                    ? new AABB(0.25, 0.25, 0.25, 0.75, 0.75, 0.75)
                    : shape.bounds();
            return new SimpleLook(sprite,
                    ((color >> 16) & 0xff) / 255f,
                    ((color >> 8) & 0xff) / 255f,
                    (color & 0xff) / 255f,
                    box, fullCube(state));
        });
    }

    /** Textured boxes approximating each block's bounds. */
    private void simple(Minecraft minecraft, PreviewContent.Section section,
            Map<RenderType, CpuMesh> geometry) {
        // One direct stage for the whole section, drained once at the end; nothing else may stage
        // in between.
        var consumer = direct(PreviewRenderTypes.simple());
        // Alpha is scaled to 0–1, so 128 gives about 0.502.
        float alpha = options.alpha() / 255f;
        for (int index = 0; index < 4096; index++) {
            var state = section.states[index];
            if (state == null || state.isAir()) {
                continue;
            }
            var look = simpleLook(minecraft, state);
            int x = PreviewContent.Section.x(index);
            int y = PreviewContent.Section.y(index);
            int z = PreviewContent.Section.z(index);
            var box = look.box();
            for (var direction : DIRECTIONS) {
                if (look.fullCube()
                        // Neighbours in other sections are looked up through the content,
                        // so faces between full cubes are hidden across section boundaries.
                        && fullCubeNeighbour(content, section, x, y, z, direction)) {
                    continue;
                }
                // The fixed per-direction shade multiplies the tint, so a white block's top stays
                // 1.0 and its west face drops to 0.6.
                float shade = shade(direction);
                face(consumer, direction,
                        x + (float) box.minX, y + (float) box.minY, z + (float) box.minZ,
                        x + (float) box.maxX, y + (float) box.maxY, z + (float) box.maxZ,
                        look.red() * shade, look.green() * shade, look.blue() * shade,
                        alpha, look.sprite());
            }
        }
        finishDirect(geometry);
    }

    /**
     * Whether the neighbour in {@code direction} is a full cube; positions
     * outside the section are resolved through the whole content.
     */
    static boolean fullCubeNeighbour(PreviewContent content, PreviewContent.Section section,
            int x, int y, int z, Direction direction) {
        int nx = x + direction.getStepX();
        int ny = y + direction.getStepY();
        int nz = z + direction.getStepZ();
        BlockState neighbour;
        // Cells outside 0–15 fall through to the content. For example, x = 15 facing east gives nx
        // = 16, which is read at originX + 16 in the next section. A neighbour missing from the
        // content is null and counts as not full.
        if (nx >= 0 && nx < 16 && ny >= 0 && ny < 16 && nz >= 0 && nz < 16) {
            neighbour = section.states[PreviewContent.Section.index(nx, ny, nz)];
        } else {
            neighbour = content.state(section.originX + nx, section.originY + ny,
                    section.originZ + nz);
        }
        return neighbour != null && fullCube(neighbour);
    }

    static boolean fullCube(BlockState state) {
        // Compares against the shared full-block shape by reference; a cube-shaped VoxelShape
        // built as another instance counts as not full.
        return !state.isAir()
                && state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO) == Shapes.block();
    }

    /**
     * One coloured brick per 4x4x4 volume, plus an outline around the
     * occupied part of the section.
     */
    private void massive(PreviewContent.Section section, Map<RenderType, CpuMesh> geometry) {
        // 64 bricks of 4×4×4 cells, created lazily so empty bricks stay null.
        var bricks = new Brick[64];
        for (int index = 0; index < 4096; index++) {
            var state = section.states[index];
            if (state == null || state.isAir()) {
                continue;
            }
            int x = PreviewContent.Section.x(index);
            int y = PreviewContent.Section.y(index);
            int z = PreviewContent.Section.z(index);
            // Packs the brick coordinates as bx + 4·bz + 16·by. Cell (5, 9, 14) falls in brick (1,
            // 2, 3), giving index 1 + 12 + 32 = 45. The loop below unpacks the index the same way.
            int brickIndex = (x >> 2) | ((z >> 2) << 2) | ((y >> 2) << 4);
            var brick = bricks[brickIndex];
            if (brick == null) {
                // A brick's colour is the map colour of the first non-air state met in index
                // order; later blocks only widen its bounds and raise its count.
                brick = new Brick(state.getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).col);
                bricks[brickIndex] = brick;
            }
            brick.add(x, y, z);
        }

        var consumer = direct(PreviewRenderTypes.massive());
        float alpha = options.alpha() / 255f;
        // Bounds of the occupied part of the section, in block units. Max values are exclusive and
        // get +1 from each brick.
        int minX = 16, minY = 16, minZ = 16, maxX = 0, maxY = 0, maxZ = 0;
        for (int brickIndex = 0; brickIndex < bricks.length; brickIndex++) {
            var brick = bricks[brickIndex];
            if (brick == null) {
                continue;
            }
            minX = Math.min(minX, brick.minX);
            minY = Math.min(minY, brick.minY);
            minZ = Math.min(minZ, brick.minZ);
            maxX = Math.max(maxX, brick.maxX + 1);
            maxY = Math.max(maxY, brick.maxY + 1);
            maxZ = Math.max(maxZ, brick.maxZ + 1);

            int bx = brickIndex & 3;
            int bz = (brickIndex >> 2) & 3;
            int by = brickIndex >> 4;
            for (var direction : DIRECTIONS) {
                // Only faces shared by two full bricks of this section are skipped; bricks in
                // neighbouring sections are never consulted.
                if (brick.full()) {
                    int nx = bx + direction.getStepX();
                    int ny = by + direction.getStepY();
                    int nz = bz + direction.getStepZ();
                    if (nx >= 0 && nx < 4 && ny >= 0 && ny < 4 && nz >= 0 && nz < 4) {
                        var neighbour = bricks[nx | (nz << 2) | (ny << 4)];
                        if (neighbour != null && neighbour.full()) {
                            continue;
                        }
                    }
                }
                float shade = shade(direction);
                // The box spans only the brick's occupied cells, so a partly filled brick draws
                // smaller than 4×4×4.
                face(consumer, direction, brick.minX, brick.minY, brick.minZ,
                        brick.maxX + 1, brick.maxY + 1, brick.maxZ + 1,
                        ((brick.color >> 16) & 0xff) / 255f * shade,
                        ((brick.color >> 8) & 0xff) / 255f * shade,
                        (brick.color & 0xff) / 255f * shade,
                        alpha, null);
            }
        }
        finishDirect(geometry);

        // maxX stays 0 only when no brick exists, because any brick raises it to at least 1.
        if (maxX == 0) {
            return;
        }
        // Outline around the occupied region, in section-local block units, drawn through a second
        // direct stage after the bricks were drained.
        LevelRenderer.renderLineBox(new PoseStack(), direct(RenderType.lines()),
                minX, minY, minZ, maxX, maxY, maxZ, 1f, 0.62f, 0.16f, 0.50f);
        finishDirect(geometry);
    }

    private static final class Brick {
        final int color;
        /**
         * Min starts at 16 and max at -1, so the first add sets both.
         */
        int minX = 16, minY = 16, minZ = 16, maxX = -1, maxY = -1, maxZ = -1, count;

        Brick(int color) {
            this.color = color;
        }

        void add(int x, int y, int z) {
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
            count++;
        }

        boolean full() {
            // Each cell is added once, so a count of 64 means all 4×4×4 cells hold non-air states.
            return count == 64;
        }
    }

    private static float shade(Direction direction) {
        return switch (direction) {
            case DOWN -> 0.5f;
            case UP -> 1f;
            case NORTH, SOUTH -> 0.8f;
            case WEST, EAST -> 0.6f;
        };
    }

    /** Emits one quad for the given face of the box; untextured when {@code sprite} is null. */
    static void face(VertexConsumer consumer, Direction direction,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float red, float green, float blue, float alpha, TextureAtlasSprite sprite) {
        // Four corners per face, three floats each.
        float[] corners = switch (direction) {
            case DOWN -> new float[] {x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1};
            case UP -> new float[] {x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0};
            case NORTH -> new float[] {x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0};
            case SOUTH -> new float[] {x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1};
            case WEST -> new float[] {x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1};
            case EAST -> new float[] {x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0};
        };
        for (int vertex = 0; vertex < 4; vertex++) {
            float x = corners[vertex * 3];
            float y = corners[vertex * 3 + 1];
            float z = corners[vertex * 3 + 2];
            // The untextured path writes only position and colour. The textured path maps the
            // sprite once across the face: vertices 0 and 1 take U0, vertices 2 and 3 take U1,
            // vertices 0 and 3 take V0, vertices 1 and 2 take V1, and the normal is the face
            // direction.
            if (sprite == null) {
                consumer.addVertex(x, y, z).setColor(red, green, blue, alpha);
            } else {
                consumer.addVertex(x, y, z, FastColor.ARGB32.colorFromFloat(alpha, red, green, blue),
                        vertex < 2 ? sprite.getU0() : sprite.getU1(),
                        vertex == 0 || vertex == 3 ? sprite.getV0() : sprite.getV1(),
                        OverlayTexture.NO_OVERLAY,
                        LightTexture.FULL_BRIGHT,
                        direction.getStepX(), direction.getStepY(), direction.getStepZ());
            }
        }
    }

    private static VertexConsumer direct(RenderType type) {
        // Vertices still staged are discarded first, so each direct call starts clean. Callers
        // must call finishDirect before the next direct call, or the earlier vertices are lost.
        PreviewMesh.discardStaged();
        return PreviewMesh.stage(type);
    }

    private static void finishDirect(Map<RenderType, CpuMesh> geometry) {
        // Appends to the CpuMesh for each staged type, so lines from several stages join one lines
        // mesh in geometry.
        PreviewMesh.drainStaged((type, vertices) -> geometry
                .computeIfAbsent(type, ignored -> new CpuMesh())
                .append(vertices, type.format().getVertexSize()));
    }

    /** Rebuilds the status overlay mesh of every section whose statuses or LOD changed. */
    void updateStatuses(PreviewPlacement placement) {
        RenderSystem.assertOnRenderThread();
        // Compared by reference, so a placement object seen before is not examined again. Overlays
        // are built with the lod current at this call.
        if (placement == overlayPlacement) {
            return;
        }
        overlayPlacement = placement;
        var removed = new ArrayList<Long>();
        for (long key : overlays.keySet()) {
            // Keys are checked against the placement's own content. render later pairs overlays
            // with this.content and skips keys it lacks.
            if (placement.key.content().section(key) == null) {
                removed.add(key);
            }
        }
        for (long key : removed) {
            overlays.remove(key).close();
        }
        for (var section : placement.key.content().sections()) {
            var statuses = placement.statuses(section.key);
            var overlay = overlays.get(section.key);
            // An overlay is rebuilt when it is new, was built for another LOD, or its status bytes
            // differ by value.
            if (overlay == null
                    || overlay.lod != lod
                    || !Arrays.equals(overlay.statuses, statuses)) {
                if (overlay != null) {
                    overlay.close();
                }
                overlays.put(section.key,
                        new Overlay(statuses, lod, overlayMesh(section, statuses)));
            }
        }
    }

    /** Emits only the faces where the status changes, so each status area shows as one shell. */
    private PreviewMesh overlayMesh(PreviewContent.Section section, byte[] statuses) {
        if (statuses == null) {
            return null;
        }
        var consumer = direct(PreviewRenderTypes.status());
        // At MASSIVE each status cell is a 4-block brick. worstPerBrick stores brick statuses at
        // coordinates 0–3 of the same index space and leaves every other entry 0; those have no
        // colour and are skipped.
        int cell = lod == PreviewLod.MASSIVE ? 4 : 1;
        var worst = cell == 1 ? statuses : worstPerBrick(statuses);
        for (int index = 0; index < 4096; index++) {
            float[] color = statusColor(worst[index]);
            if (color == null) {
                continue;
            }
            int x = PreviewContent.Section.x(index) * cell;
            int y = PreviewContent.Section.y(index) * cell;
            int z = PreviewContent.Section.z(index) * cell;
            for (var direction : DIRECTIONS) {
                // Neighbours are compared in cell units. Brick (1, 0, 0) sits at x = 4 and checks
                // nx = 2 eastward against a limit of 4. Faces on the section's outer edge are
                // always emitted.
                int nx = x / cell + direction.getStepX();
                int ny = y / cell + direction.getStepY();
                int nz = z / cell + direction.getStepZ();
                int limit = 16 / cell;
                if (nx < 0 || nx >= limit || ny < 0 || ny >= limit || nz < 0 || nz >= limit
                        || worst[PreviewContent.Section.index(nx, ny, nz)] != worst[index]) {
                    // Faces grow 0.01 outward so they sit outside the block surfaces.
                    face(consumer, direction, x - 0.01f, y - 0.01f, z - 0.01f,
                            x + cell + 0.01f, y + cell + 0.01f, z + cell + 0.01f,
                            color[0], color[1], color[2], color[3], null);
                }
            }
        }
        var staged = new CpuMesh();
        if (!PreviewMesh.drainStaged((type, vertices) -> staged.append(vertices,
                type.format().getVertexSize()))) {
            // No mesh is built when drainStaged returns false, and render skips null overlay
            // meshes.
            return null;
        }
        return staged.upload(PreviewRenderTypes.status(), Vec3.ZERO);
    }

    private static byte[] worstPerBrick(byte[] statuses) {
        byte[] worst = new byte[4096];
        for (int index = 0; index < worst.length; index++) {
            byte status = statuses[index];
            if (status == 0) {
                continue;
            }
            // Example: a brick whose cells hold REPLACE, SKIP and REMOVE ends with SKIP, the
            // highest severity at 4.
            int brick = PreviewContent.Section.index(
                    PreviewContent.Section.x(index) >> 2,
                    PreviewContent.Section.y(index) >> 2,
                    PreviewContent.Section.z(index) >> 2);
            // The strict comparison keeps the first status met on ties. PLACE and NOOP fall to
            // severity 1 and have no colour.
            if (severity(status) > severity(worst[brick])) {
                worst[brick] = status;
            }
        }
        return worst;
    }

    /**
     * This orders statuses 0 < other values < REPLACE < REMOVE < SKIP < BLOCKED when choosing the
     * worst status of a brick.
     */
    private static int severity(byte status) {
        return switch (status) {
            case 0 -> 0;
            case PreviewPlacement.REPLACE -> 2;
            case PreviewPlacement.REMOVE -> 3;
            case PreviewPlacement.SKIP -> 4;
            case PreviewPlacement.BLOCKED -> 5;
            default -> 1;
        };
    }

    private static float[] statusColor(byte status) {
        return switch (status) {
            case PreviewPlacement.REPLACE -> REPLACE_COLOR;
            case PreviewPlacement.REMOVE -> REMOVE_COLOR;
            case PreviewPlacement.SKIP -> SKIP_COLOR;
            case PreviewPlacement.BLOCKED -> BLOCKED_COLOR;
            default -> null;
        };
    }

    void render(PoseStack pose, Frustum frustum, Vec3 camera, BlockPos origin, boolean statuses) {
        RenderSystem.assertOnRenderThread();
        // Offsets are origin minus camera, taken in doubles, so they stay small before modelView
        // casts them to float.
        double offsetX = origin.getX() - camera.x;
        double offsetY = origin.getY() - camera.y;
        double offsetZ = origin.getZ() - camera.z;
        var visible = new ArrayList<Placed>();
        for (var entry : sections.values()) {
            for (var mesh : entry.meshes()) {
                // Lines meshes are held back here and drawn last, after translucency and the
                // overlays.
                if (mesh.type != RenderType.lines()
                        && visible(frustum, mesh, entry.section(), origin)) {
                    visible.add(new Placed(mesh, entry.section()));
                }
            }
        }
        for (var type : OPAQUE_ORDER) {
            draw(pose, visible, type, null, offsetX, offsetY, offsetZ);
        }
        // Simple and massive meshes are drawn twice: first under their depth-prepass state, then
        // normally. draw selects meshes by their own type, so both passes use the same meshes.
        for (var type : List.of(PreviewRenderTypes.simple(), PreviewRenderTypes.massive())) {
            draw(pose, visible, type, PreviewRenderTypes.depthPrepass(type),
                    offsetX, offsetY, offsetZ);
            draw(pose, visible, type, null, offsetX, offsetY, offsetZ);
        }
        drawTranslucent(pose, visible, camera, origin, offsetX, offsetY, offsetZ);
        if (statuses) {
            var overlayMeshes = new ArrayList<Placed>();
            for (var entry : overlays.entrySet()) {
                // Overlays are placed by the current content's section; keys without one are
                // skipped.
                var section = content.section(entry.getKey());
                var mesh = entry.getValue().mesh;
                if (mesh != null && section != null && visible(frustum, mesh, section, origin)) {
                    overlayMeshes.add(new Placed(mesh, section));
                }
            }
            draw(pose, overlayMeshes, PreviewRenderTypes.status(), null,
                    offsetX, offsetY, offsetZ);
        }
        var lines = new ArrayList<Placed>();
        for (var entry : sections.values()) {
            for (var mesh : entry.meshes()) {
                if (mesh.type == RenderType.lines()
                        && visible(frustum, mesh, entry.section(), origin)) {
                    lines.add(new Placed(mesh, entry.section()));
                }
            }
        }
        draw(pose, lines, RenderType.lines(), null, offsetX, offsetY, offsetZ);
    }

    /** Draws the cable outline meshes tinted with the given colour. */
    void renderCableOutlines(PoseStack pose, Frustum frustum, Vec3 camera, BlockPos origin,
            float red, float green, float blue, float alpha) {
        var cable = new ArrayList<Placed>();
        for (var entry : sections.values()) {
            if (entry.cable != null && visible(frustum, entry.cable, entry.section(), origin)) {
                cable.add(new Placed(entry.cable, entry.section()));
            }
        }
        if (cable.isEmpty()) {
            return;
        }
        // The current shader colour is copied and multiplied by the quantized tint, then restored
        // in finally even if drawing throws.
        float[] previous = RenderSystem.getShaderColor().clone();
        RenderSystem.setShaderColor(
                channel(red) * previous[0],
                channel(green) * previous[1],
                channel(blue) * previous[2],
                channel(alpha) * previous[3]);
        try {
            draw(pose, cable, RenderType.lines(), null,
                    origin.getX() - camera.x,
                    origin.getY() - camera.y,
                    origin.getZ() - camera.z);
        } finally {
            RenderSystem.setShaderColor(previous[0], previous[1], previous[2], previous[3]);
        }
    }

    private static float channel(float color) {
        // Truncates to steps of 1/255: 0.5 becomes 127/255, about 0.498.
        return ((int) (color * 255f)) / 255f;
    }

    private record Placed(PreviewMesh mesh, PreviewContent.Section section) {}

    private static boolean visible(Frustum frustum, PreviewMesh mesh,
            PreviewContent.Section section, BlockPos origin) {
        // Mesh bounds are section-local; moving them by origin plus the section origin puts them
        // in world space for the frustum test.
        return frustum.isVisible(mesh.bounds.move(
                origin.getX() + section.originX,
                origin.getY() + section.originY,
                origin.getZ() + section.originZ));
    }

    private void draw(PoseStack pose, List<Placed> meshes, RenderType type, RenderType renderAs,
            double offsetX, double offsetY, double offsetZ) {
        // renderAs only replaces the render state; meshes are still chosen by their own type.
        // State is set up lazily, so an empty selection changes no state, and finally unbinds and
        // clears only when setup happened.
        var state = renderAs == null ? type : renderAs;
        boolean started = false;
        try {
            for (var placed : meshes) {
                if (placed.mesh().type != type) {
                    continue;
                }
                if (!started) {
                    state.setupRenderState();
                    started = true;
                }
                placed.mesh().draw(modelView(pose, placed.section(), offsetX, offsetY, offsetZ));
            }
        } finally {
            if (started) {
                VertexBuffer.unbind();
                state.clearRenderState();
            }
        }
    }

    private Matrix4f modelView(PoseStack pose, PreviewContent.Section section,
            double offsetX, double offsetY, double offsetZ) {
        // Model-view matrix times the pose, then translated by the camera-relative section origin.
        // The shared field is returned, not a copy.
        return modelView.set(RenderSystem.getModelViewMatrix())
                .mul(pose.last().pose())
                .translate((float) (offsetX + section.originX),
                        (float) (offsetY + section.originY),
                        (float) (offsetZ + section.originZ));
    }

    private void drawTranslucent(PoseStack pose, List<Placed> visible, Vec3 camera,
            BlockPos origin, double offsetX, double offsetY, double offsetZ) {
        var translucent = new ArrayList<Placed>();
        for (var placed : visible) {
            // compileSorted decides which mesh types take the sorted path; those types are also in
            // visible, and the passes in render skip them.
            if (PreviewRenderTypes.compileSorted(placed.mesh().type)) {
                translucent.add(placed);
            }
        }
        if (translucent.isEmpty()) {
            return;
        }

        var distances = new HashMap<Placed, Double>();
        for (var placed : translucent) {
            // Camera and mesh-bounds centre are both in section-local coordinates; sorting uses
            // these squared distances.
            distances.put(placed,
                    viewpoint(placed.section(), camera, origin).distanceToSqr(placed.mesh().bounds.getCenter()));
        }
        // Back to front.
        translucent.sort((a, b) -> Double.compare(distances.get(b), distances.get(a)));

        // Resort at most two meshes per frame, starting with the one nearest the camera.
        int resorts = 0;
        // Walks from the end of the list, nearest first.
        for (int i = translucent.size() - 1; i >= 0 && resorts < PreviewTranslucentSorting.MAX_RESORTS_PER_FRAME; i--) {
            var placed = translucent.get(i);
            var viewpoint = viewpoint(placed.section(), camera, origin);
            if (placed.mesh().needsResort(viewpoint)) {
                placed.mesh().resort(viewpoint);
                resorts++;
            }
        }

        // Consecutive meshes of the same type share one setup. Switching type clears the old state
        // before setting up the new one.
        RenderType current = null;
        try {
            for (var placed : translucent) {
                if (placed.mesh().type != current) {
                    if (current != null) {
                        current.clearRenderState();
                    }
                    current = placed.mesh().type;
                    current.setupRenderState();
                }
                placed.mesh().draw(modelView(pose, placed.section(), offsetX, offsetY, offsetZ));
            }
        } finally {
            if (current != null) {
                VertexBuffer.unbind();
                current.clearRenderState();
            }
        }
    }

    private static Vec3 viewpoint(PreviewContent.Section section, Vec3 camera, BlockPos origin) {
        // Camera in section-local coordinates. A camera at (100, 64, 50), origin (96, 60, 40) and
        // section origin (0, 0, 16) give (4, 4, -6).
        return new Vec3(camera.x - origin.getX() - section.originX,
                camera.y - origin.getY() - section.originY,
                camera.z - origin.getZ() - section.originZ);
    }

    int meshCount() {
        // Counts cable meshes too, while vertexCount sums only the meshes lists.
        return sections.values().stream().mapToInt(SectionMeshes::meshCount).sum();
    }

    int vertexCount() {
        return sections.values().stream()
                .flatMap(entry -> entry.meshes().stream())
                .mapToInt(PreviewMesh::vertices)
                .sum();
    }

    @Override
    public void close() {
        // Leaves the object reusable. Content becomes EMPTY and options null, so the next
        // setContent rebuilds every section.
        RenderSystem.assertOnRenderThread();
        sections.values().forEach(SectionMeshes::close);
        sections.clear();
        overlays.values().forEach(Overlay::close);
        overlays.clear();
        dirty.clear();
        job = null;
        opaqueCubes.clear();
        simpleLooks.clear();
        content = PreviewContent.EMPTY;
        options = null;
        overlayPlacement = null;
    }

    /** The inputs a compiled section depends on: itself, its six neighbours, LOD and options. */
    record Compiled(PreviewContent.Section section, List<PreviewContent.Section> neighbours,
            PreviewLod lod, Options options) {
        static Compiled of(PreviewContent content, PreviewContent.Section section,
                PreviewLod lod, Options options) {
            // One entry per direction in DIRECTIONS order; an absent neighbour is a null entry.
            var neighbours = new ArrayList<PreviewContent.Section>(6);
            for (var direction : DIRECTIONS) {
                neighbours.add(content.section(SectionPos.offset(section.key, direction)));
            }
            return new Compiled(section, neighbours, lod, options);
        }

        boolean current(Compiled other) {
            // Sections and neighbours are compared by identity, so change is detected only through
            // new Section objects. A neighbour appearing or disappearing also changes an entry,
            // which dirties this section and redoes culling across the boundary.
            if (section != other.section || lod != other.lod || !options.equals(other.options)) {
                return false;
            }
            for (int i = 0; i < neighbours.size(); i++) {
                if (neighbours.get(i) != other.neighbours.get(i)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Sections that have no compiled meshes yet, or whose own or neighbouring
     * section references, LOD or options changed since they were compiled.
     */
    static java.util.Set<Long> dirtySections(PreviewContent next, PreviewLod lod,
            Options options, Map<Long, Compiled> compiled) {
        // Follows next.sections() order, which nearest later uses to break ties.
        var dirty = new LinkedHashSet<Long>();
        for (var section : next.sections()) {
            var previous = compiled.get(section.key);
            if (previous == null
                    || !previous.current(Compiled.of(next, section, lod, options))) {
                dirty.add(section.key);
            }
        }
        return dirty;
    }

    private record SectionMeshes(Compiled compiled, List<PreviewMesh> meshes, PreviewMesh cable) {
        PreviewContent.Section section() {
            return compiled.section();
        }

        int meshCount() {
            // The cable mesh counts as one mesh when present.
            return meshes.size() + (cable == null ? 0 : 1);
        }

        void close() {
            // Closes the GPU meshes; the Compiled record holds only references and needs no close.
            meshes.forEach(PreviewMesh::close);
            if (cable != null) {
                cable.close();
            }
        }
    }

    private record Overlay(byte[] statuses, PreviewLod lod, PreviewMesh mesh) {
        void close() {
            if (mesh != null) {
                mesh.close();
            }
        }
    }

    /** Vertex bytes collected on the CPU together with their bounds. */
    private static final class CpuMesh {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * Bounds start inverted, so the first vertex sets them.
         */
        private float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        private float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;

        void append(ByteBuffer vertices, int stride) {
            // Reads the first three floats of each vertex as its position, using absolute gets.
            // This leaves the buffer position untouched for the bulk copy below. stride is the
            // format's vertex size.
            for (int offset = vertices.position(); offset < vertices.limit(); offset += stride) {
                float x = vertices.getFloat(offset);
                float y = vertices.getFloat(offset + Float.BYTES);
                float z = vertices.getFloat(offset + Float.BYTES * 2);
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                minZ = Math.min(minZ, z);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
                maxZ = Math.max(maxZ, z);
            }
            byte[] copy = new byte[vertices.remaining()];
            vertices.get(copy);
            bytes.writeBytes(copy);
        }

        PreviewMesh upload(RenderType type, Vec3 viewpoint) {
            // Inflated by 0.001, so a flat mesh such as a single face still has volume for frustum
            // tests.
            var bounds = new AABB(minX, minY, minZ, maxX, maxY, maxZ).inflate(0.001);
            return PreviewMesh.upload(type, bounds, ByteBuffer.wrap(bytes.toByteArray()), viewpoint);
        }
    }

    /** Whether the model has no quads in any of its render layers. */
    private static boolean modelIsEmpty(BakedModel model, BlockState state, ModelData modelData) {
        // A fixed seed makes repeated checks of the same state pick the same random variants. Each
        // layer is checked for unculled quads and then for each side; the first quad found ends
        // the search.
        var random = RandomSource.create(42);
        for (var layer : model.getRenderTypes(state, random, modelData)) {
            if (!model.getQuads(state, null, random, modelData, layer).isEmpty()) {
                return false;
            }
            for (var direction : Direction.values()) {
                if (!model.getQuads(state, direction, random, modelData, layer).isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Stages vertices for the supported model layers and rejects any other layer. */
    private static final class ScratchBuffers implements MultiBufferSource {
        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Rejection throws, and models catches it as a failed model, so the block becomes an
            // outline instead of going to an unexpected layer.
            if (!MODEL_LAYERS.contains(type)) {
                throw new IllegalArgumentException("Unsupported preview layer " + type);
            }
            return PreviewMesh.stage(type);
        }

        /** Moves the staged vertices into {@code geometry}, one mesh per layer. */
        boolean appendTo(Map<RenderType, CpuMesh> geometry) {
            // Returns whatever drainStaged reports; models treats false as nothing drawn for the
            // current block.
            return PreviewMesh.drainStaged((type, vertices) -> geometry
                    .computeIfAbsent(type, ignored -> new CpuMesh())
                    .append(vertices, type.format().getVertexSize()));
        }

        void discard() {
            PreviewMesh.discardStaged();
        }
    }
}
