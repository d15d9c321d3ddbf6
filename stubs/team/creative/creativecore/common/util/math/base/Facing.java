// Stand-in for CreativeCore's Facing: only what this mod calls.
package team.creative.creativecore.common.util.math.base;

import net.minecraft.core.Direction;

import team.creative.creativecore.common.util.math.matrix.Matrix3;

/** The six faces, in Minecraft's Direction order. */
public enum Facing {
    DOWN(0, -1, 0),
    UP(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    public final int offsetX;
    public final int offsetY;
    public final int offsetZ;

    Facing(int offsetX, int offsetY, int offsetZ) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
    }

    public static Facing get(Direction direction) {
        return valueOf(direction.name());
    }

    /** The facing whose normal is the given unit vector. */
    public static Facing get(int x, int y, int z) {
        for (var facing : values()) {
            if (facing.offsetX == x && facing.offsetY == y && facing.offsetZ == z) return facing;
        }
        throw new IllegalArgumentException("Not a unit axis vector: " + x + ", " + y + ", " + z);
    }

    public Facing transform(Matrix3 matrix) {
        var normal = matrix.transform(offsetX, offsetY, offsetZ);
        return get(normal[0], normal[1], normal[2]);
    }
}
