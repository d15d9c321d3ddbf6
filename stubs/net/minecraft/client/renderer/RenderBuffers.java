// Stand-in for Minecraft's RenderBuffers: only the main buffer source.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource =
            MultiBufferSource.immediateWithBuffers(new LinkedHashMap<>(), new ByteBufferBuilder(786432));

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
