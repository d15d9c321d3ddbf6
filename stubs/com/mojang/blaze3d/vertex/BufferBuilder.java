// Stand-in for Minecraft's BufferBuilder: writes each vertex's elements, in its format's layout, into a ByteBufferBuilder.
package com.mojang.blaze3d.vertex;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final int vertexSize;
    private final int colorOffset;
    private final int uv0Offset;
    private final int uv1Offset;
    private final int uv2Offset;
    private final int normalOffset;
    private long vertexPointer = -1L;
    private int vertices;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.buffer = buffer;
        this.mode = mode;
        this.format = format;
        this.vertexSize = format.getVertexSize();
        this.colorOffset = format.getOffset(VertexFormatElement.COLOR);
        this.uv0Offset = format.getOffset(VertexFormatElement.UV0);
        this.uv1Offset = format.getOffset(VertexFormatElement.UV1);
        this.uv2Offset = format.getOffset(VertexFormatElement.UV2);
        this.normalOffset = format.getOffset(VertexFormatElement.NORMAL);
    }

    /** The mesh of the vertices added, or null when none were. */
    @Nullable
    public MeshData build() {
        ensureBuilding();
        building = false;
        ByteBufferBuilder.Result result = buffer.build();
        if (vertices == 0) {
            if (result != null) result.close();
            return null;
        }
        int indexCount = mode.indexCount(vertices);
        return new MeshData(result, new MeshData.DrawState(format, vertices, indexCount, mode,
                VertexFormat.IndexType.least(indexCount)));
    }

    private void ensureBuilding() {
        if (!building) throw new IllegalStateException("Not building!");
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        ensureBuilding();
        // Unset elements stay zero instead of being checked, whereas vanilla throws when a vertex
        // lacks an element its format needs.
        vertexPointer = buffer.reserve(vertexSize);
        // Elements that are never set stay zero.
        MemoryUtil.memSet(vertexPointer, 0, vertexSize);
        vertices++;
        MemoryUtil.memPutFloat(vertexPointer, x);
        MemoryUtil.memPutFloat(vertexPointer + 4, y);
        MemoryUtil.memPutFloat(vertexPointer + 8, z);
        return this;
    }

    private long element(int offset) {
        if (vertexPointer == -1L) throw new IllegalStateException("Not building any vertex");
        return offset < 0 ? -1L : vertexPointer + offset;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        long at = element(colorOffset);
        if (at != -1L) {
            MemoryUtil.memPutByte(at, (byte) red);
            MemoryUtil.memPutByte(at + 1, (byte) green);
            MemoryUtil.memPutByte(at + 2, (byte) blue);
            MemoryUtil.memPutByte(at + 3, (byte) alpha);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        long at = element(uv0Offset);
        if (at != -1L) {
            MemoryUtil.memPutFloat(at, u);
            MemoryUtil.memPutFloat(at + 4, v);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return putShorts(uv1Offset, u, v);
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return putShorts(uv2Offset, u, v);
    }

    private VertexConsumer putShorts(int offset, int u, int v) {
        long at = element(offset);
        if (at != -1L) {
            MemoryUtil.memPutShort(at, (short) u);
            MemoryUtil.memPutShort(at + 2, (short) v);
        }
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        long at = element(normalOffset);
        if (at != -1L) {
            MemoryUtil.memPutByte(at, normalByte(x));
            MemoryUtil.memPutByte(at + 1, normalByte(y));
            MemoryUtil.memPutByte(at + 2, normalByte(z));
        }
        return this;
    }

    private static byte normalByte(float value) {
        return (byte) ((int) (Math.max(-1.0F, Math.min(1.0F, value)) * 127.0F) & 0xFF);
    }
}
