// Stand-in for CodeChicken Lib's TransformingVertexConsumer: applies a pose to the vertices it passes on.
package codechicken.lib.render.buffer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class TransformingVertexConsumer implements VertexConsumer {
    private final VertexConsumer delegate;
    private final Matrix4f pose;
    private final Matrix3f normal;

    public TransformingVertexConsumer(VertexConsumer delegate, PoseStack stack) {
        this.delegate = delegate;
        // Copied, so later pushes on the stack do not move what is drawn here
        this.pose = new Matrix4f(stack.last().pose());
        this.normal = new Matrix3f(stack.last().normal());
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        var position = pose.transformPosition(new Vector3f(x, y, z));
        delegate.addVertex(position.x(), position.y(), position.z());
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        delegate.setColor(red, green, blue, alpha);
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
        delegate.setUv2(u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        var turned = normal.transform(new Vector3f(x, y, z)).normalize();
        delegate.setNormal(turned.x(), turned.y(), turned.z());
        return this;
    }
}
