// Stand-in for Minecraft's VertexConsumer: the vertex sink, with vanilla's default helpers written plainly.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
            float normalX, float normalY, float normalZ) {
        addVertex(x, y, z);
        setColor(color);
        setUv(u, v);
        setOverlay(overlay);
        setLight(light);
        setNormal(normalX, normalY, normalZ);
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    /** Takes a packed ARGB colour. */
    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    default VertexConsumer setLight(int packedLight) {
        return setUv2(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
    }

    default VertexConsumer setOverlay(int packedOverlay) {
        return setUv1(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f position = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(position.x(), position.y(), position.z());
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f normal = pose.transformNormal(x, y, z, new Vector3f());
        return setNormal(normal.x(), normal.y(), normal.z());
    }

    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha,
            int packedLight, int packedOverlay) {
        putBulkData(pose, quad, new float[] {1.0F, 1.0F, 1.0F, 1.0F}, red, green, blue, alpha,
                new int[] {packedLight, packedLight, packedLight, packedLight}, packedOverlay, false);
    }

    /**
     * Emits the quad's four vertices: positions through the pose, the face normal through the normal
     * matrix, colour = tint x brightness (x the baked colour when readExistingColor).
     */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightness, float red, float green,
            float blue, float alpha, int[] lightmap, int packedOverlay, boolean readExistingColor) {
        int[] vertices = quad.getVertices();
        int stride = vertices.length / 4;
        Vector3f normal = pose.transformNormal(quad.getDirection().getStepX(), quad.getDirection().getStepY(),
                quad.getDirection().getStepZ(), new Vector3f());
        // Always emits four vertices, each a quarter of the array apart, where Minecraft reads
        // eight ints per vertex and emits as many vertices as the array holds; the two agree on a
        // standard 32-int quad.
        for (int vertex = 0; vertex < 4; vertex++) {
            int base = vertex * stride;
            float x = Float.intBitsToFloat(vertices[base]);
            float y = Float.intBitsToFloat(vertices[base + 1]);
            float z = Float.intBitsToFloat(vertices[base + 2]);
            // The baked colour is ABGR: red in the low byte.
            int baked = vertices[base + 3];
            float r = brightness[vertex] * red;
            float g = brightness[vertex] * green;
            float b = brightness[vertex] * blue;
            float a = alpha;
            if (readExistingColor) {
                r *= (baked & 0xFF) / 255.0F;
                g *= (baked >> 8 & 0xFF) / 255.0F;
                b *= (baked >> 16 & 0xFF) / 255.0F;
                a *= (baked >>> 24) / 255.0F;
            }
            int color = (int) (a * 255.0F) << 24 | (int) (r * 255.0F) << 16 | (int) (g * 255.0F) << 8 | (int) (b * 255.0F);
            float u = Float.intBitsToFloat(vertices[base + 4]);
            float v = Float.intBitsToFloat(vertices[base + 5]);
            Vector4f position = pose.pose().transform(new Vector4f(x, y, z, 1.0F));
            addVertex(position.x(), position.y(), position.z(), color, u, v, packedOverlay, lightmap[vertex],
                    normal.x(), normal.y(), normal.z());
        }
    }
}
