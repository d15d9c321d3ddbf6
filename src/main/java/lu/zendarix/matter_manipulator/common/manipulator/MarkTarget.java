package lu.zendarix.matter_manipulator.common.manipulator;

import java.util.List;
import java.util.Optional;

import lu.zendarix.matter_manipulator.common.build.CableRoute;
import lu.zendarix.matter_manipulator.common.integration.IntegrationDispatcher;
import lu.zendarix.matter_manipulator.common.state.BlockStateSpec;
import lu.zendarix.matter_manipulator.common.state.ToolState;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** Resolves the position a mark click stores. */
public final class MarkTarget {
    private MarkTarget() {}

    /** @param hit the clicked block, or {@code null} when nothing was hit */
    public static Optional<BlockPos> next(Level level, Player player, ToolState tool, @Nullable BlockHitResult hit) {
        // Floating placement ignores the clicked block entirely, so even a null hit still yields a
        // mark.
        if (tool.floatingPlacement()) return stored(tool, level.dimension(), FloatingPlacement.lookTarget(player, tool));
        if (hit == null) return Optional.empty();
        return stored(tool, level.dimension(), clicked(level, tool, hit.getBlockPos(), hit.getDirection()));
    }

    /** The position to store for an aimed point; empty in blueprint mode or while a paste anchor is active. */
    static Optional<BlockPos> stored(ToolState tool, ResourceKey<Level> dimension, BlockPos aimed) {
        // No mark is stored in blueprint mode or while a paste anchor is following or pinned.
        if (tool.mode() == ManipulatorMode.BLUEPRINT || PasteAnchor.state(tool, dimension) != PasteAnchor.State.NONE) return Optional.empty();
        // An edge-routed cable in this dimension continues from its last waypoint, snapped to an axis.
        boolean continues = tool.mode() == ManipulatorMode.CABLE && tool.cableRouteMode() == CableRouteMode.EDGES
                && tool.dimensionId().filter(d -> !d.equals(dimension.location())).isEmpty();
        // A tool with no stored dimension counts as being in this one, so it also continues the
        // route.
        List<BlockPos> route = continues ? tool.cableWaypoints() : List.of();
        // immutable() keeps a mutable position passed in from being stored and changed later.
        if (route.isEmpty()) return Optional.of(aimed.immutable());
        return Optional.of(CableRoute.snapToAxis(route.get(route.size() - 1), aimed));
    }

    /** In cable mode, a clicked block that is neither replaceable nor a reusable cable is skipped in favour of the block in front of the clicked face, if that lies within the build height and world border. */
    private static BlockPos clicked(Level level, ToolState tool, BlockPos clickedPos, Direction clickedFace) {
        if (tool.mode() != ManipulatorMode.CABLE) return clickedPos;
        BlockState clickedState = level.getBlockState(clickedPos);
        Optional<BlockState> targetCable = tool.preferredSlot(BlockSlot.CABLE).flatMap(BlockStateSpec::tryResolve);
        // With a configured cable, ask whether the clicked block can be reused for it; otherwise any cable counts.
        Boolean reusableCable = targetCable
                .map(t -> IntegrationDispatcher.canReuseCable(level, clickedPos, clickedState, t,
                        tool.preferredCapturedSlot(BlockSlot.CABLE).orElse(null)))
                .orElseGet(() -> IntegrationDispatcher.isCable(clickedState));
        // Replaceable blocks and reusable cables are targeted directly; only other blocks shift to
        // the neighbour.
        if (clickedState.canBeReplaced() || reusableCable) return clickedPos;
        BlockPos outward = clickedPos.relative(clickedFace);
        // An out-of-world neighbour keeps the clicked block; the max build height is exclusive.
        if (outward.getY() < level.getMinBuildHeight() || outward.getY() >= level.getMaxBuildHeight() || !level.getWorldBorder().isWithinBounds(outward)) return clickedPos;
        return outward;
    }
}
