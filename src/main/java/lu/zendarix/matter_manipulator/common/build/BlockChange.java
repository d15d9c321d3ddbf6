package lu.zendarix.matter_manipulator.common.build;

import java.util.Objects;

import lu.zendarix.matter_manipulator.api.PlacementPurpose;
import lu.zendarix.matter_manipulator.common.manipulator.ToolTransform;
import lu.zendarix.matter_manipulator.common.state.BlockStateSpec;
import lu.zendarix.matter_manipulator.common.state.CapturedBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * One block change, with enough state captured at plan time to carry it out later.
 *
 * <p>Pure data.
 */
public record BlockChange(
        BlockPos pos,
        Kind kind,

        /**
         * The state to place: {@link Kind#PLACE}, {@link Kind#PLACE_CAPTURED}, {@link Kind#CONFIGURE}.
         */
        BlockStateSpec target,

        /**
         * What to put back: {@link Kind#PLACE_CAPTURED}, {@link Kind#CONFIGURE}.
         */
        CapturedBlock captured,

        /**
         * Whether drops are collected. Always {@code false} for {@link Kind#CONFIGURE} and
         * {@link Kind#MOVE}.
         */
        boolean collectDrops,

        /**
         * What this change means to integrations. {@link PlacementPurpose#RECONFIGURE} belongs only to
         * {@link Kind#CONFIGURE}, {@link PlacementPurpose#MOVE_TRANSFER} only to {@link Kind#MOVE}.
         */
        PlacementPurpose placementPurpose,

        /** What to move: {@link Kind#MOVE}. {@code null} otherwise. */
        MoveData move,

        /**
         * The state this change displaces, recorded at plan time.
         *
         * <p>Only for standard {@link Kind#PLACE}, {@link Kind#PLACE_CAPTURED} and {@link Kind#REMOVE};
         * {@code null} when nothing is recorded.
         */
        @Nullable BlockState exchanged,

        /**
         * What committing this placement costs, resolved at plan time. Only placements carry one; it is
         * not part of equality.
         */
        @Nullable PlacementCost.Resolved cost
) {
    /**
     * Checks that the fields fit the kind of change.
     */
    public BlockChange {
        // A null kind would otherwise fail inside the switch without naming the field.
        java.util.Objects.requireNonNull(pos, "pos");
        java.util.Objects.requireNonNull(kind, "kind");
        java.util.Objects.requireNonNull(placementPurpose, "placementPurpose");
        switch (kind) {
            // A plain placement carries only its target and is always standard. Drops may be
            // collected or not.
            case PLACE -> require(target != null && captured == null && move == null
                    && placementPurpose == PlacementPurpose.STANDARD, "Invalid PLACE change");
            // A captured placement accepts any purpose that consumes items, so an integration can
            // choose the purpose. A purpose that consumes no items is rejected.
            case PLACE_CAPTURED -> require(target != null && captured != null && move == null
                    && placementPurpose.consumesItems(), "Invalid PLACE_CAPTURED change");
            // A reconfiguration never collects drops and always carries the block it puts back.
            case CONFIGURE -> require(target != null && captured != null && move == null
                    && !collectDrops && placementPurpose == PlacementPurpose.RECONFIGURE,
                "Invalid CONFIGURE change");
            case REMOVE -> require(target == null && captured == null && move == null
                    && placementPurpose == PlacementPurpose.STANDARD, "Invalid REMOVE change");
            // A move keeps everything in its move data and leaves the target and the captured
            // block null.
            case MOVE -> require(target == null && captured == null && move != null
                    && !collectDrops && placementPurpose == PlacementPurpose.MOVE_TRANSFER,
                "Invalid MOVE change");
        }
        // && binds tighter than ||. This therefore reads as "no exchanged state, or a placement or
        // removal with the standard purpose". A captured placement with any other purpose cannot
        // carry one.
        require(exchanged == null || (kind == Kind.PLACE || kind == Kind.PLACE_CAPTURED || kind == Kind.REMOVE)
                && placementPurpose == PlacementPurpose.STANDARD,
            "Only a standard placement or removal exchanges");
        require(cost == null || kind == Kind.PLACE || kind == Kind.PLACE_CAPTURED,
            "Only a placement has a cost");
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    public enum Kind {
        PLACE,
        PLACE_CAPTURED,
        CONFIGURE,
        REMOVE,
        /** Take a block and put it somewhere else. */
        MOVE
    }

    public static BlockChange place(BlockPos pos, BlockStateSpec target) {
        // Drops are collected. The exchanged state and the cost start null and are added later
        // with withExchanged and withCost.
        return new BlockChange(pos, Kind.PLACE, target, null, true, PlacementPurpose.STANDARD, null, null, null);
    }

    public static BlockChange placeCaptured(BlockPos pos, CapturedBlock captured) {
        return placeCaptured(pos, captured, PlacementPurpose.STANDARD);
    }

    /** For integrations choosing the meaning of a captured block that spans several positions. */
    public static BlockChange placeCaptured(BlockPos pos, CapturedBlock captured, PlacementPurpose purpose) {
        // The target is taken from the captured state, so the two always agree.
        return new BlockChange(pos, Kind.PLACE_CAPTURED, captured.state(), captured, true, purpose, null, null, null);
    }

    /** Re-run a block's integration configuration in place. Charges no items and displaces nothing. */
    public static BlockChange configure(BlockPos pos, CapturedBlock captured) {
        // A reconfiguration never collects drops, so it has no drops to pay out.
        return new BlockChange(pos, Kind.CONFIGURE, captured.state(), captured, false,
            PlacementPurpose.RECONFIGURE, null, null, null);
    }

    public static BlockChange remove(BlockPos pos) {
        return remove(pos, true);
    }

    /** Remove a block, choosing whether its drops are collected. */
    public static BlockChange remove(BlockPos pos, boolean collectDrops) {
        return new BlockChange(pos, Kind.REMOVE, null, null, collectDrops, PlacementPurpose.STANDARD, null, null, null);
    }

    /**
     * Moves a block from {@code source} to {@code destination}, in group 0 with a one-block selection
     * around the source.
     *
     * @see #move
     */
    public static BlockChange move(BlockPos source, BlockPos destination, BlockState expectedSource, BlockState expectedDestination,
                                   boolean swapDestination, ToolTransform transform) {
        // With no group, the move gets group 0.
        return move(source, destination, expectedSource, expectedDestination, swapDestination, transform, 0,
            new BoundingBox(source));
    }

    /** @see #move */
    public static BlockChange move(BlockPos source, BlockPos destination, BlockState expectedSource, BlockState expectedDestination,
                                   boolean swapDestination, ToolTransform transform, int group) {
        // A caller with no selection of its own gets a one-block selection around the source.
        return move(source, destination, expectedSource, expectedDestination, swapDestination, transform, group,
            new BoundingBox(source));
    }

    /** @see #move */
    public static BlockChange move(BlockPos source, BlockPos destination, BlockState expectedSource, BlockState expectedDestination,
                                   boolean swapDestination, ToolTransform transform, int group,
                                   BoundingBox selection) {
        MoveData move = new MoveData(
                destination,
                expectedSource,
                expectedDestination,
                swapDestination,
                transform,
                group,
                selection
        );
        // The change's own position is the source, and the destination lives in the move data.
        return new BlockChange(source, Kind.MOVE, null, null, false, PlacementPurpose.MOVE_TRANSFER, move, null, null);
    }

    /** Returns a change carrying the state it is about to change, for placements and removals alike. */
    public BlockChange withExchanged(BlockState matched) {
        // The constructor rejects a non-null state on a reconfiguration, a move, or a captured
        // placement whose purpose is not standard. Passing null clears the recorded state.
        return new BlockChange(pos, kind, target, captured, collectDrops, placementPurpose, move, matched, cost);
    }

    /** Returns a change carrying what its placement will be charged. */
    BlockChange withCost(PlacementCost.Resolved resolved) {
        // The constructor rejects a cost on a removal, a reconfiguration or a move.
        return new BlockChange(pos, kind, target, captured, collectDrops, placementPurpose, move, exchanged, resolved);
    }

    @Override
    public boolean equals(Object other) {
        // The cost is left out, so two changes that differ only in what they cost are equal.
        return other instanceof BlockChange change && (pos.equals(change.pos) && kind == change.kind
                && Objects.equals(target, change.target) && Objects.equals(captured, change.captured)
                && collectDrops == change.collectDrops && placementPurpose == change.placementPurpose
                && Objects.equals(move, change.move) && Objects.equals(exchanged, change.exchanged));
    }

    @Override
    public int hashCode() {
        // The fields must stay the same as in equals, which also leaves out the cost.
        return Objects.hash(pos, kind, target, captured, collectDrops, placementPurpose, move, exchanged);
    }

    @Nullable
    public BlockState exchanged() {
        return exchanged;
    }

    @Nullable
    public PlacementCost.Resolved cost() {
        return cost;
    }

    /**
     * What a {@link Kind#MOVE} change carries besides its source position.
     *
     * @param destination      where the block is set down; the change's own {@code pos} is where it is
     *                         picked up from.
     * @param swapDestination  whether the block standing at {@code destination} is exchanged with the
     *                         moved one.
     * @param transform        the transform applied to the moved block.
     * @param group            the group this move belongs to.
     * @param selection        the region the move belongs to.
     */
    public record MoveData(BlockPos destination, BlockState expectedSource, BlockState expectedDestination,
                           boolean swapDestination, ToolTransform transform, int group,
                           BoundingBox selection) {

        /**
         * The group and swapDestination are not checked, so any group number is accepted.
         */
        public MoveData {
            java.util.Objects.requireNonNull(destination, "destination");
            java.util.Objects.requireNonNull(expectedSource, "expectedSource");
            java.util.Objects.requireNonNull(expectedDestination, "expectedDestination");
            java.util.Objects.requireNonNull(transform, "transform");
            java.util.Objects.requireNonNull(selection, "selection");
        }
    }
}
