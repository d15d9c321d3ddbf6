// Stand-in for LittleTiles' LittleVec: only what the LittleTiles stand-ins need.
package team.creative.littletiles.common.math.vec;

import team.creative.creativecore.common.util.math.matrix.Matrix3;

/** A point on a block's grid, in grid steps. */
public class LittleVec {
    public int x;
    public int y;
    public int z;

    public LittleVec(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Turns this point about a centre given in doubled grid steps. */
    public void transform(Matrix3 matrix, LittleVec doubledCenter) {
        var turned = matrix.transform(2 * x - doubledCenter.x, 2 * y - doubledCenter.y, 2 * z - doubledCenter.z);
        x = (turned[0] + doubledCenter.x) / 2;
        y = (turned[1] + doubledCenter.y) / 2;
        z = (turned[2] + doubledCenter.z) / 2;
    }

    public int[] getArray() {
        return new int[]{x, y, z};
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LittleVec vec && vec.x == x && vec.y == y && vec.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + y + ", " + z + "]";
    }
}
