/*
 * Wraps one uploaded GPU vertex buffer for one render type along with its bounds and, for sorted
 * translucent types, the quad sort state and the eye position it was last sorted from. All work
 * runs on the render thread in two steps: callers write vertices into builders obtained from
 * stage, drainStaged builds each one and hands its vertex bytes to a consumer, and upload turns
 * such bytes into a mesh. Static maps keep one reusable staging allocation per render type plus a
 * shared upload allocation until releaseStaging frees them. Each mesh owns its buffer until close,
 * and a static count tracks how many remain open.
 */
package lu.zendarix.matter_manipulator.client.preview;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

/// GPU preview geometry for one render type.
final class PreviewMesh implements AutoCloseable {
    /**
     * Initial byte capacity, 64 KiB, of each staging allocation.
     */
    private static final int STAGING_CAPACITY = 1 << 16;
    /// One reusable vanilla ByteBufferBuilder and BufferBuilder per preview type.
    private static final Map<RenderType, ByteBufferBuilder> STAGING = new HashMap<>();
    /**
     * Builders in progress; a type stays here from stage until drainStaged removes it.
     */
    private static final Map<RenderType, BufferBuilder> STAGED = new HashMap<>();
    /// Reused buffer for uploads and translucent index sorting.
    private static ByteBufferBuilder upload;
    /**
     * Meshes uploaded and not yet closed, raised only after a successful upload and lowered once
     * per close.
     */
    private static int liveBuffers;

    private final VertexBuffer buffer;
    final RenderType type;
    final AABB bounds;
    private final int vertices;
    private final MeshData.SortState sortState;
    /**
     * Null for unsorted meshes; needsResort reads it only when sortState is non-null.
     */
    private Vec3 sortedFrom;
    private boolean closed;

    private PreviewMesh(VertexBuffer buffer, RenderType type, AABB bounds, int vertices, MeshData.SortState sortState, Vec3 sortedFrom) {
        this.buffer = buffer;
        this.type = type;
        this.bounds = bounds;
        this.vertices = vertices;
        this.sortState = sortState;
        this.sortedFrom = sortedFrom;
    }

    /// Returns the staged builder for this render type, starting one if none is staged.
    static BufferBuilder stage(RenderType type) {
        RenderSystem.assertOnRenderThread();
        var staged = STAGED.get(type);
        if (staged == null) {
            var bytes = STAGING.computeIfAbsent(type, ignored -> new ByteBufferBuilder(STAGING_CAPACITY));
            // Building the allocation discards anything an earlier builder left in it, so the new
            // builder starts empty, and the leftover result is closed to release it.
            var abandoned = bytes.build();
            if (abandoned != null) abandoned.close();
            staged = new BufferBuilder(bytes, type.mode(), type.format());
            STAGED.put(type, staged);
        }
        return staged;
    }

    /// Builds each staged type and passes its vertices to the consumer.
    static boolean drainStaged(BiConsumer<RenderType, ByteBuffer> vertices) {
        var uploaded = false;
        var iterator = STAGED.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            // The entry is removed before building, so a throwing build or consumer still leaves
            // the type unstaged; the built mesh is closed once the consumer returns, so the
            // consumer must copy any bytes it keeps.
            iterator.remove();
            try (var mesh = entry.getValue().build()) {
                // A null build means nothing was written, so empty types neither reach the
                // consumer nor count as uploaded.
                if (mesh != null) {
                    vertices.accept(entry.getKey(), mesh.vertexBuffer());
                    uploaded = true;
                }
            }
        }
        return uploaded;
    }

    /// Discards unfinished staged geometry.
    static void discardStaged() {
        drainStaged((type, ignored) -> {
        });
    }

    /// Releases the staging buffers.
    static void releaseStaging() {
        RenderSystem.assertOnRenderThread();
        // Staged builders write into the allocations closed below, so they are drained first.
        discardStaged();
        STAGING.values().forEach(ByteBufferBuilder::close);
        STAGING.clear();
        if (upload != null) {
            upload.close();
            upload = null;
        }
    }

    static int stagingBuffers() {
        return STAGING.size() + (upload == null ? 0 : 1);
    }

    /// Uploads already-emitted vertices and optionally sorts their translucent quads.
    static PreviewMesh upload(RenderType type, AABB bounds, ByteBuffer vertexData, Vec3 sortedFrom) {
        RenderSystem.assertOnRenderThread();
        var stride = type.format().getVertexSize();
        var bytes = vertexData.remaining();
        // Rejects empty data and partial vertices, e.g. 100 bytes with a 28-byte stride leaves 16
        // over.
        if (bytes == 0 || bytes % stride != 0) {
            throw new IllegalArgumentException("Preview mesh of " + bytes + " bytes is not whole " + type + " vertices");
        }
        var vertices = bytes / stride;
        var staging = uploadStaging();
        // Copying through a duplicate leaves the caller's buffer position unchanged.
        MemoryUtil.memByteBuffer(staging.reserve(bytes), bytes).put(vertexData.duplicate());
        var mode = type.mode();
        MeshData mesh = new MeshData(staging.build(), new MeshData.DrawState(
                type.format(),
                vertices,
                mode.indexCount(vertices),
                mode,
                VertexFormat.IndexType.least(vertices)));
        var sorted = PreviewRenderTypes.compileSorted(type);
        VertexBuffer buffer = null;
        try {
            // Sorting orders the quad indices for the given eye and keeps the state so resort can
            // redo it; unsorted types keep no state and never resort.
            var sortState = sorted ? mesh.sortQuads(staging, sorting(sortedFrom)) : null;
            buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            buffer.bind();
            var meshToUpload = mesh;
            // Clearing the local hands the mesh to the buffer's upload, which takes ownership, so
            // the finally block closes it only if upload was never reached.
            mesh = null;
            buffer.upload(meshToUpload);
            liveBuffers++;
            PreviewDebugStats.meshUploaded(sorted);
            return new PreviewMesh(buffer, type, bounds, vertices, sortState, sorted ? sortedFrom : null);
        } catch (RuntimeException | Error exception) {
            if (buffer != null) buffer.close();
            throw exception;
        } finally {
            if (mesh != null) mesh.close();
            VertexBuffer.unbind();
        }
    }

    void draw(Matrix4f modelView) {
        if (closed) return;
        buffer.bind();
        buffer.drawWithShader(modelView, RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
    }

    boolean needsResort(Vec3 eye) {
        // The translucent sorting policy decides from the eye's squared distances to the last sort
        // position and to the bounds centre.
        return sortState != null
                && PreviewRenderTypes.TRANSLUCENT_SORTING.shouldResort(
                eye.distanceToSqr(sortedFrom), eye.distanceToSqr(bounds.getCenter()));
    }

    /// Builds into a transient reusable staging allocation and uploads only the sort indices.
    void resort(Vec3 eye) {
        RenderSystem.assertOnRenderThread();
        var started = PreviewDebugStats.now();
        // Valid only on a sorted mesh, as sortState is null otherwise; only the index buffer is
        // rebuilt and uploaded, the vertex data stays as is.
        var indices = sortState.buildSortedIndexBuffer(uploadStaging(), sorting(eye));
        if (indices != null) {
            try {
                buffer.bind();
                buffer.uploadIndexBuffer(indices);
            } finally {
                VertexBuffer.unbind();
            }
        }
        // The eye is stored even when no indices were produced, so the next needsResort measures
        // from here.
        sortedFrom = eye;
        // Quads are counted as four vertices each, so 400 vertices record 100 quads.
        PreviewDebugStats.translucentResorted(vertices / 4, PreviewDebugStats.now() - started);
    }

    int vertices() {
        return vertices;
    }

    /// GPU buffers currently owned by live preview meshes.
    static int liveBuffers() {
        return liveBuffers;
    }

    private static ByteBufferBuilder uploadStaging() {
        // Created on first use, shared by upload and resort, and freed only by releaseStaging.
        return upload == null ? upload = new ByteBufferBuilder(STAGING_CAPACITY) : upload;
    }

    private static VertexSorting sorting(Vec3 eye) {
        return VertexSorting.byDistance((float) eye.x, (float) eye.y, (float) eye.z);
    }

    @Override
    public void close() {
        RenderSystem.assertOnRenderThread();
        // The flag makes close repeatable, so liveBuffers drops once per mesh.
        if (!closed) {
            closed = true;
            buffer.close();
            liveBuffers--;
        }
    }
}
