// Stand-in for Minecraft's VoxelShape: a shape kept as a list of boxes, only what this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    protected VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /**
     * Gives the boxes as they were added, unmerged; Minecraft's toAabbs derives boxes from its
     * voxel grid, so counts and splits can differ.
     */
    public List<AABB> toAabbs() {
        return boxes;
    }

    public AABB bounds() {
        if (isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB bounds = boxes.get(0);
        for (AABB box : boxes) bounds = bounds.minmax(box);
        return bounds;
    }

    public double min(Direction.Axis axis) {
        return isEmpty() ? Double.POSITIVE_INFINITY : bounds().min(axis);
    }

    public double max(Direction.Axis axis) {
        return isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(axis);
    }

    public VoxelShape move(double x, double y, double z) {
        if (isEmpty()) return this;
        List<AABB> moved = new ArrayList<>(boxes.size());
        for (AABB box : boxes) moved.add(box.move(x, y, z));
        return new VoxelShape(moved);
    }

    public void forAllBoxes(Shapes.DoubleLineConsumer action) {
        for (AABB box : boxes) action.consume(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
