// Stand-in for Minecraft's LevelRenderer: the static box helpers emit their vertices; the world is never drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    /** Corner indices (bit 0 x, bit 1 y, bit 2 z) of a box drawn as one triangle strip. */
    private static final int[] BOX_STRIP = {3, 7, 1, 5, 4, 7, 6, 3, 2, 1, 0, 4, 2, 6};
    /** The twelve edges of a box as pairs of corner indices. */
    private static final int[] BOX_EDGES = {0, 1, 2, 3, 4, 5, 6, 7, 0, 2, 1, 3, 4, 6, 5, 7, 0, 4, 1, 5, 2, 6, 3, 7};

    public static void renderLineBox(PoseStack pose, VertexConsumer consumer, AABB box, float red, float green,
            float blue, float alpha) {
        renderLineBox(pose, consumer, box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ,
                red, green, blue, alpha);
    }

    public static void renderLineBox(PoseStack pose, VertexConsumer consumer, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ, float red, float green, float blue, float alpha) {
        PoseStack.Pose last = pose.last();
        for (int edge = 0; edge < BOX_EDGES.length; edge += 2) {
            int from = BOX_EDGES[edge];
            int to = BOX_EDGES[edge + 1];
            // The normal of a line vertex is the line's direction.
            float nx = (to & 1) - (from & 1);
            float ny = (to >> 1 & 1) - (from >> 1 & 1);
            float nz = (to >> 2 & 1) - (from >> 2 & 1);
            for (int corner : new int[] {from, to}) {
                consumer.addVertex(last, (float) ((corner & 1) == 0 ? minX : maxX),
                                (float) ((corner & 2) == 0 ? minY : maxY), (float) ((corner & 4) == 0 ? minZ : maxZ))
                        .setColor(red, green, blue, alpha)
                        .setNormal(last, nx, ny, nz);
            }
        }
    }

    /**
     * A filled box as a triangle strip, with its first and last vertex repeated so boxes can be chained
     * in one strip through degenerate triangles.
     */
    public static void addChainedFilledBoxVertices(PoseStack pose, VertexConsumer consumer, double minX, double minY,
            double minZ, double maxX, double maxY, double maxZ, float red, float green, float blue, float alpha) {
        PoseStack.Pose last = pose.last();
        for (int i = -1; i <= BOX_STRIP.length; i++) {
            int corner = BOX_STRIP[Math.max(0, Math.min(BOX_STRIP.length - 1, i))];
            consumer.addVertex(last, (float) ((corner & 1) == 0 ? minX : maxX),
                            (float) ((corner & 2) == 0 ? minY : maxY), (float) ((corner & 4) == 0 ? minZ : maxZ))
                    .setColor(red, green, blue, alpha);
        }
    }
}
