// Stand-in for CreativeCore's integer 3x3 matrix: only what the LittleTiles stand-ins need.
package team.creative.creativecore.common.util.math.matrix;

/** A rotation or mirror matrix made of 0, 1 and -1. */
public final class Matrix3 {
    private final int[][] m;

    public Matrix3(int m00, int m01, int m02, int m10, int m11, int m12, int m20, int m21, int m22) {
        this.m = new int[][]{{m00, m01, m02}, {m10, m11, m12}, {m20, m21, m22}};
    }

    public int[] transform(int x, int y, int z) {
        return new int[]{
                m[0][0] * x + m[0][1] * y + m[0][2] * z,
                m[1][0] * x + m[1][1] * y + m[1][2] * z,
                m[2][0] * x + m[2][1] * y + m[2][2] * z
        };
    }
}
