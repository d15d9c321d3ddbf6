/*
 * Builds a compact 3D preview of a blueprint and stores it as the file's preview section. start
 * checks limits and builds the block surface; advance is called repeatedly with a deadline and
 * renders blocks through a Recorder, a MultiBufferSource that captures quads into parallel arrays,
 * cutting back to whole y layers once the quad cap is passed. finish then resolves each quad's
 * sprite, shelf-packs the used sprites into one atlas image and builds an opaque and a translucent
 * mesh. fileStream encodes these as a GLB inside an NBT section, or writes a section naming the
 * skip reason. The expected order is start, advance until done, then fileStream; abandon ends an
 * unfinished bake and close frees the atlas image.
 */
package lu.zendarix.matter_manipulator.client.blueprint;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lu.zendarix.matter_manipulator.client.preview.PreviewRenderer;
import lu.zendarix.matter_manipulator.common.blueprint.Blueprint;
import lu.zendarix.matter_manipulator.common.config.MMConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Bakes a blueprint's preview on the render thread in steps, then encodes it as the file's preview section. */
final class PreviewBake {
    /** Quads recorded before the preview is cut back to whole y layers. */
    static final int PREVIEW_QUAD_CAP = 131_072;

    /** Largest side of the packed preview atlas. */
    static final int ATLAS_MAX_SIDE = 2048;

    /**
     * Blueprints with any side longer than this many blocks are skipped as "span" in start.
     */
    private static final int MAX_SIDE_BLOCKS = 4095;

    private static final Logger LOGGER = LoggerFactory.getLogger("matter_manipulator.blueprint");
    /**
     * Hashes of blueprints whose bake already failed, so each one logs its warning once; a
     * concurrent set because bakes of different blueprints may share it.
     */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();
    private static final Vector3f LIGHT_0;
    private static final Vector3f LIGHT_1;

    static {
        // Two fixed light directions used to shade lit quads.
        var rotation = new Matrix4f().rotationYXZ(1.0821041F, 3.2375858F, 0.0F)
            .rotateYXZ(-0.3926991F, 2.3561945F, 0.0F);
        // The rotation keeps length, so the final normalize only removes float drift; lightAccum
        // relies on both vectors being unit length.
        LIGHT_0 = rotation.transformDirection(new Vector3f(0.2F, 1.0F, -0.7F).normalize()).normalize();
        LIGHT_1 = rotation.transformDirection(new Vector3f(-0.2F, 1.0F, 0.7F).normalize()).normalize();
    }

    /**
     * Sprite offsets are indexed like the input arrays of pack, not in packing order.
     */
    record Packing(int width, int height, int[] x, int[] y) {
    }

    /** Shelf packing, tallest first: tries every power-of-two width up to {@code maxSide} and keeps the smallest area, then the squarest. */
    @Nullable
    static Packing pack(int[] widths, int[] heights, int maxSide) {
        // Sorting indices rather than sizes lets each offset be stored under the sprite's original
        // index.
        var order = new Integer[widths.length];
        // Starts at 1 so that an empty input still tries width 1; with no sprites the result is a
        // 1x1 packing, never null.
        int widest = 1;
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
            widest = Math.max(widest, widths[i]);
        }
        // Tallest first, then widest, so each shelf's height is set by its first sprite and later
        // sprites waste less space below it.
        Arrays.sort(order, Comparator.comparingInt((Integer i) -> -heights[i]).thenComparingInt((Integer i) -> -widths[i]));
        Packing best = null;
        // Starting at the widest sprite's power of two guarantees every sprite fits on a shelf; if
        // that width already exceeds maxSide the loop never runs and null is returned.
        for (int width = nextPowerOfTwo(widest); width <= maxSide; width *= 2) {
            int x = 0;
            int y = 0;
            int shelfHeight = 0;
            var xs = new int[widths.length];
            var ys = new int[widths.length];
            for (int i : order) {
                // When the sprite would overflow the row, a new shelf starts just below the
                // tallest sprite of the current one.
                if (x + widths[i] > width) {
                    y += shelfHeight;
                    x = 0;
                    shelfHeight = 0;
                }
                xs[i] = x;
                ys[i] = y;
                x += widths[i];
                shelfHeight = Math.max(shelfHeight, heights[i]);
            }
            // Example: sizes 32x32, 16x16 and 16x16. At width 32 the big sprite fills the first
            // shelf and the small ones share a 16-high second shelf, so height rounds 48 up to 64:
            // 32x64, area 2048. Width 64 gives 64x32, the same area and the same largest side, so
            // it does not replace the first; width 128 gives area 4096.
            int height = nextPowerOfTwo(y + shelfHeight);
            if (height <= maxSide) {
                long area = (long) width * height;
                // A strictly smaller area wins; an equal area wins only with a strictly smaller
                // largest side, so the narrower packing found first is kept on a full tie.
                if (best == null || area < (long) best.width() * best.height()
                    || area == (long) best.width() * best.height() && Math.max(width, height) < Math.max(best.width(), best.height())) {
                    best = new Packing(width, height, xs, ys);
                }
            }
        }
        return best;
    }

    private static int nextPowerOfTwo(int positive) {
        // Rounds up to a power of two: 48 gives highestOneBit(47) = 32, shifted to 64; 64 stays
        // 64; 0 and 1 give 1.
        return positive <= 1 ? 1 : Integer.highestOneBit(positive - 1) << 1;
    }

    private final Blueprint blueprint;
    /**
     * Limits the blueprint volume in start, is passed to the surface, and is written into every
     * preview section.
     */
    private final int maxPreviewInspections;
    /**
     * Written into the GLB; start replaces it with the mod name and version.
     */
    private String generator = "matter_manipulator";
    /**
     * Null while the bake runs or after success; otherwise the reason fileStream writes instead of
     * a mesh.
     */
    @Nullable
    private String skipped;
    /**
     * Set by finish on success and by skip; advance does nothing once it is true.
     */
    private boolean done;

    @Nullable
    private Minecraft minecraft;
    @Nullable
    private PreviewRenderer.BlueprintSurface surface;
    @Nullable
    private Recorder recorder;
    /**
     * The missing-texture sprite seen when rendering began; finish compares it by identity to
     * detect a block atlas reload.
     */
    @Nullable
    private TextureAtlasSprite missingSprite;
    /**
     * Index of the next surface block to render; it persists between advance calls so rendering
     * resumes where the last deadline stopped it.
     */
    private int cursor;
    private int blocks;

    /**
     * Recorder counts and block count taken when the cursor first reaches a new y; MIN_VALUE
     * forces a snapshot at the first block.
     */
    private int layerY = Integer.MIN_VALUE;
    private int layerQuads;
    private int layerDropped;
    private int layerBlocks;
    /**
     * True when the quad cap cut the preview short.
     */
    private boolean sampled;

    /**
     * Final counts set by finish, or by fail to the number of quads recorded so far.
     */
    private int quads;
    private int dropped;
    /**
     * Empty until finish succeeds.
     */
    private List<GlbWriter.Mesh> meshes = List.of();
    @Nullable
    private NativeImage atlas;
    private int sprites;
    private String atlasSize = "0x0";

    /**
     * Totals across start and every advance call, filled in by timed.
     */
    private long renderNanos;
    private long longestNanos;
    private int steps;

    private PreviewBake(Blueprint blueprint) {
        this.blueprint = blueprint;
        // Falls back to the configured default when the client config is not loaded yet.
        this.maxPreviewInspections = MMConfig.CLIENT_SPEC.isLoaded()
            ? MMConfig.MAX_PREVIEW_INSPECTIONS.get()
            : (int) MMConfig.MAX_PREVIEW_INSPECTIONS.getDefault();
    }

    /** Sets up a bake, skipping it at once when there is no level or the blueprint is too large. */
    static PreviewBake start(@Nullable Minecraft minecraft, Blueprint blueprint) {
        var bake = new PreviewBake(blueprint);
        long started = System.nanoTime();
        var size = blueprint.header().size();
        // Checks run in order, so a blueprint both too large and without a level is reported as
        // "no_level"; each skip sets done, so advance then returns at once.
        if (minecraft == null || minecraft.level == null) {
            bake.skip("no_level");
        } else if (blueprint.volume() > bake.maxPreviewInspections) {
            bake.skip("volume");
        } else if (Math.max(size.getX(), Math.max(size.getY(), size.getZ())) > MAX_SIDE_BLOCKS) {
            bake.skip("span");
        } else {
            bake.minecraft = minecraft;
            bake.recorder = new Recorder();
            // Falls back to "unknown" when the mod container is not found.
            bake.generator = "matter_manipulator " + ModList.get().getModContainerById("matter_manipulator")
                .map(ModContainer::getModInfo).map(modInfo -> modInfo.getVersion().toString()).orElse("unknown");
            try {
                bake.missingSprite = missingSprite(minecraft);
                // A failure while building the surface ends the bake as "error" through fail.
                bake.surface = PreviewRenderer.blueprintSurface(minecraft, blueprint, bake.maxPreviewInspections);
            } catch (RuntimeException | LinkageError exception) {
                bake.fail(exception);
            }
        }
        // Time spent in start counts as one step of the render-thread total.
        bake.timed(started);
        return bake;
    }

    boolean done() {
        return done;
    }

    /** Records blocks until the deadline passes; finishes once every block is recorded or the cap is hit. */
    void advance(long deadline) {
        if (done) return;
        long started = System.nanoTime();
        try {
            // The surface may need several calls to be ready; while find returns false the step
            // ends here and the next advance asks again.
            if (!surface.find(deadline)) {
                timed(started);
                return;
            }
            var dispatcher = minecraft.getBlockRenderer();
            var pose = new PoseStack();
            while (cursor < surface.size()) {
                // Saving the counts at the first block of each y lets the cap cut back to the
                // start of the current layer.
                if (surface.y(cursor) != layerY) {
                    layerY = surface.y(cursor);
                    layerQuads = recorder.quads;
                    layerDropped = recorder.dropped;
                    layerBlocks = blocks;
                }
                // Marks the counts so rollback can drop exactly this block's quads.
                recorder.begin();
                boolean visited = true;
                pose.pushPose();
                try {
                    var previewBlock = surface.resolve(cursor);
                    var pos = previewBlock.pos();
                    // Recorded vertex positions include the block's own position, so all quads
                    // share one coordinate space.
                    pose.translate(pos.getX(), pos.getY(), pos.getZ());
                    recorder.blockY = pos.getY();
                    PreviewRenderer.renderPreviewBlock(dispatcher, pose, recorder, previewBlock, surface.hidden(cursor));
                } catch (RuntimeException | LinkageError exception) {
                    recorder.rollback(); // A block that throws loses its partial quads; the bake goes on.
                    visited = false;
                } finally {
                    pose.popPose();
                }
                // The cursor moves on even when the block threw, so a failing block is never
                // retried.
                cursor++;
                // Commits whatever vertices the block left open.
                recorder.endBlock();
                // Example: if the layer at some y began with 120000 quads and a block in it pushes
                // the total past 131072, everything from 120000 on is dropped and the block count
                // returns to its value at that layer's start.
                if (recorder.quads > PREVIEW_QUAD_CAP) {
                    if (layerQuads > 0) { // Keep only the whole y layers recorded before this one.
                        recorder.truncate(layerQuads, layerDropped);
                        blocks = layerBlocks;
                    } else // Still in the first y layer: drop only this block's quads.
                        recorder.rollback();
                    sampled = true;
                    break;
                }
                if (visited) blocks++; // Counts only blocks that rendered without error.
                // The deadline is checked only after a block, so every call makes progress by at
                // least one block.
                if (System.nanoTime() >= deadline) {
                    timed(started);
                    return;
                }
            }
            // finish may restart the bake instead of completing it, leaving done false.
            finish();
        } catch (RuntimeException | LinkageError exception) {
            fail(exception);
        }
        timed(started);
    }

    /** Encodes the preview section and returns the blueprint file carrying it, logging sizes and timings. */
    byte[] fileStream() {
        long started = System.nanoTime();
        // Empty defaults keep the log line valid when the bake was skipped.
        byte[] png = new byte[0];
        byte[] glb = new byte[0];
        byte[] section = new byte[0];
        if (skipped == null) {
            try {
                // With no used sprites there is no atlas and the GLB gets an empty image.
                png = atlas == null ? png : atlas.asByteArray();
                glb = GlbWriter.write(generator, blueprint.header().size().getY(), meshes, png);
                var tag = new CompoundTag();
                tag.putInt("format", 2);
                tag.putByteArray("glb", glb);
                tag.putInt("quads", quads);
                tag.putInt("blocks", blocks);
                tag.putByte("sampled", (byte) (sampled ? 1 : 0));
                tag.putInt("dropped", dropped);
                tag.putInt("maxPreviewInspections", maxPreviewInspections);
                tag.putInt("quadCap", PREVIEW_QUAD_CAP);
                section = Blueprint.previewSection(tag);
                // Sections over 16 MiB are replaced by a skipped one.
                if (section.length > 16 * 1024 * 1024) skip("bytes");
            } catch (IOException | RuntimeException | OutOfMemoryError exception) {
                fail(exception);
            } finally {
                // The atlas image is released after encoding whether encoding succeeded or not.
                close();
            }
        }
        // Also reached when encoding failed or the section was too large, replacing any section
        // already built.
        if (skipped != null) {
            var tag = new CompoundTag();
            tag.putInt("format", 2);
            tag.putString("skipped", skipped);
            tag.putInt("quads", quads);
            tag.putInt("maxPreviewInspections", maxPreviewInspections);
            tag.putInt("quadCap", PREVIEW_QUAD_CAP);
            section = Blueprint.previewSection(tag);
        }
        var file = blueprint.withPreview(section);
        var stream = file.fileStream();
        String timing = String.format(Locale.ROOT, "%.1f ms on the render thread in %d steps (longest %.1f ms), encoding %.1f ms",
            renderNanos / 1e6, steps, longestNanos / 1e6, (System.nanoTime() - started) / 1e6);
        var name = blueprint.header().name();
        if (skipped != null) {
            LOGGER.info("Blueprint preview \"{}\": skipped {}, {} quads, section {}, file {} (body {}), {}",
                name, skipped, quads, section.length, stream.length, stream.length - section.length, timing);
        } else {
            // The mesh size is estimated as the GLB size minus the embedded PNG.
            LOGGER.info("Blueprint preview \"{}\": {} blocks{}, {} quads, {} dropped, {} sprites {}, mesh {}, png {}, section {}, file {} (body {}), {}",
                name, blocks, sampled ? ", sampled" : "", quads, dropped, sprites, atlasSize,
                glb.length - png.length, png.length, section.length, stream.length, stream.length - section.length, timing);
        }
        return stream;
    }

    /** Ends an unfinished bake as if there had been no level. */
    void abandon() {
        // A finished bake keeps its result; an unfinished one is marked skipped and drops its
        // recorder and surface.
        if (!done) skip("no_level");
    }

    void close() {
        // Nulling the field makes a second close a no-op.
        if (atlas != null) {
            atlas.close();
            atlas = null;
        }
    }

    /**
     * Which atlas a quad's UVs refer to, whether it goes to the translucent mesh, and whether
     * lightAccum shading applies.
     */
    private record Layer(ResourceLocation atlas, boolean translucent, boolean lit) {
    }

    /** Maps the render types a block may draw into to their atlas, translucency and shading. */
    private static Map<RenderType, Layer> layers() {
        var layers = new HashMap<RenderType, Layer>();
        var blocks = TextureAtlas.LOCATION_BLOCKS;
        var chests = Sheets.CHEST_SHEET;
        var bed = Sheets.BED_SHEET;
        var signs = Sheets.SIGN_SHEET;
        var shulker = Sheets.SHULKER_SHEET;
        var banners = Sheets.BANNER_SHEET;
        layers.put(RenderType.solid(), new Layer(blocks, false, false));
        layers.put(RenderType.cutoutMipped(), new Layer(blocks, false, false));
        layers.put(RenderType.cutout(), new Layer(blocks, false, false));
        layers.put(RenderType.translucent(), new Layer(blocks, true, false));
        layers.put(RenderType.tripwire(), new Layer(blocks, true, false));
        for (var atlas : List.of(blocks, chests, bed, signs, shulker, banners)) {
            for (var type : List.of(RenderType.entitySolid(atlas), RenderType.entityCutout(atlas), RenderType.entityCutoutNoCull(atlas)))
                layers.put(type, new Layer(atlas, false, true));
            for (var type : List.of(RenderType.entityTranslucent(atlas), RenderType.entityTranslucentCull(atlas),
                RenderType.itemEntityTranslucentCull(atlas), RenderType.entityNoOutline(atlas)))
                layers.put(type, new Layer(atlas, true, true));
        }
        return layers;
    }

    /**
     * Quads are stored in parallel arrays: per quad the layer, sprite and block y, and per vertex
     * three position floats, two UV floats, one packed colour and three normal floats. Every
     * Consumer writes at the shared quad count, so quads of different render types interleave in
     * drawing order. Capacity starts at 1024 quads and doubles.
     */
    private static final class Recorder implements MultiBufferSource {
        private final Map<RenderType, Layer> layerOf = layers();
        private final Map<RenderType, Consumer> consumers = new HashMap<>();

        private int quads;
        private int dropped;
        private int quadsMark;
        private int droppedMark;
        /**
         * The y of the block being rendered, copied into each quad completed while it is set.
         */
        private int blockY;

        private float[] positions = new float[1024 * 12];
        private float[] uvs = new float[1024 * 8];
        private int[] colors = new int[1024 * 4];
        private float[] normals = new float[1024 * 12];
        private Layer[] layers = new Layer[1024];
        private TextureAtlasSprite[] sprites = new TextureAtlasSprite[1024];
        /** Block y of each recorded quad. */
        private int[] blockYs = new int[1024];

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // One consumer per render type, reused for the rest of the bake so its partial-vertex
            // state survives between calls.
            return consumers.computeIfAbsent(type, key -> new Consumer(layerOf.get(key)));
        }

        int blockY(int quad) {
            return blockYs[quad];
        }

        void begin() {
            quadsMark = quads;
            droppedMark = dropped;
        }

        void rollback() {
            truncate(quadsMark, droppedMark);
        }

        /** Drops every quad past the given counts, together with any vertices still open. */
        void truncate(int atQuads, int atDropped) {
            // Clearing pending first means the endBlock below stores nothing, and slots past the
            // new count are later overwritten.
            for (var consumer : consumers.values()) consumer.pending = false;
            quads = atQuads;
            dropped = atDropped;
            endBlock();
        }

        /** Commits pending vertices and discards any incomplete quad. */
        void endBlock() {
            // Resetting vertex discards one to three vertices of an incomplete quad; since quads
            // only grows on the fourth vertex, their data is simply overwritten later.
            for (var consumer : consumers.values()) {
                consumer.commit();
                consumer.vertex = 0;
            }
        }

        private void grow() {
            // Capacity is read from the layers array; example: 1024 quads grow to 2048, so
            // positions hold 24576 floats.
            int capacity = layers.length * 2;
            positions = java.util.Arrays.copyOf(positions, capacity * 12);
            uvs = java.util.Arrays.copyOf(uvs, capacity * 8);
            colors = java.util.Arrays.copyOf(colors, capacity * 4);
            normals = java.util.Arrays.copyOf(normals, capacity * 12);
            layers = java.util.Arrays.copyOf(layers, capacity);
            sprites = java.util.Arrays.copyOf(sprites, capacity);
            blockYs = java.util.Arrays.copyOf(blockYs, capacity);
        }

        /**
         * Holds one vertex at a time: addVertex first commits the previous vertex, so attributes
         * set after addVertex belong to the new one. The last vertex is committed by the next
         * addVertex, putBulkData or endBlock.
         */
        private final class Consumer implements VertexConsumer {
            /** Null for render types outside the map: their quads are only counted as dropped. */
            @Nullable
            private final Layer layer;
            @Nullable
            private TextureAtlasSprite sprite;
            private int vertex;
            private boolean pending;
            private float x;
            private float y;
            private float z;
            private float u;
            private float v;
            /**
             * -1 has every bit set, so alpha, red, green and blue are all 255.
             */
            private int color = -1;
            private float normalX;
            private float normalY;
            private float normalZ;

            private Consumer(@Nullable Layer layer) {
                this.layer = layer;
            }

            /** Stores the pending vertex, completing a quad every fourth one. */
            private void commit() {
                if (!pending) return;
                pending = false;
                if (layer == null) {
                    // Vertices of unmapped types are only counted, one dropped quad per four.
                    if (++vertex == 4) {
                        vertex = 0;
                        dropped++;
                    }
                    return;
                }
                // Grows before writing, since this vertex may start a quad at the current
                // capacity.
                if (quads == layers.length) grow();
                // Example: with 10 quads stored and vertex 2 pending, i is 42, so positions 126 to
                // 128, UVs 84 and 85 and colour 42 are written.
                int i = quads * 4 + vertex;
                positions[i * 3] = x;
                positions[i * 3 + 1] = y;
                positions[i * 3 + 2] = z;
                uvs[i * 2] = u;
                uvs[i * 2 + 1] = v;
                colors[i] = color;
                normals[i * 3] = normalX;
                normals[i * 3 + 1] = normalY;
                normals[i * 3 + 2] = normalZ;
                color = -1; // Vertices without a colour default to white.
                if (++vertex == 4) {
                    vertex = 0;
                    layers[quads] = layer;
                    sprites[quads] = sprite;
                    blockYs[quads] = blockY;
                    quads++;
                }
            }

            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                commit();
                this.x = x;
                this.y = y;
                this.z = z;
                pending = true;
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                // Packs ARGB with each component in 0 to 255; (255, 128, 0, 255) gives 0xFFFF8000.
                this.color = alpha << 24 | red << 16 | green << 8 | blue;
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                this.u = u;
                this.v = v;
                return this;
            }

            @Override
            public VertexConsumer setUv1(int unused, int alsoUnused) {
                return this;
            }

            @Override
            public VertexConsumer setUv2(int unused, int alsoUnused) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                this.normalX = x;
                this.normalY = y;
                this.normalZ = z;
                return this;
            }

            /** Tags the quads recorded from a baked quad with its sprite. */
            @Override
            public void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] baseBrightness, float red, float green, float blue,
                                    float alpha, int[] lightmap, int overlay, boolean readExistingColor) {
                // Commits inside the try store the quad's fourth vertex while the sprite is still
                // set; without commit it would be stored later with a null sprite. Clearing the
                // sprite afterwards leaves vertices from other calls untagged, to be looked up by
                // UV in finish.
                sprite = quad.getSprite();
                try {
                    VertexConsumer.super.putBulkData(pose, quad, baseBrightness, red, green, blue, alpha, lightmap, overlay, readExistingColor);
                    commit();
                } finally {
                    sprite = null;
                }
            }
        }
    }

    /** Finds the sprite under a UV of an atlas, with sprites binned in cells of {@link #CELL} pixels. */
    private static final class SpriteIndex {
        private static final int CELL = 16;
        private final int width;
        private final int height;
        private final Map<Long, List<TextureAtlasSprite>> cells = new HashMap<>();

        private SpriteIndex(TextureAtlas atlas) {
            int width = 1;
            int height = 1;
            var sprites = new ArrayList<TextureAtlasSprite>();
            for (var sprite : atlas.getTextures().values()) {
                sprites.add(sprite);
                width = Math.max(width, Math.round((sprite.getX() + sprite.contents().width()) / sprite.getU1()));
                height = Math.max(height, Math.round((sprite.getY() + sprite.contents().height()) / sprite.getV1()));
            }
            this.width = width;
            this.height = height;
            for (var sprite : sprites) {
                int maxCellX = (sprite.getX() + sprite.contents().width() - 1) / CELL;
                int maxCellY = (sprite.getY() + sprite.contents().height() - 1) / CELL;
                for (int y = sprite.getY() / CELL; y <= maxCellY; y++) {
                    for (int x = sprite.getX() / CELL; x <= maxCellX; x++) {
                        cells.computeIfAbsent(key(x, y), ignored -> new ArrayList<>(1)).add(sprite);
                    }
                }
            }
        }

        @Nullable
        private TextureAtlasSprite find(float u, float v) {
            // floor and floorDiv send negative UVs to negative cells, which hold no sprites, so
            // find returns null.
            int px = (int) Math.floor(u * width);
            int py = (int) Math.floor(v * height);
            var candidates = cells.get(key(Math.floorDiv(px, CELL), Math.floorDiv(py, CELL)));
            if (candidates == null) return null;
            for (var sprite : candidates) {
                if (px >= sprite.getX() && px < sprite.getX() + sprite.contents().width()
                    && py >= sprite.getY() && py < sprite.getY() + sprite.contents().height()) {
                    return sprite;
                }
            }
            return null;
        }

        private static long key(int cellX, int cellY) {
            // The mask keeps a negative y from setting the x half of the key.
            return (long) cellX << 32 | cellY & 0xffffffffL;
        }
    }

    /**
     * Two clamped diffuse terms, weighted 0.6 over a 0.4 ambient and capped at 1: a normal facing
     * away from both lights gives 0.4, and dot products summing to 1 give 1.0.
     */
    static float lightAccum(float x, float y, float z) {
        float diffuse = Math.max(0.0F, LIGHT_0.x() * x + LIGHT_0.y() * y + LIGHT_0.z() * z)
            + Math.max(0.0F, LIGHT_1.x() * x + LIGHT_1.y() * y + LIGHT_1.z() * z);
        return Math.min(1.0F, diffuse * 0.6F + 0.4F);
    }

    /** Resolves each quad's sprite, packs the used sprites into one atlas and builds the opaque and translucent meshes. */
    private void finish() {
        if (missingSprite(minecraft) != missingSprite) {
            // The block atlas was reloaded during the bake: start over.
            restart();
            // done stays false, so the next advance call renders the new surface from its first
            // block.
            return;
        }
        // One index per atlas, built only when a quad's recorded sprite does not fit.
        var byAtlas = new HashMap<ResourceLocation, SpriteIndex>();
        // Identity keys give each sprite object one slot, numbered in order of first use.
        var indices = new IdentityHashMap<TextureAtlasSprite, Integer>();
        var spriteList = new ArrayList<TextureAtlasSprite>();
        // Holds each quad's slot in spriteList, or -1 when no sprite was found.
        var quadSprite = new int[recorder.quads];
        int kept = 0;
        for (int quad = 0; quad < recorder.quads; quad++) {
            var layer = recorder.layers[quad];
            // The lookup uses the mean of the quad's four UVs.
            float u = 0.0F;
            float v = 0.0F;
            for (int i = quad * 4; i < quad * 4 + 4; i++) {
                u += recorder.uvs[i * 2] / 4.0F;
                v += recorder.uvs[i * 2 + 1] / 4.0F;
            }
            // The layer is never null here, since quads of unmapped types are never stored.
            var candidate = recorder.sprites[quad];
            if (candidate == null || !candidate.atlasLocation().equals(layer.atlas())
                || u < candidate.getU0() || u > candidate.getU1() || v < candidate.getV0() || v > candidate.getV1()) { // The recorded sprite must contain the quad's UV centre, otherwise it is looked up.
                candidate = byAtlas.computeIfAbsent(layer.atlas(), atlas -> new SpriteIndex(minecraft.getModelManager().getAtlas(atlas))).find(u, v);
            }
            if (candidate == null) {
                quadSprite[quad] = -1;
                continue;
            }
            quadSprite[quad] = indices.computeIfAbsent(candidate, key -> {
                spriteList.add(key);
                return spriteList.size() - 1;
            });
            kept++;
        }
        quads = kept;
        // Example: 1000 recorded quads with 20 unresolved and 5 from unmapped types give 980 quads
        // and 25 dropped.
        dropped = recorder.dropped + (recorder.quads - kept);
        sprites = spriteList.size();
        var widths = new int[sprites];
        var heights = new int[sprites];
        for (int i = 0; i < sprites; i++) {
            widths[i] = spriteList.get(i).contents().width();
            heights[i] = spriteList.get(i).contents().height();
        }
        // Null when a sprite is wider than 2048 or no width keeps the height within 2048.
        var packing = pack(widths, heights, ATLAS_MAX_SIDE);
        if (packing == null) {
            skip("atlas");
            return;
        }
        // One range over x, y and z together, across kept quads only.
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        for (int quad = 0; quad < recorder.quads; quad++) {
            if (quadSprite[quad] < 0) continue;
            for (int i = quad * 12; i < quad * 12 + 12; i++) {
                min = Math.min(min, recorder.positions[i]);
                max = Math.max(max, recorder.positions[i]);
            }
        }
        // With no kept quads the range stays infinite, so the check is skipped.
        if (kept > 0 && !GlbWriter.fits(min, max)) {
            skip("span");
            return;
        }
        if (sprites > 0) {
            atlasSize = packing.width() + "x" + packing.height();
            atlas = new NativeImage(packing.width(), packing.height(), true);
            for (int i = 0; i < sprites; i++) {
                var sprite = spriteList.get(i);
                // Copies the first unique frame of each sprite.
                int frame = sprite.contents().getUniqueFrames().findFirst().orElse(0);
                for (int y = 0; y < heights[i]; y++) {
                    for (int x = 0; x < widths[i]; x++)
                        atlas.setPixelRGBA(packing.x()[i] + x, packing.y()[i] + y, sprite.getPixelRGBA(frame, x, y));
                }
            }
        }
        // Both meshes read the recorder, so it is released only after they are built.
        meshes = List.of(mesh("opaque", false, quadSprite, spriteList, packing),
            mesh("translucent", true, quadSprite, spriteList, packing));
        recorder = null;
        surface = null;
        done = true;
    }

    private GlbWriter.Mesh mesh(String name, boolean translucent, int[] quadSprite, List<TextureAtlasSprite> spriteList, Packing atlas) {
        // A counting pass sizes the arrays exactly before the copy pass fills them.
        int selected = 0;
        for (int quad = 0; quad < recorder.quads; quad++) {
            if (quadSprite[quad] >= 0 && recorder.layers[quad].translucent() == translucent) selected++;
        }
        var positions = new float[selected * 12];
        var uvs = new float[selected * 8];
        var colors = new byte[selected * 16];
        var blockY = new int[selected];
        int next = 0;
        for (int quad = 0; quad < recorder.quads; quad++) {
            var layer = recorder.layers[quad];
            if (quadSprite[quad] < 0 || layer.translucent() != translucent) continue;
            int spriteId = quadSprite[quad];
            var sprite = spriteList.get(spriteId);
            int width = sprite.contents().width();
            int height = sprite.contents().height();
            System.arraycopy(recorder.positions, quad * 12, positions, next * 12, 12);
            blockY[next] = recorder.blockY(quad);
            for (int vertex = 0; vertex < 4; vertex++) {
                int recorded = quad * 4 + vertex;
                int i = next * 4 + vertex;
                // UVs relative to the sprite, clamped to it, then moved into the packed atlas.
                float s = Math.max(0.0F, Math.min(1.0F,
                    (recorder.uvs[recorded * 2] - sprite.getU0()) / (sprite.getU1() - sprite.getU0())));
                float t = Math.max(0.0F, Math.min(1.0F,
                    (recorder.uvs[recorded * 2 + 1] - sprite.getV0()) / (sprite.getV1() - sprite.getV0())));
                // Example: a sprite with u0 0.25, u1 0.3125 and 16 pixels wide, packed at x 32 in
                // a 64-wide atlas; a recorded u of 0.28125 gives s 0.5 and a new u of (32 + 8) /
                // 64 = 0.625.
                uvs[i * 2] = (atlas.x()[spriteId] + s * width) / atlas.width();
                uvs[i * 2 + 1] = (atlas.y()[spriteId] + t * height) / atlas.height();
                float accum = layer.lit() ? lightAccum(recorder.normals[recorded * 3],
                    recorder.normals[recorded * 3 + 1], recorder.normals[recorded * 3 + 2]) : 1.0F;
                int captured = recorder.colors[recorded];
                // RGB are scaled by the shade and alpha is kept: 0xFFFF8000 with shade 0.5 becomes
                // 128, 64, 0, 255.
                colors[i * 4] = (byte) Math.min(255, Math.round((captured >> 16 & 0xff) * accum));
                colors[i * 4 + 1] = (byte) Math.min(255, Math.round((captured >> 8 & 0xff) * accum));
                colors[i * 4 + 2] = (byte) Math.min(255, Math.round((captured & 0xff) * accum));
                colors[i * 4 + 3] = (byte) (captured >>> 24);
            }
            next++;
        }
        return new GlbWriter.Mesh(name, translucent, selected, positions, uvs, colors, blockY);
    }

    /**
     * The layer counts need no reset, because layerY at MIN_VALUE forces a fresh snapshot at the
     * first block.
     */
    private void restart() {
        missingSprite = missingSprite(minecraft);
        surface = PreviewRenderer.blueprintSurface(minecraft, blueprint, maxPreviewInspections);
        recorder = new Recorder();
        cursor = 0;
        blocks = 0;
        sampled = false;
        layerY = Integer.MIN_VALUE;
    }

    private static TextureAtlasSprite missingSprite(Minecraft minecraft) {
        // A reload of the block atlas yields a different sprite object, which finish detects.
        return minecraft.getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(MissingTextureAtlasSprite.getLocation());
    }

    /**
     * Marks the bake done and releases everything it holds; fileStream then writes this reason.
     */
    private void skip(String reason) {
        skipped = reason;
        done = true;
        close();
        recorder = null;
        surface = null;
    }

    private void fail(Throwable cause) {
        // Logs at most once per blueprint hash.
        if (FAILED.add(blueprint.header().hash())) LOGGER.warn("Could not bake the preview of the blueprint \"{}\"", blueprint.header().name(), cause);
        if (!done && recorder != null) quads = recorder.quads; // Reports how far the recording got.
        skip("error");
    }

    private void timed(long started) {
        // Each timed call counts as one step; the longest single step is tracked alongside the
        // total.
        long elapsed = System.nanoTime() - started;
        renderNanos += elapsed;
        longestNanos = Math.max(longestNanos, elapsed);
        steps++;
    }
}
