// Stand-in for Minecraft's SectionPos: 16x16x16 section coordinates and their packed long form.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    public static SectionPos of(BlockPos pos) {
        return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }

    public static int blockToSectionCoord(int coord) {
        return coord >> 4;
    }

    public static int sectionToBlockCoord(int coord) {
        return coord << 4;
    }

    public static int sectionToBlockCoord(int coord, int offset) {
        return (coord << 4) + offset;
    }

    /** 22 bits of x, 22 bits of z, 20 bits of y. */
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }

    public static int x(long packed) {
        return (int) (packed << 0 >> 42);
    }

    public static int y(long packed) {
        return (int) (packed << 44 >> 44);
    }

    public static int z(long packed) {
        return (int) (packed << 22 >> 42);
    }

    public static long offset(long packed, Direction direction) {
        return asLong(x(packed) + direction.getStepX(), y(packed) + direction.getStepY(), z(packed) + direction.getStepZ());
    }

    public int x() {
        return getX();
    }

    public int y() {
        return getY();
    }

    public int z() {
        return getZ();
    }

    public long asLong() {
        return asLong(getX(), getY(), getZ());
    }
}
