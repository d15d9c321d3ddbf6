// Stand-in for CodeChicken Lib's Rotation: only the side rotation helpers this mod calls.
package codechicken.lib.vec;

public class Rotation {
    /** Entry s * 4 + r is the side reached by turning side s's first perpendicular side r quarter turns about s. */
    private static final int[] SIDE_ROTATIONS = new int[24];

    static {
        // Side normals in the order D, U, N, S, W, E
        int[][] normals = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
        for (int s = 0; s < 6; s++) {
            // Starts from north for down and up, from down for the horizontal sides
            int side = s < 2 ? 2 : 0;
            for (int r = 0; r < 4; r++) {
                SIDE_ROTATIONS[s * 4 + r] = side;
                // A quarter turn about the normal n sends v to n x v
                int[] n = normals[s];
                int[] v = normals[side];
                int[] turned = {n[1] * v[2] - n[2] * v[1], n[2] * v[0] - n[0] * v[2], n[0] * v[1] - n[1] * v[0]};
                for (int i = 0; i < 6; i++) {
                    if (java.util.Arrays.equals(normals[i], turned)) side = i;
                }
            }
        }
    }

    /** The side that rotation r (0 to 3) points to on side s. */
    public static int rotateSide(int s, int r) {
        return SIDE_ROTATIONS[s << 2 | r & 3];
    }

    /** The rotation on side s1 that points to side s2, or -1 when s2 lies on s1's axis. */
    public static int rotationTo(int s1, int s2) {
        for (int r = 0; r < 4; r++) {
            if (rotateSide(s1, r) == s2) return r;
        }
        return -1;
    }
}
