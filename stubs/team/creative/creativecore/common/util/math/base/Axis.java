// Stand-in for CreativeCore's Axis: only what this mod calls.
package team.creative.creativecore.common.util.math.base;

import team.creative.creativecore.common.util.math.matrix.Matrix3;

public enum Axis {
    X(new Matrix3(-1, 0, 0, 0, 1, 0, 0, 0, 1)),
    Y(new Matrix3(1, 0, 0, 0, -1, 0, 0, 0, 1)),
    Z(new Matrix3(1, 0, 0, 0, 1, 0, 0, 0, -1));

    private final Matrix3 mirror;

    Axis(Matrix3 mirror) {
        this.mirror = mirror;
    }

    /** The mirror across this axis (this axis' coordinate negated). */
    public Matrix3 getMatrix() {
        return mirror;
    }

    public static Axis get(Facing facing) {
        return facing.offsetX != 0 ? X : facing.offsetY != 0 ? Y : Z;
    }
}
