package lu.zendarix.matter_manipulator.common.build;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.api.ItemRequirement;
import lu.zendarix.matter_manipulator.api.PlacementPurpose;
import lu.zendarix.matter_manipulator.common.integration.IntegrationApplyReport;
import lu.zendarix.matter_manipulator.common.integration.IntegrationDispatcher;
import lu.zendarix.matter_manipulator.common.integration.PreparedPlacement;
import lu.zendarix.matter_manipulator.common.integration.StorageIntegrationException;
import lu.zendarix.matter_manipulator.common.item.ManipulatorItem;
import lu.zendarix.matter_manipulator.common.manipulator.RemoveMode;
import lu.zendarix.matter_manipulator.common.state.CapturedBlock;
import lu.zendarix.matter_manipulator.common.util.InventoryUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Applies block changes to the live world.
 *
 * <p>Every change is checked against the live world and the player's permissions and inventory
 * before anything is changed; a refused change is reported as a skipped {@link Result} with its
 * reason.
 *
 * <p>A configure change rewrites a block's settings. A move shifts a connected group as a whole:
 * every block is taken away first and then set in its new place, with drops suppressed for the
 * group's positions.
 */
public final class WorldOperations {
    /** Flags used when moving blocks: notify clients, skip shape updates, mark the change as a move. */
    private static final int TRANSFER_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE
            | Block.UPDATE_MOVE_BY_PISTON;

    private WorldOperations() {}

    /**
     * Applies one block change to the live world, deciding place and remove changes through
     * {@link #decide} first.
     */
    public static Result apply(ServerPlayer player, ServerLevel level, ItemStack tool, BlockChange change, RemoveMode removeMode) {
        return apply(player, level, tool, change, removeMode, decide(player, level, tool, change, removeMode));
    }

    /**
     * Applies one change with an already made decision. Place and remove changes must carry a
     * decision; configure and move changes are checked for touch permission here instead.
     */
    static Result apply(ServerPlayer player, ServerLevel level, ItemStack tool, BlockChange change, RemoveMode removeMode, @Nullable PlacementDecision decided) {
        // With a decision, REMOVE goes to removal and every other kind goes to place.
        if (decided != null) {
            return change.kind() == BlockChange.Kind.REMOVE
                    ? removeTarget(player, tool, level, change, decided)
                    : place(player, tool, level, change, decided);
        }
        // Move changes are checked again per member by moveRefusal inside moveGroup.
        var untouchable = touchRefusal(player, level, change.pos());
        if (untouchable != null) return Result.skipped(untouchable);
        return switch (change.kind()) {
            case CONFIGURE -> configure(player, tool, level, change);
            case MOVE -> moveGroup(player, level, tool, List.of(change), removeMode);
            case REMOVE, PLACE, PLACE_CAPTURED -> throw new IllegalArgumentException("A " + change.kind() + " needs a decision");
        };
    }

    /**
     * Decides a place, captured place or remove change so that {@link #apply} can act on it.
     * Null for the other kinds, which never carry a decision.
     */
    @Nullable
    static PlacementDecision decide(ServerPlayer player, ServerLevel level, ItemStack tool,
                                    BlockChange change, RemoveMode removeMode) {
        var kind = change.kind();
        if (kind != BlockChange.Kind.PLACE && kind != BlockChange.Kind.PLACE_CAPTURED
                && kind != BlockChange.Kind.REMOVE) {
            return null;
        }
        var untouchable = touchRefusal(player, level, change.pos());
        if (untouchable != null) return PlacementDecision.skip(untouchable);
        return PlacementDecision.of(level, player, change, removeMode, tierCanRemove(tool));
    }

    /** Can the player touch this position? The same check {@link #apply} starts with. */
    public static boolean canTouch(ServerPlayer player, ServerLevel level, BlockPos pos) {
        return touchRefusal(player, level, pos) == null;
    }

    /**
     * Why the player cannot touch this position, or null when they can. {@link #mayBreak} and
     * {@link #mayPlace} are not part of this; they are asked separately.
     */
    @Nullable
    static SkipReason touchRefusal(ServerPlayer player, ServerLevel level, BlockPos pos) {
        PlanStats.count(PlanStats.Counter.TOUCH_CHECKS);
        // A player who may not build, or a position outside the world border, is refused before
        // the chunk is looked at.
        if (!player.mayBuild() || !level.getWorldBorder().isWithinBounds(pos)) return SkipReason.NOT_PERMITTED;
        // An unloaded position is reported rather than loaded for the permission check.
        if (!level.hasChunkAt(pos)) return SkipReason.UNLOADED;
        return level.mayInteract(player, pos) ? null : SkipReason.NOT_PERMITTED;
    }

    /**
     * Does the world let the player remove what is there? Asked through the break event, the same
     * way as when a player breaks the block by hand.
     */
    static boolean mayBreak(ServerPlayer player, ServerLevel level, BlockPos pos) {
        var state = level.getBlockState(pos);
        // Air is always allowed without posting an event.
        return state.isAir()
                || !NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled();
    }

    /** Does the world let the player put this block here? Asked just before it is set. */
    static boolean mayPlace(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState placed) {
        var replaced = BlockSnapshot.create(level.dimension(), level, pos);
        // The block below is reported as placed against, whatever face the block would really be
        // placed on.
        var placedAgainst = level.getBlockState(pos.below());
        return !NeoForge.EVENT_BUS.post(new PendingPlaceEvent(replaced, placedAgainst, player, placed)).isCanceled();
    }

    /**
     * Is each position one the player may touch and break? The first refusal found is returned,
     * before anything is changed.
     */
    @Nullable
    private static SkipReason sideEffectRefusal(ServerPlayer player, net.minecraft.server.level.ServerLevel level,
                                                java.util.Set<BlockPos> positions) {
        for (var pos : positions) {
            var untouchable = touchRefusal(player, level, pos);
            if (untouchable != null) return untouchable;
            if (!mayBreak(player, level, pos)) return SkipReason.PROTECTED;
        }
        return null;
    }

    /**
     * A place event that reports the block about to be placed, with the player as the placer, so
     * listeners can cancel on it.
     */
    private static final class PendingPlaceEvent extends BlockEvent.EntityPlaceEvent {
        private final BlockState placed;

        PendingPlaceEvent(BlockSnapshot replaced, BlockState placedAgainst, ServerPlayer player, BlockState placed) {
            super(replaced, placedAgainst, player);
            this.placed = placed;
        }

        /**
         * Both getters return the new state, so listeners judge the block being placed rather than
         * the replaced snapshot.
         */
        public BlockState getPlacedBlock() { return placed; }

        /** The state about to be placed, not the state currently at the position. */
        public BlockState getState() {
            return placed;
        }
    }

    /** Can this tool's tier remove blocks? */
    static boolean tierCanRemove(ItemStack tool) {
        // Any tool that is not a ManipulatorItem cannot remove.
        return tool.getItem() instanceof ManipulatorItem item && item.tier().canRemove();
    }

    /**
     * Places one decided block change: pays its cost, checks protections, removes a displaced
     * block, sets the target state and applies captured integration data. Every refusal after
     * payment refunds what was taken.
     */
    private static Result place(ServerPlayer player, ItemStack tool, ServerLevel level, BlockChange change,
                                PlacementDecision decision) {
        if (decision.skipped()) return Result.skipped(decision.reason(), decision.detail());
        if (decision.action() == PlacementDecision.Action.NOOP) return Result.unchanged();

        var pos = change.pos();
        var captured = change.captured();
        if (decision.action() == PlacementDecision.Action.RECONFIGURE) {
            // The delta is taken against the block as it stands now.
            var live = IntegrationDispatcher.capture(level, pos, level.getBlockState(pos));
            return reconfigure(player, tool, level, pos, live,
                    IntegrationDispatcher.reconfiguration(live, captured.compat()));
        }

        var purpose = change.placementPurpose();
        var target = change.target().resolve();

        // A replaced block is removed first unless it is replaceable and has no block entity.
        var needsRemoval = decision.action() == PlacementDecision.Action.REPLACE
                && (!PlacementDecision.Existing.at(level, player, pos, target).replaceable()
                    || level.getBlockEntity(pos) != null);

        var cost = PlacementCost.resolved(change, PlacementCost.INTEGRATIONS).cost();
        if (!cost.placeable()) return Result.skipped(SkipReason.UNSUPPORTED_COST);

        // A companion block (such as the upper half of a two-block plant) needs its primary block.
        var companion = cost instanceof BlockCost.Companion found ? found : null;
        // Checked before payment, so a missing primary costs nothing.
        if (companion != null && !companion.hasPrimary(level, pos)) {
            return Result.skipped(SkipReason.COMPANION_MISSING);
        }

        // Collected before any item is taken, so a refusal here costs nothing.
        var sideEffects = captured == null
                ? java.util.Set.<BlockPos>of()
                : IntegrationDispatcher.additionalChangedPositions(
                        level, pos, target, captured.compat(), purpose);
        if (sideEffects == null) return Result.skipped(SkipReason.CONFIGURATION_REFUSED);

        var required = PlacementCost.consumedRequirements(cost, purpose);
        var consumed = InventoryUtil.consumeForPlacement(player, tool, required);
        // The required items are put in the result so the caller can report what was missing.
        if (consumed == null) return new Result(Outcome.SKIPPED, SkipReason.MISSING_ITEMS, required, false);

        // The ternary binds looser than ||, so either a refused break of the displaced block or a
        // refused place gives PROTECTED; only when both pass are the side-effect positions
        // checked. This runs after payment, so any refusal must go through the refund below.
        var refusal = (needsRemoval && !mayBreak(player, level, pos))
                || !mayPlace(player, level, pos, target)
                ? SkipReason.PROTECTED : sideEffectRefusal(player, level, sideEffects);
        if (refusal != null) {
            InventoryUtil.refundPlacement(player, tool, consumed);
            return Result.skipped(refusal);
        }

        // Storage interactions are prepared before the world changes; a storage failure refunds
        // the payment and propagates.
        PreparedPlacement prepared;
        try {
            // Nothing is prepared without captured data or for a purpose that does not prepare
            // integrations.
            prepared = captured == null || !purpose.preparesIntegrations()
                    ? null
                    : IntegrationDispatcher.preparePlacement(player, tool, target, captured, purpose);
        } catch (StorageIntegrationException exception) {
            InventoryUtil.refundAfterStorageFailure(player, tool, consumed, exception);
            // The payment is refunded before the exception is rethrown to the caller.
            throw exception;
        }

        // The displaced block's drops are collected for the player.
        if (needsRemoval && !remove(player, tool, level, pos, true)) {
            InventoryUtil.refundPlacement(player, tool, consumed);
            refundPrepared(player, tool, prepared);
            return Result.skipped(SkipReason.WORLD_REFUSED);
        }

        // The removal may have changed the surroundings, so the primary block is checked again.
        if (companion != null && !companion.hasPrimary(level, pos)) {
            InventoryUtil.refundPlacement(player, tool, consumed);
            refundPrepared(player, tool, prepared);
            return Result.skipped(SkipReason.COMPANION_MISSING);
        }

        // UPDATE_ALL: neighbours are notified and clients updated.
        var placed = level.setBlock(pos, target, Block.UPDATE_ALL);
        if (!placed) {
            InventoryUtil.refundPlacement(player, tool, consumed);
            refundPrepared(player, tool, prepared);
            return Result.skipped(SkipReason.WORLD_REFUSED);
        }

        var missing = new java.util.ArrayList<ItemRequirement>();
        var warnings = new java.util.ArrayList<Warning>();
        if (prepared != null) missing.addAll(prepared.missingRequirements());
        if (captured != null) {
            // The prepared payloads replace the captured integration data; the state and block
            // entity stay as captured.
            var toApply = prepared == null ? captured
                    : new CapturedBlock(captured.state(), captured.blockEntity(), prepared.payloads());
            // Whatever the block refuses is given back to the player and reported as missing.
            var report = applyCaptured(level, pos, player, toApply, stack -> {
                InventoryUtil.giveOrDrop(player, tool, stack);
                missing.add(ItemRequirement.exact(stack));
            }, purpose);
            // A paid placement whose integrations rejected everything is taken back and refunded.
            if (purpose.consumesItems() && report.rejectedEntirely() && removeRejected(level, pos, target)) {
                InventoryUtil.refundPlacement(player, tool, consumed);
                refundPrepared(player, tool, prepared);
                return Result.skipped(SkipReason.INTEGRATION_REJECTED, report.rejectionReason());
            }
            for (var warning : report.warnings()) warnings.add(new Warning(warning, pos));
            // Items prepared for integrations that left the block unchanged go back to the player.
            if (prepared != null) {
                for (var id : report.rejectedUnchanged()) {
                    // An integration that took nothing has no entry, so it refunds nothing.
                    for (var stack : prepared.consumedByIntegration().getOrDefault(id, List.of())) {
                        // A copy goes to the player, and the original stack is recorded as
                        // missing.
                        InventoryUtil.giveOrDrop(player, tool, stack.copy());
                        missing.add(ItemRequirement.exact(stack));
                    }
                }
            }
        }
        syncCaptured(level, pos);
        return new Result(Outcome.APPLIED, null, missing, false, null, warnings);
    }

    /**
     * Gives the block its captured settings without moving it, if the block at the position is
     * still the expected one.
     */
    private static Result configure(ServerPlayer player, ItemStack tool, ServerLevel level, BlockChange change) {
        var captured = change.captured();
        var target = change.target().tryResolve();

        // Without integration data or a resolvable target there is nothing to configure, and
        // WORLD_REFUSED is reported.
        if (captured.hasCompat() && !target.isEmpty()) {
            // The block may have changed since the change was planned.
            if (!level.getBlockState(change.pos()).is(target.get().getBlock())) {
                return Result.skipped(SkipReason.WORLD_CHANGED);
            }
            // What the block holds now, not what it held when the change was planned.
            var live = IntegrationDispatcher.capture(level, change.pos(), level.getBlockState(change.pos()));
            return reconfigure(player, tool, level, change.pos(), live, captured.compat());
        }
        return Result.skipped(SkipReason.WORLD_REFUSED);
    }

    /**
     * Applies a configuration once the positions it changes have been checked for the player.
     * {@code live} is what the block holds now; {@code values} are the settings to apply.
     */
    private static Result reconfigure(ServerPlayer player, ItemStack tool, ServerLevel level, BlockPos pos,
                                      CompoundTag live, CompoundTag values) {
        // An empty delta changes nothing, so it needs no permission check.
        if (!IntegrationDispatcher.reconfiguration(live, values).isEmpty()) {
            var sideEffects = IntegrationDispatcher.additionalChangedPositions(
                    level, pos, level.getBlockState(pos), values, PlacementPurpose.RECONFIGURE);
            if (sideEffects == null) return Result.skipped(SkipReason.CONFIGURATION_REFUSED);
            // The block itself must be breakable before its side-effect positions are checked.
            var refusal = mayBreak(player, level, pos) ? sideEffectRefusal(player, level, sideEffects)
                                                       : SkipReason.PROTECTED;
            if (refusal != null) return Result.skipped(refusal);
        }

        // The full values are applied; the delta only decides whether the permission checks run.
        var report = IntegrationDispatcher.apply(
                level, pos, player, values, stack -> InventoryUtil.giveOrDrop(player, tool, stack),
                PlacementPurpose.RECONFIGURE);
        // Sent after the apply so clients see the finished state.
        syncCaptured(level, pos);
        return report.successfulFor(PlacementPurpose.RECONFIGURE) ? Result.reconfigured()
                : Result.skipped(SkipReason.CONFIGURATION_REFUSED);
    }

    // ── MOVE ──

    /** Decides and applies a move group in one step. */
    public static Result moveGroup(ServerPlayer player, ServerLevel level, ItemStack tool,
                                   List<BlockChange> moves, RemoveMode removeMode) {
        var prepared = new PreparedMove(moves, removeMode);
        // The same tick, 0, is passed to prepare and commit.
        prepared.prepare(player, level, 0, PreparationBudget.UNLIMITED.slice(1));
        return commitMove(player, level, prepared, 0);
    }

    /**
     * Commits a prepared move group. Every source is cleared before anything is placed; if the
     * transfer fails, the group is rolled back to its original blocks. {@code tick} is the tick
     * the group was checked in; a group not checked in this tick is checked again first.
     */
    static Result commitMove(ServerPlayer player, ServerLevel level, PreparedMove prepared, int tick) {
        if (prepared.refusal() != null) {
            return Result.skipped(prepared.refusal().reason(), prepared.refusal().detail());
        }
        var moves = prepared.moves();

        // Skipped when the group was already checked in this tick; otherwise every member is
        // checked again, and the first refusal skips the whole group before anything is read or
        // changed.
        if (!prepared.checkedIn(tick)) {
        long checkStarted = PlanStats.start();
        try {
            for (var change : moves) {
                var refused = moveRefusal(player, level, change, prepared.sources(), prepared.destinations(), prepared.removeMode());
                if (refused != null) return Result.skipped(refused.reason(), refused.detail());
            }
        } finally {
            PlanStats.end(PlanStats.Section.MOVE_CHECK, checkStarted);
        }
        }

        // The whole group is read from the world before any of it changes; a failed read
        // changes nothing.
        PreparedMove.Captured captured;
        try {
            // LinkageError is caught as well as RuntimeException, so a failure in integration code
            // refuses the move rather than escaping. Nothing has been changed yet.
            captured = prepared.capture(level);
        } catch (RuntimeException | LinkageError exception) {
            MatterManipulator.LOGGER.error("Could not capture live move state at {}", moves.get(0).pos(), exception);
            return Result.skipped(SkipReason.WORLD_REFUSED);
        }
        var originals = captured.originals();
        var placements = captured.placements();

        long protectionStarted = PlanStats.start();
        try {
            // Every break and place is asked before the first block changes, so a protection
            // refusal leaves the world untouched.
            for (var original : originals) {
                if (!mayBreak(player, level, original.pos())) return Result.skipped(SkipReason.PROTECTED);
            }
            for (var placement : placements) {
                if (!mayPlace(player, level, placement.pos(), placement.state())) return Result.skipped(SkipReason.PROTECTED);
            }
        } finally {
            PlanStats.end(PlanStats.Section.MOVE_PROTECTION, protectionStarted);
        }
        // Originals are sorted as well, which fixes the order of rollback writes.
        sortForPlacement(level, originals);
        sortForPlacement(level, placements);

        // Placements go in first, then originals. A position that is both a source and a
        // destination is kept once, and the insertion order fixes the order of rollback clearing
        // and neighbour updates.
        var touched = new LinkedHashSet<BlockPos>();
        for (var placement : placements) touched.add(placement.pos());
        for (var original : originals) touched.add(original.pos());

        // Drops are suppressed for every position the move touches.
        var membership = new LongOpenHashSet(touched.size());
        touched.forEach(pos -> membership.add(pos.asLong()));
        boolean moved = false;
        var warnings = new java.util.ArrayList<Warning>();
        // Removed sources drop nothing, because they are placed again elsewhere. The guard closes
        // before rollback opens its own.
        try (var ignored = BlockDropGuard.suppress(level.dimension(), membership)) {
            moved = transfer(level, player, originals, placements, warnings);
        } catch (RuntimeException | LinkageError exception) {
            // A failed transfer leaves unknown state behind, so it is rolled back below.
            MatterManipulator.LOGGER.error("Failed to move block group at {}; rolling it back",
                    moves.get(0).pos(), exception);
        }

        List<Transfer> unrestored = List.of();
        if (!moved) {
            long rollbackStarted = PlanStats.start();
            // The rollback runs under the same suppression, so clearing a half-moved group drops
            // no items.
            try (var ignored = BlockDropGuard.suppress(level.dimension(), membership)) {
                unrestored = rollback(level, player, touched, originals);
            }
            PlanStats.end(PlanStats.Section.MOVE_ROLLBACK, rollbackStarted);
        }

        // Neighbour shapes are updated only once the whole group is settled, after success or
        // rollback, so no member reacts to a half-finished move.
        long neighboursStarted = PlanStats.start();
        updateNeighbours(level, touched);
        PlanStats.end(PlanStats.Section.MOVE_NEIGHBOURS, neighboursStarted);

        for (var settled : moved ? placements : originals) {
            // On success unrestored is empty. On rollback a Transfer is matched by record
            // equality, so an original that could not be written back gets no afterTransfer call.
            // Neither does a position whose block no longer matches.
            if (settled.blockEntity() != null && !unrestored.contains(settled)
                    && level.getBlockState(settled.pos()).is(settled.state().getBlock())) {
                IntegrationDispatcher.afterTransfer(level, settled.pos(), moved);
            }
        }

        // The result carries rollbackFailed = true, so callers can tell a broken group from a
        // plain refusal.
        if (!unrestored.isEmpty()) {
            for (var original : unrestored) {
                MatterManipulator.LOGGER.error(
                        "MOVE rollback could not restore {} at {}; the position now holds {}",
                        original.state(), original.pos(), level.getBlockState(original.pos()));
            }
            return Result.unrestored();
        }
        return moved ? new Result(Outcome.APPLIED, null, List.of(), false, null, warnings)
                : Result.skipped(SkipReason.WORLD_REFUSED);
    }

    /**
     * Whether one change of a group is still valid against the live world; a skipped decision
     * with the reason when it is not, null when it is.
     */
    @Nullable
    static PlacementDecision moveRefusal(ServerPlayer player, ServerLevel level, BlockChange change,
                                         LongSet sources, LongSet destinations, RemoveMode removeMode) {
        var move = change.move();
        var sourcePos = change.pos();
        var destinationPos = move.destination();
        var untouchable = touchRefusal(player, level, sourcePos);
        if (untouchable == null) untouchable = touchRefusal(player, level, destinationPos);
        if (untouchable != null) return PlacementDecision.skip(untouchable);
        // This is full state equality, so a changed property counts as a changed world.
        if (!level.getBlockState(sourcePos).equals(move.expectedSource())) return PlacementDecision.skip(SkipReason.WORLD_CHANGED);
        // Moving blocks the capture policy refuses is treated as a policy refusal.
        if (!BlockCapture.canCapture(level, sourcePos)) return PlacementDecision.skip(SkipReason.POLICY);
        // A destination that is another member's source is vacated by the move itself.
        if (sources.contains(destinationPos.asLong())) return null;
        if (!level.getBlockState(destinationPos).equals(move.expectedDestination())) return PlacementDecision.skip(SkipReason.WORLD_CHANGED);
        var existing = PlacementDecision.Existing.at(level, player, destinationPos, move.expectedSource());
        // A swap is only possible when no other member moves into this source.
        var canSwap = move.swapDestination() && !destinations.contains(sourcePos.asLong());
        var decision = PlacementDecision.moveDestination(existing, removeMode, canSwap);
        return decision.skipped() ? decision : null;
    }

    /** Full blocks first, then bottom to top. */
    private static void sortForPlacement(ServerLevel level, List<Transfer> transfers) {
        // Example: a torch at y=60 and stone at y=70 give stone (key 0) before the torch (key 1),
        // even though the stone is higher. Among full blocks, y=60 comes before y=70.
        transfers.sort(Comparator.<Transfer>comparingInt(transfer ->
                transfer.state().isCollisionShapeFullBlock(level, transfer.pos()) ? 0 : 1)
                .thenComparingInt(transfer -> transfer.pos().getY()));
    }

    private static boolean transfer(ServerLevel level, ServerPlayer player, List<Transfer> originals,
                                    List<Transfer> placements, List<Warning> warnings) {
        long clearStarted = PlanStats.start();
        // Every source is cleared before any destination is set, so a member moving into another
        // member's source never overwrites a block still waiting to move. On the first failure
        // false is returned and commitMove rolls the whole group back.
        for (var original : originals) {
            if (!removeForTransfer(level, original.pos(), player)) return false;
        }
        PlanStats.end(PlanStats.Section.MOVE_CLEAR, clearStarted);
        for (var placement : placements) {
            if (!placeTransferred(level, player, placement, warnings)) return false;
        }
        // Every placed block must still stand once the whole group is placed.
        long survivalStarted = PlanStats.start();
        try {
            // Survival is checked only after every member is placed, because a block may rest on a
            // member placed after it. A block entity that was expected but is missing also counts
            // as a failure.
            for (var placement : placements) {
                if (!standsAsPlaced(level, placement)) return false;
            }
        } finally {
            PlanStats.end(PlanStats.Section.MOVE_SURVIVAL, survivalStarted);
        }
        return true;
    }

    private static boolean standsAsPlaced(ServerLevel level, Transfer placement) {
        var pos = placement.pos();
        var current = level.getBlockState(pos);
        return current.is(placement.state().getBlock())
                && current.canSurvive(level, pos)
                && (placement.blockEntity() == null || level.getBlockEntity(pos) != null);
    }

    private static List<Transfer> rollback(ServerLevel level, ServerPlayer player, Collection<BlockPos> touched,
                                   List<Transfer> originals) {
        // All touched positions are cleared before any original is written back, so a restored
        // block cannot be overwritten by a later clear.
        for (var pos : touched) {
            try {
                removeForTransfer(level, pos, player);
            } catch (RuntimeException | LinkageError exception) {
                // Every position is cleared before any is written back; one failure does not stop the rest.
                MatterManipulator.LOGGER.error("MOVE rollback could not clear {}", pos, exception);
            }
        }
        var unrestored = new java.util.ArrayList<Transfer>();
        for (var original : originals) {
            try {
                // A refusal and an exception are both recorded as unrestored, and the loop carries
                // on. Warnings from the restore go to a throwaway list.
                if (!placeTransferred(level, player, original, new java.util.ArrayList<>())) {
                    unrestored.add(original);
                }
            } catch (RuntimeException | LinkageError exception) {
                MatterManipulator.LOGGER.error("MOVE rollback failed at {}", original.pos(), exception);
                unrestored.add(original);
            }
        }
        return unrestored;
    }

    private static void updateNeighbours(ServerLevel level, Collection<BlockPos> positions) {
        for (var pos : positions) {
            var state = level.getBlockState(pos);
            state.updateNeighbourShapes(level, pos, Block.UPDATE_ALL);
            state.updateIndirectNeighbourShapes(level, pos, Block.UPDATE_ALL);
            level.blockUpdated(pos, state.getBlock());
        }
    }

    /** Restores one captured block, including its complete entity state. */
    private static boolean placeTransferred(ServerLevel level, ServerPlayer player, Transfer transfer,
                                            List<Warning> warnings) {
        var pos = transfer.pos();
        long placeStarted = PlanStats.start();
        // TRANSFER_FLAGS is 2 | 16 | 64 = 82. It lacks UPDATE_NEIGHBORS (1), so no neighbour
        // reacts while the group is half moved; commitMove runs updateNeighbours once at the end
        // instead.
        if (!level.setBlock(pos, transfer.state(), TRANSFER_FLAGS)) return false;
        if (transfer.blockEntity() != null) {
            var tag = transfer.blockEntity();
            // The tag is rewritten in place so the loaded entity takes the new position rather
            // than the captured source. The same tag object now holds the destination coordinates.
            tag.putInt("x", pos.getX());
            tag.putInt("y", pos.getY());
            tag.putInt("z", pos.getZ());
            // Most block entities load the data in place; some blocks need their block entity
            // created by their integration instead.
            final BlockEntity entity;
            if (IntegrationDispatcher.createsTransferredBlockEntity(transfer.state())) {
                entity = IntegrationDispatcher.createTransferredBlockEntity(level, pos, transfer.state(), tag);
                // The created entity must sit at this position. The old entity is removed first,
                // and the set is confirmed by reading it back.
                if (entity == null || !entity.getBlockPos().equals(pos)) return false;
                level.removeBlockEntity(pos);
                level.setBlockEntity(entity);
                if (level.getBlockEntity(pos) != entity) return false;
            } else {
                entity = level.getBlockEntity(pos);
                if (entity == null) return false;
                entity.loadWithComponents(tag, level.registryAccess());
            }
            entity.setChanged();
        }
        PlanStats.end(PlanStats.Section.MOVE_PLACE, placeStarted);

        // With no integration data the block is complete once its entity is loaded.
        if (transfer.compat().isEmpty()) return true;
        long verifyStarted = PlanStats.start();
        try {
            // Refunds are ignored: the moved block keeps its own contents.
            var report = IntegrationDispatcher.apply(level, pos, player, transfer.compat(), stack -> {}, PlacementPurpose.MOVE_TRANSFER);
            for (var warning : report.warnings()) warnings.add(new Warning(warning, pos));
            return report.successfulFor(PlacementPurpose.MOVE_TRANSFER);
        } finally {
            PlanStats.end(PlanStats.Section.MOVE_VERIFY, verifyStarted);
        }
    }

    /** Removes a block being moved from its vacated position. */
    private static boolean removeForTransfer(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // An empty position counts as already cleared.
        if (level.getBlockState(pos).isAir()) return true;
        // Anything the integration releases here is discarded, because the moved block keeps its
        // contents.
        IntegrationDispatcher.beforeRemove(level, pos, player, false, ignored -> {});
        if (level.getBlockEntity(pos) != null) level.removeBlockEntity(pos);
        return level.setBlock(pos, Blocks.AIR.defaultBlockState(), TRANSFER_FLAGS);
    }

    /** One captured block: its state, its block entity data and its integration data. */
    record Transfer(BlockPos pos, BlockState state, @Nullable CompoundTag blockEntity, CompoundTag compat) {
        public @Nullable CompoundTag blockEntity() { return blockEntity; }
    }

    /**
     * Applies captured integration data to the block, if it has any. Anything an integration
     * rejects is handed to {@code refund}.
     */
    private static IntegrationApplyReport applyCaptured(ServerLevel level, BlockPos pos, ServerPlayer player,
                                                        CapturedBlock captured, Consumer<ItemStack> refund,
                                                        PlacementPurpose purpose) {
        return captured.hasCompat()
                ? IntegrationDispatcher.apply(level, pos, player, captured.compat(), refund, purpose)
                : IntegrationApplyReport.NONE;
    }

    /**
     * Clears the position a rejected placement left holding the block, only if it still holds
     * that block. Drops are suppressed.
     */
    private static boolean removeRejected(ServerLevel level, BlockPos pos, BlockState placed) {
        // A position whose block has changed since the placement is left as it is.
        if (!level.getBlockState(pos).is(placed.getBlock())) return false;
        try (var ignored = BlockDropGuard.suppress(level.dimension(), LongSet.of(pos.asLong()))) {
            return level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /** Marks the block entity changed and sends the block to clients again. */
    private static void syncCaptured(ServerLevel level, BlockPos pos) {
        var entity = level.getBlockEntity(pos);
        if (entity != null) entity.setChanged();
        var state = level.getBlockState(pos);
        // UPDATE_CLIENTS sends the block to clients only, with no neighbour update.
        level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
    }

    /** Refunds every stack a {@link PreparedPlacement} took for its integrations. */
    private static void refundPrepared(ServerPlayer player, ItemStack tool, @Nullable PreparedPlacement prepared) {
        if (prepared == null) return;
        for (var taken : prepared.consumedByIntegration().values()) {
            InventoryUtil.refundPlacement(player, tool, taken);
        }
    }

    // ── Shared ──

    /** Removes the block of a decided remove change. */
    private static Result removeTarget(ServerPlayer player, ItemStack tool, ServerLevel level,
                                       BlockChange change, PlacementDecision decision) {
        if (decision.skipped()) return Result.skipped(decision.reason(), decision.detail());
        if (decision.action() == PlacementDecision.Action.NOOP) return Result.unchanged();
        if (!mayBreak(player, level, change.pos())) return Result.skipped(SkipReason.PROTECTED);
        return remove(player, tool, level, change.pos(), change.collectDrops()) ? Result.success()
                : Result.skipped(SkipReason.WORLD_REFUSED);
    }

    /**
     * Removes one block and gives the player what it dropped and carried. Drops are only handed
     * out once the block is actually gone; contents released by integrations are always returned.
     */
    private static boolean remove(ServerPlayer player, ItemStack tool, ServerLevel level,
                                  BlockPos pos, boolean collectDrops) {
        var state = level.getBlockState(pos);
        // Air or a block the policy refuses changes nothing and returns false.
        if (state.isAir() || !BlockPolicy.canManipulate(level, pos, state)) return false;
        // Ores never yield drops.
        boolean collect = collectDrops && !state.is(Tags.Blocks.ORES);
        // Plain drops and drops that carry contents are returned in different ways.
        var loot = new java.util.ArrayList<ItemStack>();
        var contentLoot = new java.util.ArrayList<ItemStack>();
        if (collect) {
            // Drops are computed while the block and its block entity still stand.
            for (var drop : Block.getDrops(state, level, pos, level.getBlockEntity(pos), player, ItemStack.EMPTY)) {
                boolean carriesContents = storesItems(drop)
                        || IntegrationDispatcher.dropCarriesContents(level, pos, player, drop);
                (carriesContents ? contentLoot : loot).add(drop.copy());
            }
        }
        var contents = new java.util.ArrayList<ItemStack>();
        // World drops at this position are captured when collecting and suppressed otherwise.
        var guard = collect
                ? BlockDropGuard.capture(level.dimension(), LongSet.of(pos.asLong()))
                : BlockDropGuard.suppress(level.dimension(), LongSet.of(pos.asLong()));
        try {
            IntegrationDispatcher.beforeRemove(level, pos, player, collect, extracted -> contents.add(extracted.copy()));
            return level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        } finally {
            guard.close();
            // Drops the world produced at this position are returned as contents, whether or not
            // collection was asked for.
            contents.addAll(guard.takeCaptured());
            // Drops are only paid out if the block actually left.
            if (!level.getBlockState(pos).is(state.getBlock())) {
                loot.forEach(drop -> InventoryUtil.giveOrDrop(player, tool, drop));
                contentLoot.forEach(drop -> InventoryUtil.returnContents(player, tool, drop));
            }
            // Contents released by integrations are returned even when setBlock refused.
            contents.forEach(stack -> InventoryUtil.returnContents(player, tool, stack));
        }
    }

    /**
     * Whether a dropped item carries items of its own: a non-empty container component, or block
     * entity data with a non-empty item list.
     */
    static boolean storesItems(ItemStack drop) {
        if (drop.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).nonEmptyItems().iterator().hasNext()) {
            return true;
        }
        var data = drop.get(DataComponents.BLOCK_ENTITY_DATA);
        // Only a non-empty "Items" list of compounds counts; other block entity data does not.
        return data != null && !data.copyTag().getList("Items", Tag.TAG_COMPOUND).isEmpty();
    }

    // ── Result types ──

    public enum Outcome {
        APPLIED,
        UNCHANGED,
        RECONFIGURED,
        SKIPPED
    }

    /** A non-fatal note attached to an applied change. */
    public record Warning(String translationKey, BlockPos pos) {}

    /** The result of applying one change. */
    public record Result(
            Outcome outcome,
            @Nullable SkipReason skipReason,
            List<ItemRequirement> missingRequirements,
            boolean rollbackFailed,
            @Nullable Component skipDetail,
            List<Warning> warnings) {
        public Result {
            // A null requirement list becomes empty. List.copyOf makes both lists unmodifiable and
            // throws on a null warnings list or null elements.
            missingRequirements = missingRequirements == null ? List.of() : List.copyOf(missingRequirements);
            warnings = List.copyOf(warnings);
        }

        public Result(Outcome outcome, @Nullable SkipReason skipReason,
                      List<ItemRequirement> missingRequirements, boolean rollbackFailed) {
            this(outcome, skipReason, missingRequirements, rollbackFailed, null, List.of());
        }

        public boolean applied() {
            return outcome == Outcome.APPLIED;
        }

        public static Result success() {
            return new Result(Outcome.APPLIED, null, List.of(), false);
        }

        public static Result unchanged() {
            return new Result(Outcome.UNCHANGED, null, List.of(), false);
        }

        public static Result reconfigured() {
            return new Result(Outcome.RECONFIGURED, null, List.of(), false);
        }

        public static Result skipped(SkipReason reason) {
            return new Result(Outcome.SKIPPED, reason, List.of(), false);
        }

        public static Result skipped(SkipReason reason, @Nullable Component detail) {
            return new Result(Outcome.SKIPPED, reason, List.of(), false, detail, List.of());
        }

        public static Result unrestored() {
            return new Result(Outcome.SKIPPED, SkipReason.WORLD_REFUSED, List.of(), true);
        }

        @Nullable
        public SkipReason skipReason() { return skipReason; }
        @Nullable
        public Component skipDetail() { return skipDetail; }
    }
}
