// Stand-in for Minecraft's MeshData: built vertex bytes (plus an optional index buffer) and their draw state.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;

public class MeshData implements AutoCloseable {
    private final ByteBufferBuilder.Result vertexBuffer;
    @Nullable
    private ByteBufferBuilder.Result indexBuffer;
    private final DrawState drawState;

    public MeshData(ByteBufferBuilder.Result vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer.byteBuffer();
    }

    public DrawState drawState() {
        return drawState;
    }

    /** Sorts the quads back to front for the given sorting and keeps the index buffer; null unless QUADS. */
    @Nullable
    public SortState sortQuads(ByteBufferBuilder builder, VertexSorting sorting) {
        if (drawState.mode() != VertexFormat.Mode.QUADS) return null;
        Vector3f[] centroids = centroids(vertexBuffer(), drawState.vertexCount(), drawState.format());
        SortState state = new SortState(centroids, drawState.indexType());
        indexBuffer = state.buildSortedIndexBuffer(builder, sorting);
        return state;
    }

    /**
     * Reads each vertex's position from its first twelve bytes, with no lookup of the POSITION
     * offset and no check that the format has one, unlike Minecraft, which finds that offset and
     * throws when the format has no position element.
     */
    private static Vector3f[] centroids(ByteBuffer vertices, int vertexCount, VertexFormat format) {
        int stride = format.getVertexSize();
        Vector3f[] centroids = new Vector3f[vertexCount / 4];
        for (int quad = 0; quad < centroids.length; quad++) {
            // The midpoint of the diagonal from vertex 0 to vertex 2 is the quad's centre.
            int first = quad * 4 * stride;
            int third = first + 2 * stride;
            centroids[quad] = new Vector3f(
                    (vertices.getFloat(first) + vertices.getFloat(third)) / 2.0F,
                    (vertices.getFloat(first + 4) + vertices.getFloat(third + 4)) / 2.0F,
                    (vertices.getFloat(first + 8) + vertices.getFloat(third + 8)) / 2.0F);
        }
        return centroids;
    }

    @Override
    public void close() {
        vertexBuffer.close();
        if (indexBuffer != null) indexBuffer.close();
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode,
                            VertexFormat.IndexType indexType) {
    }

    public record SortState(Vector3f[] centroids, VertexFormat.IndexType indexType) {
        /** Writes six indices per quad, quads in the sorting's order. */
        @Nullable
        public ByteBufferBuilder.Result buildSortedIndexBuffer(ByteBufferBuilder builder, VertexSorting sorting) {
            int[] order = sorting.sort(centroids);
            long pointer = builder.reserve(order.length * 6 * indexType.bytes);
            int[] corners = {0, 1, 2, 2, 3, 0};
            for (int i = 0; i < order.length; i++) {
                for (int corner = 0; corner < 6; corner++) {
                    int index = order[i] * 4 + corners[corner];
                    long at = pointer + (long) (i * 6 + corner) * indexType.bytes;
                    if (indexType == VertexFormat.IndexType.SHORT) MemoryUtil.memPutShort(at, (short) index);
                    else MemoryUtil.memPutInt(at, index);
                }
            }
            return builder.build();
        }
    }
}
