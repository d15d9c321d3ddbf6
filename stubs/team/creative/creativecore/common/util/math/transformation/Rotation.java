// Stand-in for CreativeCore's Rotation: only what this mod calls.
package team.creative.creativecore.common.util.math.transformation;

import team.creative.creativecore.common.util.math.base.Facing;
import team.creative.creativecore.common.util.math.matrix.Matrix3;

/**
 * Quarter turns; clockwise as seen looking from the positive end of the axis (Y clockwise turns
 * north to east).
 */
public enum Rotation {
    X_CLOCKWISE(new Matrix3(1, 0, 0, 0, 0, 1, 0, -1, 0)),
    X_COUNTER_CLOCKWISE(new Matrix3(1, 0, 0, 0, 0, -1, 0, 1, 0)),
    Y_CLOCKWISE(new Matrix3(0, 0, -1, 0, 1, 0, 1, 0, 0)),
    Y_COUNTER_CLOCKWISE(new Matrix3(0, 0, 1, 0, 1, 0, -1, 0, 0)),
    Z_CLOCKWISE(new Matrix3(0, 1, 0, -1, 0, 0, 0, 0, 1)),
    Z_COUNTER_CLOCKWISE(new Matrix3(0, -1, 0, 1, 0, 0, 0, 0, 1));

    private final Matrix3 matrix;

    Rotation(Matrix3 matrix) {
        this.matrix = matrix;
    }

    public Matrix3 getMatrix() {
        return matrix;
    }

    public Facing rotate(Facing facing) {
        return facing.transform(matrix);
    }
}
