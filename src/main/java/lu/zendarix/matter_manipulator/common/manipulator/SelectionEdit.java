package lu.zendarix.matter_manipulator.common.manipulator;

import java.util.Optional;

import lu.zendarix.matter_manipulator.common.state.ToolState;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Editing a stored selection by scrolling: moving, resizing, or changing the floating distance. */
public final class SelectionEdit {
    private SelectionEdit() {}

    /** What a scroll does in the current state. */
    public enum Scroll {
        NONE, MOVE_ANCHOR, FLOATING_DISTANCE, MOVE_SELECTION, RESIZE
    }

    /** Picks what a scroll does; {@code sneaking} asks for a resize. */
    public static Scroll scrollAction(ToolState tool, ResourceKey<Level> dimension, boolean sneaking) {
        if (tool.mode() == ManipulatorMode.BLUEPRINT) {
            // In blueprint mode, sneaking never resizes.
            if (sneaking) return Scroll.NONE;
            if (PasteAnchor.state(tool, dimension) == PasteAnchor.State.PINNED) return Scroll.MOVE_ANCHOR;
            return tool.floatingPlacement() ? Scroll.FLOATING_DISTANCE : Scroll.NONE;
        }
        // True when no dimension is stored or it matches this one.
        boolean here = tool.dimensionId().filter(d -> !d.equals(dimension.location())).isEmpty();
        boolean anchored = here && tool.coordA().isPresent() && tool.coordB().isPresent();
        // Cable mode never resizes. A sneak that cannot resize does nothing rather than falling
        // through to the checks below.
        if (sneaking) return anchored && tool.mode() != ManipulatorMode.CABLE ? Scroll.RESIZE : Scroll.NONE;
        // Priority order: pinned anchor, then floating distance, then moving the selection.
        if (PasteAnchor.state(tool, dimension) == PasteAnchor.State.PINNED) return Scroll.MOVE_ANCHOR;
        if (tool.floatingPlacement()) return Scroll.FLOATING_DISTANCE;
        // An edge-routed cable with waypoints can be moved even without both corners.
        boolean storing = here && tool.mode() == ManipulatorMode.CABLE && tool.cableRouteMode() == lu.zendarix.matter_manipulator.common.manipulator.CableRouteMode.EDGES && !tool.cableWaypoints().isEmpty();
        return anchored || storing ? Scroll.MOVE_SELECTION : Scroll.NONE;
    }

    /** A resized corner pair. */
    public record Corners(BlockPos a, BlockPos b) {}

    /** Moves the corner lying towards {@code face} by {@code amount} blocks along it; a negative amount shrinks, but never past the other corner. Empty when nothing changes. */
    public static Optional<Corners> resize(BlockPos a, BlockPos b, Direction face, int amount) {
        var axis = face.getAxis();
        int towardsFace = face.getAxisDirection().getStep();
        // How far A sits ahead of B along the face direction: positive means A is the outermost corner.
        int aAhead = (a.get(axis) - b.get(axis)) * towardsFace;
        // Growth is not capped, but shrinking stops at the other corner. For example, A x=10, B
        // x=4, EAST, amount -10: aAhead 6, shift -6, so A moves to x=4.
        int shift = Math.max(amount, -Math.abs(aAhead));
        if (shift == 0) return Optional.empty();
        // When the corners share the face plane (aAhead 0), growth moves B and any shrink clamps
        // to zero, returning empty.
        return Optional.of(aAhead > 0 ? new Corners(a.relative(face, shift), b) : new Corners(a, b.relative(face, shift)));
    }
}
