/*
 * Pure integer helpers that remap framed shape data under a DirectionTransform: packed 5-bit
 * vertex offsets of one face, packed 4-bit face offsets, and 6-bit face masks, plus tests for
 * checkerboard parity and split line flips. The vertex helpers use the CORNERS table to identify
 * each vertex of a face by its two bounding directions. A vertex is then found on the transformed
 * face by matching that pair.
 */
package lu.zendarix.matter_manipulator.common.integration.framedblocks;

import static net.minecraft.core.Direction.DOWN;
import static net.minecraft.core.Direction.EAST;
import static net.minecraft.core.Direction.NORTH;
import static net.minecraft.core.Direction.SOUTH;
import static net.minecraft.core.Direction.UP;
import static net.minecraft.core.Direction.WEST;

import lu.zendarix.matter_manipulator.api.DirectionTransform;

import net.minecraft.core.Direction;
import net.minecraft.core.Direction.AxisDirection;
import net.minecraft.world.level.block.Rotation;

final class FramedShapeTransforms {
    /** Per face (by ordinal), the four vertices as pairs of the directions that bound them. */
    private static final Direction[][] CORNERS = {
            {WEST, SOUTH, WEST, NORTH, EAST, NORTH, EAST, SOUTH},
            {WEST, NORTH, WEST, SOUTH, EAST, SOUTH, EAST, NORTH},
            {EAST, UP, EAST, DOWN, WEST, DOWN, WEST, UP},
            {WEST, UP, WEST, DOWN, EAST, DOWN, EAST, UP},
            {NORTH, UP, NORTH, DOWN, SOUTH, DOWN, SOUTH, UP},
            {SOUTH, UP, SOUTH, DOWN, NORTH, DOWN, NORTH, UP}
    };

    private FramedShapeTransforms() {
    }

    static boolean flipsParity(DirectionTransform transform) {
        int negated = 0;
        // Counts how many positive axes map to a negative direction. For example, a 180 degree
        // turn about UP sends EAST to WEST and SOUTH to NORTH, which counts two and gives false.
        for (Direction axis : new Direction[]{EAST, UP, SOUTH}) {
            if (transform.transform(axis).getAxisDirection() == AxisDirection.NEGATIVE) {
                negated++;
            }
        }
        return negated % 2 == 1;
    }

    static int permuteVertexOffsets(int packed, Direction face, DirectionTransform transform) {
        int result = 0;
        for (int vertex = 0; vertex < 4; vertex++) {
            // Vertex v occupies bits 5v to 5v+4, for example bits 10 to 14 for vertex 2. Bits
            // above 19 are not carried over.
            int offset = (packed >> (vertex * 5)) & 0x1F;
            result |= offset << (transformedVertex(face, vertex, transform) * 5);
        }
        return result;
    }

    static boolean splitLineFlips(Direction face, DirectionTransform transform) {
        // True when vertex 0 lands on vertex 1 or 3 of the transformed face.
        return transformedVertex(face, 0, transform) % 2 == 1;
    }

    static int permuteFaceOffsets(int packed, Rotation rotation, DirectionTransform transform) {
        int result = 0;
        for (Direction side : Direction.values()) {
            // Face offsets are read at the nibble of the side's rotated ordinal (bits 4k to 4k+3)
            // and written at the nibble of its transformed, rotated ordinal. For example, with
            // Rotation.NONE and a vertical flip, DOWN's bits 0 to 3 move to UP's bits 4 to 7.
            int offset = (packed >> (rotation.rotate(side).ordinal() * 4)) & 0xF;
            result |= offset << (rotation.rotate(transform.transform(side)).ordinal() * 4);
        }
        return result;
    }

    static int permuteFaceMask(int mask, DirectionTransform transform) {
        int result = 0;
        for (Direction side : Direction.values()) {
            // Only set bits are moved, so the result keeps the same number of faces.
            if ((mask & (1 << side.ordinal())) != 0) {
                result |= 1 << transform.transform(side).ordinal();
            }
        }
        return result;
    }

    private static int transformedVertex(Direction face, int vertex, DirectionTransform transform) {
        Direction[] corners = CORNERS[face.ordinal()];
        // Both bounding directions are transformed and then searched for on the transformed face's
        // entry in either order. A pair that is not found throws IllegalStateException.
        Direction first = transform.transform(corners[vertex * 2]);
        Direction second = transform.transform(corners[vertex * 2 + 1]);
        Direction[] turned = CORNERS[transform.transform(face).ordinal()];
        for (int candidate = 0; candidate < 4; candidate++) {
            Direction a = turned[candidate * 2];
            Direction b = turned[candidate * 2 + 1];
            if ((a == first && b == second) || (a == second && b == first)) {
                return candidate;
            }
        }
        throw new IllegalStateException("No vertex of " + transform.transform(face) + " at " + first + "/" + second);
    }
}
