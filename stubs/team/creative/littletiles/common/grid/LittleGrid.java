// Stand-in for LittleTiles' LittleGrid: only what this mod calls.
package team.creative.littletiles.common.grid;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

import team.creative.littletiles.common.math.vec.LittleVec;

/** How many steps a block is split into along each axis: a power of two from 1 to 256. */
public final class LittleGrid {
    public static final int MIN = 1;
    public static final int MAX = 256;
    public static final int DEFAULT = 16;
    public static final String KEY = "grid";
    private static final Map<Integer, LittleGrid> GRIDS = new HashMap<>();

    public final int count;
    /** The block's centre in doubled grid steps, so that it stays whole for every grid. */
    public final LittleVec rotationCenter;

    private LittleGrid(int count) {
        this.count = count;
        this.rotationCenter = new LittleVec(count, count, count);
    }

    public static synchronized LittleGrid get(int count) {
        if (count < MIN || count > MAX || Integer.bitCount(count) != 1) {
            throw new IllegalArgumentException("Invalid LittleTiles grid " + count);
        }
        return GRIDS.computeIfAbsent(count, LittleGrid::new);
    }

    public static LittleGrid defaultGrid() {
        return get(DEFAULT);
    }

    /** The grid saved in a tag; the default grid when none is saved, and an exception when it is invalid. */
    public static LittleGrid getOrThrow(CompoundTag tag) {
        return tag.contains(KEY) ? get(tag.getInt(KEY)) : defaultGrid();
    }

    public void set(CompoundTag tag) {
        tag.putInt(KEY, count);
    }

    @Override
    public String toString() {
        return Integer.toString(count);
    }
}
