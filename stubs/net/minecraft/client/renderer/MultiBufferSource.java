// Stand-in for Minecraft's MultiBufferSource: hands out a vertex consumer per render type; BufferSource really builds the meshes.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import java.util.SequencedMap;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.jetbrains.annotations.Nullable;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediateWithBuffers(SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers,
            ByteBufferBuilder sharedBuffer) {
        return new BufferSource(sharedBuffer, fixedBuffers);
    }

    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new HashMap<>();
        @Nullable
        protected RenderType lastSharedType;

        protected BufferSource(ByteBufferBuilder sharedBuffer, SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            BufferBuilder started = startedBuilders.get(type);
            // Reused as is here; Minecraft first draws it and starts afresh for types that cannot
            // consolidate consecutive geometry.
            if (started != null) return started;
            ByteBufferBuilder bytes = fixedBuffers.get(type);
            if (bytes == null) {
                // The shared buffer holds one type at a time; switching types draws the previous one.
                if (lastSharedType != null) endBatch(lastSharedType);
                bytes = sharedBuffer;
                lastSharedType = type;
            }
            BufferBuilder builder = new BufferBuilder(bytes, type.mode(), type.format());
            startedBuilders.put(type, builder);
            return builder;
        }

        public void endLastBatch() {
            if (lastSharedType != null) endBatch(lastSharedType);
        }

        public void endBatch() {
            endLastBatch();
            for (RenderType type : fixedBuffers.keySet()) endBatch(type);
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = startedBuilders.remove(type);
            if (type == lastSharedType) lastSharedType = null;
            if (builder == null) return;
            MeshData mesh = builder.build();
            // Minecraft sorts the quads of sort-on-upload types before drawing; this stub never
            // sorts.
            if (mesh != null) type.draw(mesh);
        }
    }
}
