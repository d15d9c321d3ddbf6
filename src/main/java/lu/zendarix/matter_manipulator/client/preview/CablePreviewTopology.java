/*
 * Holds the expanded cable route for one source path and position limit, so per-position
 * connection masks and direction sets can be read repeatedly without expanding again. retain
 * returns this same object while the path and limit still match, and builds a new expansion only
 * when either changes.
 */
package lu.zendarix.matter_manipulator.client.preview;

import java.util.List;
import java.util.Set;

import lu.zendarix.matter_manipulator.common.build.CableRoute;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

final class CablePreviewTopology {

    /**
     * Expands an empty path with a zero limit, so every lookup on the shared empty topology goes
     * to a route built from nothing.
     */
    private static final CablePreviewTopology EMPTY = new CablePreviewTopology(
            List.of(),
            0,
            CableRoute.expand(List.of(), 0));

    private final List<BlockPos> sourcePath;
    private final int maxPositions;
    private final CableRoute.Result route;

    private CablePreviewTopology(List<BlockPos> sourcePath, int maxPositions, CableRoute.Result route) {
        this.sourcePath = sourcePath;
        this.maxPositions = maxPositions;
        this.route = route;
    }

    static CablePreviewTopology empty() {
        return EMPTY;
    }

    CablePreviewTopology retain(List<BlockPos> path, int nextMaxPositions) {
        // Callers keep the returned instance; when it is this, no recomputation happened and the
        // debug counter is untouched.
        if (matches(path, nextMaxPositions)) return this;
        PreviewDebugStats.topologyRecomputed();
        return new CablePreviewTopology(path, nextMaxPositions, CableRoute.expand(path, nextMaxPositions));
    }

    boolean matches(List<BlockPos> path, int nextMaxPositions) {
        // The identity check skips the element-wise list comparison when the same list is passed
        // again.
        return maxPositions == nextMaxPositions && (sourcePath == path || sourcePath.equals(path));
    }

    int connectionMask(BlockPos pos) {
        return route.connectionMask(pos);
    }

    Set<Direction> directions(BlockPos pos) {
        // Decodes the same mask that connectionMask returns into the set of connected sides.
        return CableRoute.directions(connectionMask(pos));
    }
}
