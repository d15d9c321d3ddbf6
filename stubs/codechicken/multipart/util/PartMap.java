// Stand-in for CB Multipart's PartMap: the slots of a multipart cell, and the bits of its edge slots.
package codechicken.multipart.util;

/**
 * Slots 0 to 5 are the faces (by side), 6 the centre, 7 to 14 the corners and 15 to 26 the edges.
 * Corner and edge bits: 4 for positive X, 1 for positive Y, 2 for positive Z. An edge index e has
 * its axis in e >> 2 (0 along Y, 1 along Z, 2 along X) and in its low two bits the two other bits.
 */
public enum PartMap {
    BOTTOM, TOP, NORTH, SOUTH, WEST, EAST, CENTRE;

    public final int i = ordinal();
    public final int mask = 1 << ordinal();

    public static PartMap face(int side) {
        return values()[side];
    }

    public static int cornerSlot(int corner) {
        return 7 + corner;
    }

    public static int edgeSlot(int edge) {
        return 15 + edge;
    }

    /** The corner bits of edge e; the bit of the edge's own axis is clear. */
    public static int unpackEdgeBits(int e) {
        int low = e & 3;
        return switch (e >> 2) {
            case 0 -> low << 1;
            case 1 -> (low & 2) << 1 | low & 1;
            default -> low;
        };
    }

    /** The edge on e's axis (e >> 2) whose corner bits are bits; the axis bit of bits is ignored. */
    public static int packEdgeBits(int e, int bits) {
        int low = switch (e >> 2) {
            case 0 -> bits >> 1 & 3;
            case 1 -> (bits & 4) >> 1 | bits & 1;
            default -> bits & 3;
        };
        return e & 0xC | low;
    }
}
