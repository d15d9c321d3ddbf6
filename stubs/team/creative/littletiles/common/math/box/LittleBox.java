// Stand-in for LittleTiles' LittleBox: only what this mod calls.
package team.creative.littletiles.common.math.box;

import team.creative.creativecore.common.util.math.matrix.Matrix3;
import team.creative.littletiles.common.math.vec.LittleVec;

/** An axis-aligned box on a block's grid. */
public class LittleBox {
    public int minX;
    public int minY;
    public int minZ;
    public int maxX;
    public int maxY;
    public int maxZ;

    public LittleBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = Math.min(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxY = Math.max(minY, maxY);
        this.maxZ = Math.max(minZ, maxZ);
    }

    /** Reads {minX, minY, minZ, maxX, maxY, maxZ}. */
    public static LittleBox create(int[] array) {
        // Any array that is not exactly six ints throws here, while LittleTiles reads a longer box
        // array as a transformable box.
        if (array.length != 6) throw new IllegalArgumentException("A box needs 6 ints, got " + array.length);
        return new LittleBox(array[0], array[1], array[2], array[3], array[4], array[5]);
    }

    public int[] getArray() {
        return new int[]{minX, minY, minZ, maxX, maxY, maxZ};
    }

    /** Turns the box about a centre given in doubled grid steps. */
    public void transform(Matrix3 matrix, LittleVec doubledCenter) {
        var min = new LittleVec(minX, minY, minZ);
        var max = new LittleVec(maxX, maxY, maxZ);
        min.transform(matrix, doubledCenter);
        max.transform(matrix, doubledCenter);
        minX = Math.min(min.x, max.x);
        minY = Math.min(min.y, max.y);
        minZ = Math.min(min.z, max.z);
        maxX = Math.max(min.x, max.x);
        maxY = Math.max(min.y, max.y);
        maxZ = Math.max(min.z, max.z);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LittleBox box && java.util.Arrays.equals(box.getArray(), getArray());
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(getArray());
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(getArray());
    }
}
