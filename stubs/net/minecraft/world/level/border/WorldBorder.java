// Stand-in for Minecraft's WorldBorder: a square border around a centre, only what this mod calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    public static final double MAX_SIZE = 5.999997E7F;

    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ(), pos.getX() + 1, pos.getZ() + 1);
    }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    public boolean isWithinBounds(double minX, double minZ, double maxX, double maxZ) {
        return minX >= getMinX() && maxX <= getMaxX() && minZ >= getMinZ() && maxZ <= getMaxZ();
    }

    public boolean isWithinBounds(AABB box) {
        return isWithinBounds(box.minX, box.minZ, box.maxX, box.maxZ);
    }

    public double getMinX() {
        return Math.max(centerX - size / 2, -MAX_SIZE / 2);
    }

    public double getMinZ() {
        return Math.max(centerZ - size / 2, -MAX_SIZE / 2);
    }

    public double getMaxX() {
        return Math.min(centerX + size / 2, MAX_SIZE / 2);
    }

    public double getMaxZ() {
        return Math.min(centerZ + size / 2, MAX_SIZE / 2);
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public double getSize() {
        return size;
    }

    /**
     * Only stores the value; Minecraft's setSize also stops any size change in progress and tells
     * border listeners, as its setCenter does.
     */
    public void setSize(double size) {
        this.size = size;
    }
}
