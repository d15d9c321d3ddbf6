/*
 * Expands a chain of axis-aligned waypoints into the ordered block positions a cable occupies,
 * plus a bit mask per position recording which neighbours it joins. expand walks each segment one
 * block at a time: segmentDirection gives the step direction, manhattanDistance the step count,
 * and mergeConnection ORs direction bits into a shared mask map. snapToAxis turns a free target
 * into a valid next waypoint, and directions decodes a mask back into directions.
 */
package lu.zendarix.matter_manipulator.common.build;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Pure multi-waypoint cable route expansion. */
public final class CableRoute {
    private CableRoute() {}

    /** Snaps the target onto the dominant axis from {@code from}; ties prefer X, then Z. */
    public static BlockPos snapToAxis(BlockPos from, BlockPos target) {
        int dx = target.getX() - from.getX();
        int dy = target.getY() - from.getY();
        int dz = target.getZ() - from.getZ();
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        int absDz = Math.abs(dz);

        if (absDx == 0 && absDy == 0 && absDz == 0) {
            return from.immutable();
        }
        // When absolute deltas tie, X wins: from (0,0,0) to (3,1,3) snaps to (3,0,0).
        if (absDx >= absDy && absDx >= absDz) {
            return new BlockPos(target.getX(), from.getY(), from.getZ());
        }
        // Z beats Y on a tie: target (0,2,2) from the origin snaps to (0,0,2).
        if (absDz >= absDy) {
            return new BlockPos(from.getX(), from.getY(), target.getZ());
        }
        return new BlockPos(from.getX(), target.getY(), from.getZ());
    }

    /**
     * On failure the positions and masks gathered so far are still returned. An empty list
     * completes with nothing, and a non-positive limit fails at once.
     */
    public static Result expand(List<BlockPos> waypoints, int maxPositions) {
        if (waypoints.isEmpty() || maxPositions <= 0) {
            return new Result(List.of(), Map.of(), waypoints.isEmpty() ? Failure.NONE : Failure.POSITION_LIMIT);
        }

        LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
        LinkedHashMap<BlockPos, Integer> connectionMasks = new LinkedHashMap<>();
        BlockPos first = waypoints.get(0).immutable();
        positions.add(first);
        // Gives the first waypoint a zero mask, so a one-waypoint route still has a mask entry.
        connectionMasks.put(first, 0);

        for (int waypointIndex = 1; waypointIndex < waypoints.size(); waypointIndex++) {
            BlockPos from = waypoints.get(waypointIndex - 1);
            BlockPos to = waypoints.get(waypointIndex);
            Direction direction = segmentDirection(from, to);
            // A segment changing more than one axis stops expansion here.
            if (direction == null) {
                return result(positions, connectionMasks, Failure.MALFORMED_SEGMENT);
            }

            BlockPos current = from.immutable();
            // For a single-axis segment this is its length. Repeated waypoints give zero steps and
            // add nothing.
            int steps = manhattanDistance(from, to);
            for (int step = 0; step < steps; step++) {
                BlockPos next = current.relative(direction);
                // Both ends receive a bit, so masks stay symmetric: stepping EAST from (0,0,0)
                // marks EAST on it and WEST on (1,0,0).
                mergeConnection(connectionMasks, current, direction);
                mergeConnection(connectionMasks, next, direction.getOpposite());
                // The set keeps first-visit order and ignores revisits, so a self-crossing route
                // does not grow the count, while its masks still merge.
                positions.add(next.immutable());
                // Checked after adding, so a limit failure returns one position beyond
                // maxPositions.
                if (positions.size() > maxPositions) {
                    return result(positions, connectionMasks, Failure.POSITION_LIMIT);
                }
                current = next;
            }
        }

        return result(positions, connectionMasks, Failure.NONE);
    }

    /** Decodes a connection bit mask into its directions. */
    public static Set<Direction> directions(int mask) {
        EnumSet<Direction> directions = EnumSet.noneOf(Direction.class);
        for (Direction direction : Direction.values()) {
            // Bit index is the direction's ordinal, matching mergeConnection.
            if ((mask & (1 << direction.ordinal())) != 0) {
                directions.add(direction);
            }
        }
        return Collections.unmodifiableSet(directions);
    }

    private static Result result(Set<BlockPos> positions, Map<BlockPos, Integer> connectionMasks, Failure failure) {
        return new Result(List.copyOf(positions), Map.copyOf(connectionMasks), failure);
    }

    private static Direction segmentDirection(BlockPos from, BlockPos to) {
        int dx = to.getX() - from.getX();
        int dy = to.getY() - from.getY();
        int dz = to.getZ() - from.getZ();
        int axisCount = (dx == 0 ? 0 : 1) + (dy == 0 ? 0 : 1) + (dz == 0 ? 0 : 1);
        if (axisCount == 0) {
            // A zero-length segment is not malformed; expand then takes no steps.
            return Direction.UP;
        }
        if (axisCount != 1) {
            return null;
        }
        if (dx != 0) {
            return dx > 0 ? Direction.EAST : Direction.WEST;
        }
        if (dy != 0) {
            return dy > 0 ? Direction.UP : Direction.DOWN;
        }
        return dz > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private static int manhattanDistance(BlockPos from, BlockPos to) {
        return Math.abs(to.getX() - from.getX())
                + Math.abs(to.getY() - from.getY())
                + Math.abs(to.getZ() - from.getZ());
    }

    private static void mergeConnection(Map<BlockPos, Integer> connectionMasks, BlockPos pos, Direction direction) {
        // ORs the new bit into any mask already stored for the position.
        connectionMasks.merge(pos.immutable(), 1 << direction.ordinal(), (left, right) -> left | right);
    }

    public record Result(List<BlockPos> positions, Map<BlockPos, Integer> connectionMasks, Failure failure) {
        /**
         * Copies both collections, so a Result cannot be changed through the caller's lists or
         * maps.
         */
        public Result {
            positions = List.copyOf(positions);
            connectionMasks = Map.copyOf(connectionMasks);
        }

        public boolean complete() {
            return failure == Failure.NONE;
        }

        public int connectionMask(BlockPos pos) {
            // Positions outside the route report a mask of 0.
            return connectionMasks.getOrDefault(pos, 0);
        }
    }

    public enum Failure {
        NONE,
        MALFORMED_SEGMENT,
        POSITION_LIMIT
    }
}
