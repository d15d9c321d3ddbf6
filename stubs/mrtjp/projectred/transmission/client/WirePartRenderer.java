// Stand-in for ProjectRed's wire renderer: a box for the wire and one for each arm its connection mask shows.
package mrtjp.projectred.transmission.client;

import codechicken.lib.render.CCRenderState;
import codechicken.lib.vec.Rotation;
import codechicken.multipart.api.part.render.PartRenderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import mrtjp.projectred.transmission.part.BaseCenterWirePart;
import mrtjp.projectred.transmission.part.BaseFaceWirePart;
import mrtjp.projectred.transmission.part.BaseWirePart;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public class WirePartRenderer implements PartRenderer<BaseWirePart> {
    public static final WirePartRenderer INSTANCE = new WirePartRenderer();

    private static final float FACE_WIDTH = 2 / 16F;
    private static final float FACE_HEIGHT = 1 / 16F;
    private static final float CENTRE_WIDTH = 6 / 16F;

    @Override
    public boolean renderStatic(BaseWirePart part, @Nullable RenderType layer, CCRenderState ccrs) {
        if (layer != null && layer != RenderType.solid()) return false;
        var out = ccrs.getConsumer();
        if (part instanceof BaseFaceWirePart face) {
            var side = Direction.from3DDataValue(face.getSide());
            box(out, side, FACE_WIDTH, null);
            for (int r = 0; r < 4; r++) {
                if (face.maskConnects(r)) box(out, side, FACE_WIDTH, Direction.from3DDataValue(Rotation.rotateSide(face.getSide(), r)));
            }
        } else if (part instanceof BaseCenterWirePart centre) {
            box(out, null, CENTRE_WIDTH, null);
            for (var side : Direction.values()) {
                if (centre.maskConnects(side.get3DDataValue())) box(out, null, CENTRE_WIDTH, side);
            }
        }
        return true;
    }

    /** A box of the width about the centre, flat against the side when given, reaching the edge towards arm when given. */
    private static void box(VertexConsumer out, @Nullable Direction side, float width, @Nullable Direction arm) {
        float[] min = {0.5F - width / 2, 0.5F - width / 2, 0.5F - width / 2};
        float[] max = {0.5F + width / 2, 0.5F + width / 2, 0.5F + width / 2};
        if (side != null) {
            int axis = side.getAxis().ordinal();
            boolean positive = side.getAxisDirection() == Direction.AxisDirection.POSITIVE;
            min[axis] = positive ? 1 - FACE_HEIGHT : 0;
            max[axis] = positive ? 1 : FACE_HEIGHT;
        }
        if (arm != null) {
            int axis = arm.getAxis().ordinal();
            if (arm.getAxisDirection() == Direction.AxisDirection.POSITIVE) {
                min[axis] = max[axis];
                max[axis] = 1;
            } else {
                max[axis] = min[axis];
                min[axis] = 0;
            }
        }
        for (var face : Direction.values()) quad(out, face, min, max);
    }

    /** The face of the box, counter-clockwise seen from outside. */
    private static void quad(VertexConsumer out, Direction face, float[] min, float[] max) {
        int axis = face.getAxis().ordinal();
        int u = (axis + 1) % 3;
        int v = (axis + 2) % 3;
        boolean positive = face.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        float at = positive ? max[axis] : min[axis];
        float[][] corners = positive
            ? new float[][] {{min[u], min[v]}, {max[u], min[v]}, {max[u], max[v]}, {min[u], max[v]}}
            : new float[][] {{min[u], min[v]}, {min[u], max[v]}, {max[u], max[v]}, {max[u], min[v]}};
        for (var corner : corners) {
            float[] position = new float[3];
            position[axis] = at;
            position[u] = corner[0];
            position[v] = corner[1];
            // Each vertex is plain white at full lightmap brightness, with UVs taken from the box
            // coordinates and no texture or signal colour; ProjectRed's own renderer draws
            // textured wire models.
            out.addVertex(position[0], position[1], position[2])
                .setColor(255, 255, 255, 255)
                .setUv(corner[0], corner[1])
                .setUv2(240, 240)
                .setNormal(face.getStepX(), face.getStepY(), face.getStepZ());
        }
    }
}
