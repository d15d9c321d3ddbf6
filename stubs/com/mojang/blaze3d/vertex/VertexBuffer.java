// Stand-in for Minecraft's VertexBuffer: a GPU buffer; no GL here, uploads take over their data and release it.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    public VertexBuffer(Usage usage) {
    }

    public void bind() {
    }

    public static void unbind() {
    }

    /** Takes over the mesh and closes it, as the GPU upload would. */
    public void upload(MeshData mesh) {
        mesh.close();
    }

    public void uploadIndexBuffer(ByteBufferBuilder.Result indices) {
        indices.close();
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, @Nullable ShaderInstance shader) {
    }

    @Override
    public void close() {
    }

    public enum Usage {
        STATIC,
        DYNAMIC
    }
}
