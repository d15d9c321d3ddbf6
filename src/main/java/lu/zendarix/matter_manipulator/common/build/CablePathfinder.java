/*
 * Finds a cable route between two block positions that stays within a position cap. It first tries
 * straight axis-by-axis routes that cross only open positions; if none fits, it seeds a weighted
 * A* search over (position, arrival direction) states that charges extra for turns and for
 * replacing solid blocks. WorldCache classifies and caches every position the search touches as
 * blocked, open or solid. A Search can be advanced in budgeted steps until isComplete, and then
 * read with outcome(); find simply runs the steps to completion.
 */
package lu.zendarix.matter_manipulator.common.build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;

import lu.zendarix.matter_manipulator.common.integration.IntegrationDispatcher;
import lu.zendarix.matter_manipulator.common.manipulator.RemoveMode;
import lu.zendarix.matter_manipulator.common.state.CapturedBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class CablePathfinder {
    private static final int STEP_COST = 10;
    private static final int TURN_COST = 55;
    private static final int SOLID_REPLACE_COST = 180;
    /**
     * The heuristic is Manhattan distance times 10 times 4, which overestimates the 10-per-step
     * minimum, so the search favours heading toward the end over proving that a route is the
     * cheapest.
     */
    private static final int HEURISTIC_WEIGHT = 4;
    /**
     * Per-axis margins that the search box may extend past the endpoints are clamped into this
     * range, except that a margin of zero stays zero.
     */
    private static final int MIN_SEARCH_MARGIN = 16;
    private static final int MAX_SEARCH_MARGIN = 256;
    /**
     * Bounds for the number of closed states; see maxVisited for how the cap is derived from the
     * request and the box volume.
     */
    private static final int MIN_VISITED_NODES = 16_384;
    static final int MAX_VISITED_NODES = 65_536;

    /**
     * All six orderings of the three axes; each one gives one candidate straight-run route in
     * directAxisPath.
     */
    private static final Direction.Axis[][] AXIS_ORDERS = {
        {Direction.Axis.X, Direction.Axis.Y, Direction.Axis.Z},
        {Direction.Axis.X, Direction.Axis.Z, Direction.Axis.Y},
        {Direction.Axis.Y, Direction.Axis.X, Direction.Axis.Z},
        {Direction.Axis.Y, Direction.Axis.Z, Direction.Axis.X},
        {Direction.Axis.Z, Direction.Axis.X, Direction.Axis.Y},
        {Direction.Axis.Z, Direction.Axis.Y, Direction.Axis.X}
    };

    private CablePathfinder() {}

    public static SearchOutcome find(
            Level level,
            Player player,
            BlockPos start,
            BlockPos end,
            BlockState replacementState,
            @Nullable CapturedBlock template,
            RemoveMode removeMode,
            int requiredPositions) {
        Search search = start(level, player, start, end, replacementState, template, removeMode, requiredPositions);
        while (!search.isComplete()) {
            // An unbounded budget still ends, because step also stops on an empty queue or at
            // maxVisited and then marks the search complete.
            search.step(Integer.MAX_VALUE);
        }
        return search.outcome();
    }

    public static Search start(
            Level level,
            Player player,
            BlockPos start,
            BlockPos end,
            BlockState replacementState,
            @Nullable CapturedBlock template,
            RemoveMode removeMode,
            int requiredPositions) {
        // Fresh BlockPos copies keep the endpoints fixed even if the caller later changes a
        // mutable position it passed in.
        return new Search(level, player, copy(start), copy(end), replacementState, template, removeMode, requiredPositions);
    }

    static boolean exceedsPathCap(BlockPos start, BlockPos end, int maxPositions) {
        // A route spanning Manhattan distance d has at least d + 1 positions; the long add avoids
        // int overflow. Example: (0,0,0) to (3,0,0) needs 4 positions, so a cap of 3 fails.
        return start.distManhattan(end) + 1L > maxPositions;
    }

    private static BlockPos copy(BlockPos pos) {
        return new BlockPos(pos.getX(), pos.getY(), pos.getZ());
    }

    // Tries straight axis-by-axis routes first; prefers fewer turns, then the longest straight run.
    private static List<BlockPos> directAxisPath(WorldCache world, BlockPos start, BlockPos end, int requiredPositions) {
        List<BlockPos> best = List.of();
        int bestScore = Integer.MAX_VALUE;
        for (Direction.Axis[] order : orderedAxisPermutations(start, end)) {
            List<BlockPos> path = pathForOrder(start, end, order);
            // Every axis-ordered path has exactly Manhattan distance + 1 positions, so the size
            // check rejects them all once the cap is below that.
            if (path.size() > requiredPositions || !canUseAll(world, path)) continue;
            int penalty = pathPenalty(world, path);
            // Any solid position gives a positive penalty, so direct routes may only cross open
            // positions; routes that replace blocks are left to A*.
            if (penalty > 0) continue;
            // One turn outweighs any straight run shorter than 10,000 blocks. Example: 1 turn with
            // a longest run of 5 scores 9,995, which beats 2 turns with a run of 8 (19,992).
            int score = turnCount(path) * 10_000 - longestSegment(path);
            if (score < bestScore) {
                bestScore = score;
                best = path;
            }
        }
        return best;
    }

    private static List<Direction.Axis[]> orderedAxisPermutations(BlockPos start, BlockPos end) {
        ArrayList<Direction.Axis[]> result = new ArrayList<>(Arrays.asList(AXIS_ORDERS));
        // Sorts by descending travel on the first axis. List.sort is stable, and ties in score
        // keep the first candidate, so routes that start along the longest axis win ties.
        result.sort(Comparator.comparingInt(order -> -delta(start, end, order[0])));
        return result;
    }

    /**
     * Walks each axis in turn until the coordinate matches end, so the path always finishes
     * exactly at end.
     */
    private static List<BlockPos> pathForOrder(BlockPos start, BlockPos end, Direction.Axis[] order) {
        ArrayList<BlockPos> path = new ArrayList<>();
        BlockPos current = start;
        path.add(current);
        for (Direction.Axis axis : order) {
            int target = coordinate(end, axis);
            while (coordinate(current, axis) != target) {
                current = current.relative(directionToward(current, end, axis));
                path.add(current);
            }
        }
        return path;
    }

    /**
     * Follows parent links back from the end state; the start state has no parent entry, so the
     * walk stops there, and the list is then reversed to run from start to end.
     */
    private static List<BlockPos> reconstruct(NodeKey end, HashMap<NodeKey, NodeKey> parentByNode) {
        ArrayList<BlockPos> reversed = new ArrayList<>();
        NodeKey current = end;
        while (current != null) {
            reversed.add(current.pos());
            current = parentByNode.get(current);
        }
        ArrayList<BlockPos> path = new ArrayList<>(reversed.size());
        for (int i = reversed.size() - 1; i >= 0; i--) path.add(reversed.get(i));
        return path;
    }

    /**
     * Prefers going straight, then steps that shorten the Manhattan distance, then the axis with
     * the most remaining travel. Only the first equal-cost insertion of a state is kept, so this
     * order decides which parent wins a tie.
     */
    private static List<Direction> orderedDirections(BlockPos current, BlockPos end, Direction previous) {
        ArrayList<Direction> directions = new ArrayList<>(List.of(Direction.values()));
        directions.sort(
            Comparator.comparingInt((Direction direction) -> direction == previous ? 0 : 1)
                .thenComparingInt(direction -> reducesDistance(current, end, direction) ? 0 : 1)
                .thenComparingInt(direction -> -delta(current, end, direction.getAxis()))
        );
        return directions;
    }

    private static boolean canUseAll(WorldCache world, List<BlockPos> path) {
        for (BlockPos pos : path) if (!world.canUse(pos)) return false;
        return true;
    }

    private static int pathPenalty(WorldCache world, List<BlockPos> path) {
        int penalty = 0;
        for (BlockPos pos : path) penalty += world.placementPenalty(pos);
        return penalty;
    }

    /**
     * Counts direction changes between consecutive steps. Example: E, E, U, U, S has 2 turns.
     */
    private static int turnCount(List<BlockPos> path) {
        int turns = 0;
        Direction previous = null;
        for (int i = 1; i < path.size(); i++) {
            Direction direction = directionBetween(path.get(i - 1), path.get(i));
            if (previous != null && previous != direction) turns++;
            previous = direction;
        }
        return turns;
    }

    /**
     * Counts the steps in the longest run that keeps one direction. Example: E, E, E, U, U gives
     * 3.
     */
    private static int longestSegment(List<BlockPos> path) {
        int longest = 0;
        int current = 0;
        Direction previous = null;
        for (int i = 1; i < path.size(); i++) {
            Direction direction = directionBetween(path.get(i - 1), path.get(i));
            if (direction == previous) {
                current++;
            } else {
                longest = Math.max(longest, current);
                current = 1;
            }
            previous = direction;
        }
        return Math.max(longest, current);
    }

    private static Direction directionBetween(BlockPos from, BlockPos to) {
        // Neighbouring path positions differ by a single unit step, so the nearest direction is
        // exactly that step.
        return Direction.getNearest(to.getX() - from.getX(), to.getY() - from.getY(), to.getZ() - from.getZ());
    }

    private static int heuristic(BlockPos current, BlockPos end) {
        return current.distManhattan(end) * STEP_COST * HEURISTIC_WEIGHT;
    }

    /**
     * A detour of m blocks away and back adds 2m positions, so half of the slack is usable.
     * Example: Manhattan 10 with a cap of 31 gives (31 - 10 - 1) / 2 = 10; negative slack gives 0.
     */
    private static int usefulSearchMargin(BlockPos start, BlockPos end, int maxPositions) {
        int manhattan = start.distManhattan(end);
        return Math.max(0, (maxPositions - manhattan - 1) / 2);
    }

    /**
     * Example: an X span of 40 requests max(16, 20) = 20, which a useful margin of 10 reduces to
     * 10; the result never exceeds 256.
     */
    private static int searchMargin(BlockPos start, BlockPos end, Direction.Axis axis, int maxPositions) {
        int usefulMargin = usefulSearchMargin(start, end, maxPositions);
        if (usefulMargin == 0) return 0;
        int requestedMargin = Math.max(MIN_SEARCH_MARGIN, delta(start, end, axis) / 2);
        return Math.min(MAX_SEARCH_MARGIN, Math.min(usefulMargin, requestedMargin));
    }

    private static boolean inside(BlockPos pos, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return pos.getX() >= minX && pos.getY() >= minY && pos.getZ() >= minZ
            && pos.getX() <= maxX && pos.getY() <= maxY && pos.getZ() <= maxZ;
    }

    private static boolean reducesDistance(BlockPos current, BlockPos end, Direction direction) {
        return current.relative(direction).distManhattan(end) < current.distManhattan(end);
    }

    private static int delta(BlockPos start, BlockPos end, Direction.Axis axis) {
        return Math.abs(coordinate(end, axis) - coordinate(start, axis));
    }

    private static int coordinate(BlockPos pos, Direction.Axis axis) {
        return switch (axis) {
            case X -> pos.getX();
            case Y -> pos.getY();
            case Z -> pos.getZ();
        };
    }

    private static Direction directionToward(BlockPos current, BlockPos end, Direction.Axis axis) {
        return switch (axis) {
            case X -> end.getX() > current.getX() ? Direction.EAST : Direction.WEST;
            case Y -> end.getY() > current.getY() ? Direction.UP : Direction.DOWN;
            case Z -> end.getZ() > current.getZ() ? Direction.SOUTH : Direction.NORTH;
        };
    }

    /**
     * Sizes are computed in long and clamped to Integer.MAX_VALUE so that large boxes cannot
     * overflow.
     */
    private static int searchVolume(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        long x = maxX - minX + 1L;
        long y = maxY - minY + 1L;
        long z = maxZ - minZ + 1L;
        return (int) Math.min(Integer.MAX_VALUE, x * y * z);
    }

    /**
     * Each position can be closed once per arrival direction, so six states per block is the most
     * a box can yield. Example: a cap of 500 requests 32,000, which a 100-block box limits to 600;
     * 65,536 is the overall ceiling.
     */
    static int maxVisited(int requiredPositions, int searchVolume) {
        long requested = Math.max(MIN_VISITED_NODES, requiredPositions * 64L);
        long boundedByVolume = Math.min(requested, (long) searchVolume * Direction.values().length);
        return (int) Math.min(MAX_VISITED_NODES, boundedByVolume);
    }

    /**
     * The direction is the step used to arrive at pos; it is null only for the start state.
     */
    private record NodeKey(BlockPos pos, @Nullable Direction direction) {}
    /**
     * estimatedTotal is cost plus heuristic; turns counts the direction changes along this state's
     * route and breaks queue ties.
     */
    private record Node(NodeKey key, int cost, int estimatedTotal, int turns) {}

    public enum FailureReason {
        NONE("none"),
        NO_PATH("no open route"),
        INVALID_ENDPOINT("invalid endpoint"),
        /**
         * Reported both when the endpoints are too far apart and when the route found is longer
         * than the cap.
         */
        PATH_TOO_LONG("path length cap"),
        VISITED_LIMIT("search limit");

        private final String description;

        FailureReason(String description) { this.description = description; }
        public String description() { return description; }
    }

    public record SearchOutcome(
        List<BlockPos> path,
        FailureReason failureReason,
        int visitedCount,
        long elapsedMillis
    ) {
        /**
         * List.copyOf gives an unmodifiable list that later changes to the caller's list cannot
         * affect.
         */
        public SearchOutcome { path = List.copyOf(path); }
        public boolean successful() { return failureReason == FailureReason.NONE; }
    }

    /**
     * Maps a placement decision to a route class: skipped means BLOCKED, a non-replaceable block
     * that needs an action means SOLID (usable at extra cost), and anything else means OPEN.
     */
    static NodeType nodeType(PlacementDecision.Existing existing, BlockState replacementState, boolean existingIsCable, RemoveMode removeMode) {
        PlacementDecision decision = PlacementDecision.placeCable(existing, replacementState, existingIsCable, removeMode, true);
        if (decision.skipped()) return NodeType.BLOCKED;
        return !existing.replaceable() && decision.action() != PlacementDecision.Action.NOOP
            ? NodeType.SOLID
            : NodeType.OPEN;
    }

    enum NodeType { BLOCKED, OPEN, SOLID }

    private static final class WorldCache {
        private final Level level;
        private final Player player;
        private final BlockState replacementState;
        @Nullable private final CapturedBlock template;
        private final RemoveMode removeMode;
        /**
         * Keyed by BlockPos.asLong; each position is inspected at most once per search, and later
         * world changes are not seen by this search.
         */
        private final HashMap<Long, NodeType> typeByPos = new HashMap<>();

        private WorldCache(Level level, Player player, BlockState replacementState, @Nullable CapturedBlock template, RemoveMode removeMode) {
            this.level = level;
            this.player = player;
            this.replacementState = replacementState;
            this.template = template;
            this.removeMode = removeMode;
        }

        private boolean canUse(BlockPos pos) {
            return type(pos) != NodeType.BLOCKED;
        }

        private int placementPenalty(BlockPos pos) {
            return type(pos) == NodeType.SOLID ? SOLID_REPLACE_COST : 0;
        }

        private NodeType type(BlockPos pos) {
            return typeByPos.computeIfAbsent(pos.asLong(), ignored -> inspect(pos));
        }

        private NodeType inspect(BlockPos pos) {
            // Positions outside the build height, outside the world border or in an unloaded chunk
            // are blocked before any block state is read.
            if (pos.getY() < level.getMinBuildHeight() || pos.getY() >= level.getMaxBuildHeight()
                || !level.getWorldBorder().isWithinBounds(pos) || !level.hasChunkAt(pos)) {
                return NodeType.BLOCKED;
            }
            BlockState current = level.getBlockState(pos);
            if (!BlockPolicy.canManipulate(level, pos, current)) return NodeType.BLOCKED;
            if (IntegrationDispatcher.cableRouteRefusal(level, pos, replacementState, template) != null) return NodeType.BLOCKED;
            // Air and cable that can be reused count as open without computing a placement
            // decision.
            if (current.isAir() || IntegrationDispatcher.canReuseCable(level, pos, current, replacementState, template)) {
                return NodeType.OPEN;
            }
            PlacementDecision.Existing existing = PlacementDecision.Existing.at(level, player, pos, replacementState);
            return CablePathfinder.nodeType(existing, replacementState, IntegrationDispatcher.isCable(current), removeMode);
        }
    }

    public static final class Search {
        private final WorldCache world;
        private final BlockPos end;
        private final int requiredPositions;
        private final int minX;
        private final int minY;
        private final int minZ;
        private final int maxX;
        private final int maxY;
        private final int maxZ;
        private final int maxVisited;
        private final PriorityQueue<Node> queue;
        /**
         * Cheapest known cost for each (position, direction) state; queue entries whose cost no
         * longer matches are stale and are skipped.
         */
        private final HashMap<NodeKey, Integer> costByNode;
        /**
         * Cheapest cost to reach each position from any direction, used to drop states that
         * already cost at least a turn more.
         */
        private final HashMap<Long, Integer> costByPos;
        private final HashMap<NodeKey, NodeKey> parentByNode;
        /**
         * Closed states; its size is the visited count and is checked against maxVisited.
         */
        private final HashSet<NodeKey> closed;
        private final long startedAtNanos;
        private boolean complete;
        private long finishedAtNanos;
        private FailureReason failureReason = FailureReason.NONE;
        private List<BlockPos> path = List.of();

        private Search(
                Level level,
                Player player,
                BlockPos start,
                BlockPos end,
                BlockState replacementState,
                @Nullable CapturedBlock template,
                RemoveMode removeMode,
                int requiredPositions) {
            this.startedAtNanos = System.nanoTime();
            this.world = new WorldCache(level, player, replacementState, template, removeMode);
            this.end = end;
            this.requiredPositions = requiredPositions;
            // Even when the cap is exceeded, the bounds are still computed, with Y left unclamped;
            // the constructor finishes with PATH_TOO_LONG before any search uses them.
            boolean pathTooLong = exceedsPathCap(start, end, requiredPositions);
            int xMargin = searchMargin(start, end, Direction.Axis.X, requiredPositions);
            int yMargin = searchMargin(start, end, Direction.Axis.Y, requiredPositions);
            int zMargin = searchMargin(start, end, Direction.Axis.Z, requiredPositions);
            // Example: endpoints at Y 60 and 70 with a Y margin of 16 give 44 to 86, which is then
            // clamped to the build height.
            int requestedMinY = Math.min(start.getY(), end.getY()) - yMargin;
            int requestedMaxY = Math.max(start.getY(), end.getY()) + yMargin;
            this.minX = Math.min(start.getX(), end.getX()) - xMargin;
            this.minY = pathTooLong ? requestedMinY : Math.max(level.getMinBuildHeight(), requestedMinY);
            this.minZ = Math.min(start.getZ(), end.getZ()) - zMargin;
            this.maxX = Math.max(start.getX(), end.getX()) + xMargin;
            this.maxY = pathTooLong ? requestedMaxY : Math.min(level.getMaxBuildHeight() - 1, requestedMaxY);
            this.maxZ = Math.max(start.getZ(), end.getZ()) + zMargin;
            this.maxVisited = maxVisited(requiredPositions, searchVolume(minX, minY, minZ, maxX, maxY, maxZ));
            // Pops the lowest estimated total first, then the fewest turns, then the lowest actual
            // cost.
            this.queue = new PriorityQueue<>(
                Comparator.comparingInt(Node::estimatedTotal)
                    .thenComparingInt(Node::turns)
                    .thenComparingInt(Node::cost)
            );
            this.costByNode = new HashMap<>();
            this.costByPos = new HashMap<>();
            this.parentByNode = new HashMap<>();
            this.closed = new HashSet<>();
            // The early exits run in order: length cap, start equal to end, unusable endpoints,
            // then a direct route. The queue is seeded only when all of them fall through.
            if (pathTooLong) { finish(List.of(), FailureReason.PATH_TOO_LONG); return; }
            // When start equals end the route is the single position, provided that position is
            // usable.
            if (start.equals(end)) { if (world.canUse(start)) finish(List.of(start)); else finish(List.of(), FailureReason.INVALID_ENDPOINT); return; }
            if (!world.canUse(start) || !world.canUse(end)) { finish(List.of(), FailureReason.INVALID_ENDPOINT); return; }
            List<BlockPos> direct = directAxisPath(world, start, end, requiredPositions);
            if (!direct.isEmpty()) { finish(direct); return; }
            NodeKey startKey = new NodeKey(start, null);
            costByNode.put(startKey, 0);
            costByPos.put(start.asLong(), 0);
            queue.add(new Node(startKey, 0, heuristic(start, end), 0));
        }

        /**
         * Pops at most nodeBudget entries (at least one) and returns true once the search has
         * finished for any reason.
         */
        public boolean step(int nodeBudget) {
            if (complete) return true;
            int remaining = Math.max(1, nodeBudget);
            // The pop limit, an empty queue and the visited cap each end this call.
            while (remaining-- > 0 && !queue.isEmpty() && closed.size() < maxVisited) {
                Node current = queue.poll();
                if (current.cost() != costByNode.getOrDefault(current.key(), Integer.MAX_VALUE)) continue;
                // Drop states that already cost at least a turn more than the cheapest arrival at this position.
                Integer bestCurrentPosCost = costByPos.getOrDefault(current.key().pos().asLong(), Integer.MAX_VALUE);
                if (bestCurrentPosCost != Integer.MAX_VALUE && current.cost() >= bestCurrentPosCost + TURN_COST) continue;
                // A state can be queued several times; only its first valid pop expands it.
                if (!closed.add(current.key())) continue;
                if (current.key().pos().equals(end)) {
                    List<BlockPos> result = reconstruct(current.key(), parentByNode);
                    // A route that reaches the end but is longer than the cap fails outright; the
                    // search does not try other routes.
                    if (result.size() > requiredPositions) finish(List.of(), FailureReason.PATH_TOO_LONG);
                    else finish(result);
                    return true;
                }
                for (Direction direction : orderedDirections(current.key().pos(), end, current.key().direction())) {
                    BlockPos nextPos = current.key().pos().relative(direction);
                    if (!inside(nextPos, minX, minY, minZ, maxX, maxY, maxZ) || !world.canUse(nextPos)) continue;
                    NodeKey nextKey = new NodeKey(nextPos, direction);
                    if (closed.contains(nextKey)) continue;
                    boolean turn = current.key().direction() != null && current.key().direction() != direction;
                    // Example: going straight into an open block adds 10; turning into a solid
                    // block adds 10 + 55 + 180 = 245.
                    int nextCost = current.cost() + STEP_COST + (turn ? TURN_COST : 0) + world.placementPenalty(nextPos);
                    if (nextCost >= costByNode.getOrDefault(nextKey, Integer.MAX_VALUE)) continue;
                    long posKey = nextPos.asLong();
                    Integer bestPosCost = costByPos.getOrDefault(posKey, Integer.MAX_VALUE);
                    // Mirrors the check made at pop time, so that hopeless states never enter the
                    // queue.
                    if (bestPosCost != Integer.MAX_VALUE && nextCost >= bestPosCost + TURN_COST) continue;
                    if (nextCost < bestPosCost) costByPos.put(posKey, nextCost);
                    costByNode.put(nextKey, nextCost);
                    parentByNode.put(nextKey, current.key());
                    queue.add(new Node(nextKey, nextCost, nextCost + heuristic(nextPos, end), current.turns() + (turn ? 1 : 0)));
                }
            }
            // When neither condition holds the budget ran out first, and the search stays
            // incomplete for the next step call.
            if (queue.isEmpty()) finish(List.of(), FailureReason.NO_PATH);
            else if (closed.size() >= maxVisited) finish(List.of(), FailureReason.VISITED_LIMIT);
            return complete;
        }

        public boolean isComplete() { return complete; }
        public List<BlockPos> path() { return path; }
        /**
         * Stops counting at finish; before that it reports the time elapsed so far.
         */
        public long elapsedMillis() {
            long endedAt = complete ? finishedAtNanos : System.nanoTime();
            return Math.max(0L, (endedAt - startedAtNanos) / 1_000_000L);
        }
        public int visitedCount() { return closed.size(); }
        public int queuedCount() { return queue.size(); }
        public FailureReason failureReason() { return failureReason; }
        public String failureDescription() { return failureReason.description(); }

        public SearchOutcome outcome() {
            // Callers must step until isComplete before asking for an outcome.
            if (!complete) throw new IllegalStateException("Cable search has not completed");
            return new SearchOutcome(path, failureReason, visitedCount(), elapsedMillis());
        }

        /**
         * Returns up to limit distinct positions from the closed states, in HashSet iteration
         * order, which is unspecified.
         */
        public List<BlockPos> visitedPositions(int limit) {
            ArrayList<BlockPos> positions = new ArrayList<>();
            HashSet<Long> seen = new HashSet<>();
            for (NodeKey node : closed) {
                if (positions.size() >= limit) break;
                if (seen.add(node.pos().asLong())) positions.add(node.pos());
            }
            return positions;
        }

        /**
         * PriorityQueue iteration is not in priority order, so these positions come in no
         * particular order.
         */
        public List<BlockPos> queuedPositions(int limit) {
            ArrayList<BlockPos> positions = new ArrayList<>();
            HashSet<Long> seen = new HashSet<>();
            for (Node node : queue) {
                if (positions.size() >= limit) break;
                if (seen.add(node.key().pos().asLong())) positions.add(node.key().pos());
            }
            return positions;
        }

        private void finish(List<BlockPos> result) {
            // An empty result counts as NO_PATH; any other result counts as success.
            finish(result, result.isEmpty() ? FailureReason.NO_PATH : FailureReason.NONE);
        }

        private void finish(List<BlockPos> result, FailureReason reason) {
            this.finishedAtNanos = System.nanoTime();
            this.failureReason = reason;
            // The stored path is an unmodifiable copy that is taken before complete is set.
            this.path = List.copyOf(result);
            this.complete = true;
        }
    }
}
