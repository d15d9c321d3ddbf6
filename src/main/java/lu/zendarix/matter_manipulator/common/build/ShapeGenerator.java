/*
 * Generates block positions for cuboid, line, ellipsoid and cylinder shapes from drag points, and
 * tags each position with a slot that says how close it lies to the shape's boundary. The public
 * generate picks a private generator by shape type. Each generator pushes positions through a
 * LimitedSink, which refuses them once a position budget is spent and remembers that it refused.
 * The public region and list-returning line methods give bare positions, with no slot and no
 * budget.
 */
package lu.zendarix.matter_manipulator.common.build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;

import lu.zendarix.matter_manipulator.common.manipulator.BlockSlot;
import lu.zendarix.matter_manipulator.common.manipulator.ShapeType;

import net.minecraft.core.BlockPos;

/**
 * Pure geometry for the building shapes. It emits positions with their slot only and knows nothing of
 * ordering, collision handling, or costs.
 */
public final class ShapeGenerator {
    private ShapeGenerator() {}

    /**
     * Runs the budgeted overload with Integer.MAX_VALUE as the limit and drops its result.
     */
    public static void generate(ShapeType shape, BlockPos firstDrag, BlockPos secondDrag, BlockPos thirdDrag,
        BiConsumer<BlockPos, BlockSlot> output) {
        generate(shape, firstDrag, secondDrag, thirdDrag, Integer.MAX_VALUE, output);
    }

    /**
     * Returns false only if the sink refused a position. Negative budgets are clamped to zero, so
     * a zero budget on a shape that yields cells returns false. Shapes without a case emit nothing
     * and return true. When a cylinder has no third drag, its height is taken from the radius
     * point.
     */
    public static boolean generate(ShapeType shape, BlockPos firstDrag, BlockPos secondDrag, BlockPos thirdDrag,
        int remainingPositions, BiConsumer<BlockPos, BlockSlot> output) {
        LimitedSink sink = new LimitedSink(Math.max(0, remainingPositions), output);
        switch (shape) {
            case CUBOID -> cuboid(firstDrag, secondDrag, sink);
            case LINE -> line(firstDrag, secondDrag, sink);
            case ELLIPSOID -> ellipsoid(firstDrag, secondDrag, sink);
            case CYLINDER -> cylinder(firstDrag, secondDrag, thirdDrag == null ? secondDrag : thirdDrag, sink);
            default -> {
            }
        }
        return !sink.truncated();
    }

    public static Iterable<BlockPos> region(BlockPos from, BlockPos to) {
        // Each call to iterator() builds a fresh walk, so the returned Iterable can be traversed
        // more than once.
        return () -> new Iterator<>() {
            private final Iterator<BlockPos> positions = BlockPos.betweenClosed(from, to).iterator();

            @Override
            public boolean hasNext() {
                return positions.hasNext();
            }

            @Override
            public BlockPos next() {
                // betweenClosed may reuse one mutable position for every step, so each result is
                // converted with immutable() before it is handed out.
                return positions.next().immutable();
            }
        };
    }

    /**
     * Steps along the axis with the largest change, so neighbouring points differ by at most one
     * on each axis. For example, (0,0,0) to (4,2,0) gives steps=4 and y values round(0, 0.5, 1,
     * 1.5, 2) = 0, 1, 1, 2, 2, which makes five positions.
     */
    public static List<BlockPos> line(BlockPos start, BlockPos end) {
        ArrayList<BlockPos> positions = new ArrayList<>();
        int dx = end.getX() - start.getX();
        int dy = end.getY() - start.getY();
        int dz = end.getZ() - start.getZ();
        int steps = Math.max(Math.max(Math.abs(dx), Math.abs(dy)), Math.abs(dz));
        // A zero-length line yields its start once and avoids dividing by zero steps.
        if (steps == 0) {
            positions.add(start);
            return positions;
        }
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            positions.add(new BlockPos(
                start.getX() + (int) Math.round(dx * t),
                start.getY() + (int) Math.round(dy * t),
                start.getZ() + (int) Math.round(dz * t)));
        }
        return positions;
    }

    /**
     * Walks the same way as the public line, but tags every point VOLUME and stops at the first
     * refused position.
     */
    private static void line(BlockPos start, BlockPos end, LimitedSink output) {
        int dx = end.getX() - start.getX();
        int dy = end.getY() - start.getY();
        int dz = end.getZ() - start.getZ();
        int steps = Math.max(Math.max(Math.abs(dx), Math.abs(dy)), Math.abs(dz));
        if (steps == 0) {
            output.emit(start, BlockSlot.VOLUME);
            return;
        }
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            BlockPos position = new BlockPos(
                start.getX() + (int) Math.round(dx * t),
                start.getY() + (int) Math.round(dy * t),
                start.getZ() + (int) Math.round(dz * t));
            if (!output.emit(position, BlockSlot.VOLUME)) return;
        }
    }

    /**
     * Loops with y outermost, then z, then x, so a budget that cuts the shape short keeps the
     * lowest layers filled first.
     */
    private static void cuboid(BlockPos corner, BlockPos oppositeCorner, LimitedSink output) {
        int minX = Math.min(corner.getX(), oppositeCorner.getX());
        int minY = Math.min(corner.getY(), oppositeCorner.getY());
        int minZ = Math.min(corner.getZ(), oppositeCorner.getZ());
        int maxX = Math.max(corner.getX(), oppositeCorner.getX());
        int maxY = Math.max(corner.getY(), oppositeCorner.getY());
        int maxZ = Math.max(corner.getZ(), oppositeCorner.getZ());
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    // Counts the axes on which the cell sits at the box's extent: 3 is a corner, 2
                    // an edge, 1 a face, 0 the interior. In a one-thick box every cell counts that
                    // axis, so the middle of a 3x1x3 slab is FACE.
                    int boundaryCount = (x == minX || x == maxX ? 1 : 0)
                        + (y == minY || y == maxY ? 1 : 0)
                        + (z == minZ || z == maxZ ? 1 : 0);
                    BlockSlot slot = switch (boundaryCount) {
                        case 0 -> BlockSlot.VOLUME;
                        case 1 -> BlockSlot.FACE;
                        case 2 -> BlockSlot.EDGE;
                        default -> BlockSlot.CORNER;
                    };
                    if (!output.emit(new BlockPos(x, y, z), slot)) return;
                }
            }
        }
    }

    private static void ellipsoid(BlockPos corner, BlockPos oppositeCorner, LimitedSink output) {
        int minX = Math.min(corner.getX(), oppositeCorner.getX());
        int minY = Math.min(corner.getY(), oppositeCorner.getY());
        int minZ = Math.min(corner.getZ(), oppositeCorner.getZ());
        int maxX = Math.max(corner.getX(), oppositeCorner.getX());
        int maxY = Math.max(corner.getY(), oppositeCorner.getY());
        int maxZ = Math.max(corner.getZ(), oppositeCorner.getZ());
        // Cells are tested at their middle, x + 0.5, so the centre is the middle of the box's
        // outer faces: min + (max - min + 1) / 2.
        double centerX = (minX + maxX + 1) / 2.0;
        double centerY = (minY + maxY + 1) / 2.0;
        double centerZ = (minZ + maxZ + 1) / 2.0;
        // The radius is half the span of cells. For min 0 and max 3, the centre is 2.0 and the
        // radius is 2.0, so cell 0, tested at 0.5, lies -0.75 radii along that axis.
        double radiusX = Math.max(0.5, (maxX - minX + 1) / 2.0);
        double radiusY = Math.max(0.5, (maxY - minY + 1) / 2.0);
        double radiusZ = Math.max(0.5, (maxZ - minZ + 1) / 2.0);
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    // Gives the squared distance in radius units. A value of at most 1 means the
                    // cell's middle lies inside the ellipsoid.
                    double normalized = square((x + 0.5 - centerX) / radiusX)
                        + square((y + 0.5 - centerY) / radiusY)
                        + square((z + 0.5 - centerZ) / radiusZ);
                    if (normalized <= 1.0) {
                        // Cells past 0.72 of the squared distance, which is about 0.85 of the
                        // radius, form the FACE shell.
                        BlockSlot slot = normalized > 0.72 ? BlockSlot.FACE : BlockSlot.VOLUME;
                        if (!output.emit(new BlockPos(x, y, z), slot)) return;
                    }
                }
            }
        }
    }

    /**
     * The first drag is the axis centre. The radius is the horizontal distance to radiusPosition,
     * with its y ignored, and the layers run inclusively between the centre's y and
     * heightPosition's y.
     */
    private static void cylinder(BlockPos center, BlockPos radiusPosition, BlockPos heightPosition,
        LimitedSink output) {
        double radius = Math.max(0.5, Math.sqrt(
            square(radiusPosition.getX() - center.getX())
                + square(radiusPosition.getZ() - center.getZ())));
        int minY = Math.min(center.getY(), heightPosition.getY());
        int maxY = Math.max(center.getY(), heightPosition.getY());
        // Rounding the radius up bounds the square scan. A radius point offset (3, 4) gives a
        // radius of 5 and an 11x11 scan on each layer.
        int r = (int) Math.ceil(radius);
        for (int y = minY; y <= maxY; y++) {
            for (int z = center.getZ() - r; z <= center.getZ() + r; z++) {
                for (int x = center.getX() - r; x <= center.getX() + r; x++) {
                    // Measures integer offsets from the centre block, unlike the ellipsoid, which
                    // tests cell middles.
                    double normalized = Math.sqrt(square(x - center.getX()) + square(z - center.getZ())) / radius;
                    if (normalized <= 1.0) {
                        // The top and bottom layers are always FACE. Other layers are FACE only in
                        // the ring beyond 0.75 of the radius.
                        boolean cap = y == minY || y == maxY;
                        BlockSlot slot = cap || normalized > 0.75 ? BlockSlot.FACE : BlockSlot.VOLUME;
                        if (!output.emit(new BlockPos(x, y, z), slot)) return;
                    }
                }
            }
        }
    }

    private static double square(double value) {
        return value * value;
    }

    /**
     * Counts emitted positions against a fixed limit and records whether a position was turned
     * away.
     */
    private static final class LimitedSink {
        private final int limit;
        private final BiConsumer<BlockPos, BlockSlot> output;
        private int emitted;
        private boolean truncated;

        private LimitedSink(int limit, BiConsumer<BlockPos, BlockSlot> output) {
            this.limit = limit;
            this.output = output;
        }

        /**
         * Filling the limit exactly leaves truncated false. It becomes true only when another
         * position is offered afterwards, and callers then stop on that false return.
         */
        private boolean emit(BlockPos pos, BlockSlot slot) {
            if (emitted >= limit) {
                truncated = true;
                return false;
            }
            output.accept(pos, slot);
            emitted++;
            return true;
        }

        private boolean truncated() {
            return truncated;
        }
    }
}
