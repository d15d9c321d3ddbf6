// Stand-in for Minecraft's ByteBufferBuilder: a growable native buffer (LWJGL MemoryUtil) handing out built slices.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

public class ByteBufferBuilder implements AutoCloseable {
    private long pointer;
    private int capacity;
    private int writeOffset;
    private int nextResultOffset;
    private int openResults;
    private int generation;

    public ByteBufferBuilder(int capacity) {
        this.capacity = Math.max(1, capacity);
        this.pointer = MemoryUtil.nmemAlloc(this.capacity);
        if (pointer == 0L) throw new OutOfMemoryError("Failed to allocate " + capacity + " bytes");
    }

    /** Reserves the next bytes and returns their address; the address holds until the next reserve. */
    public long reserve(int bytes) {
        int offset = writeOffset;
        int end = offset + bytes;
        if (end > capacity) {
            int grown = Math.max(end, capacity * 2);
            long moved = MemoryUtil.nmemRealloc(pointer, grown);
            if (moved == 0L) throw new OutOfMemoryError("Failed to grow to " + grown + " bytes");
            pointer = moved;
            capacity = grown;
        }
        writeOffset = end;
        return pointer + offset;
    }

    /** The bytes written since the last build, or null when there are none. */
    @Nullable
    public Result build() {
        int offset = nextResultOffset;
        int size = writeOffset - offset;
        if (size == 0) return null;
        nextResultOffset = writeOffset;
        openResults++;
        return new Result(offset, size, generation);
    }

    @Override
    public void close() {
        if (pointer != 0L) {
            MemoryUtil.nmemFree(pointer);
            pointer = 0L;
            generation = -1;
        }
    }

    private void release(int resultGeneration) {
        if (resultGeneration != generation) return;
        // Once every handed-out slice is closed the whole buffer is reused from the start.
        if (--openResults == 0) {
            writeOffset = 0;
            nextResultOffset = 0;
            generation++;
        }
    }

    public class Result implements AutoCloseable {
        private final int offset;
        private final int size;
        private final int resultGeneration;
        private boolean closed;

        Result(int offset, int size, int resultGeneration) {
            this.offset = offset;
            this.size = size;
            this.resultGeneration = resultGeneration;
        }

        public ByteBuffer byteBuffer() {
            if (resultGeneration != generation) throw new IllegalStateException("Buffer is no longer valid");
            return MemoryUtil.memByteBuffer(pointer + offset, size);
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            release(resultGeneration);
        }
    }
}
