/*
 * Holds a group of block moves that is checked member by member over as many ticks as the
 * preparation slices allow, then captured as one. prepare walks the members in order, asks
 * WorldOperations.moveRefusal and the integration state transform about each, keeps the
 * transformed state, and stops the whole group at the first refusal. Once every member is
 * prepared, capture reads each source and any occupied destination into transfers, rewrites block
 * entity tags and integration data for the new position and orientation, and pairs what was there
 * with what gets placed. The prepared count, the check tick and the refusal are the state these
 * calls share.
 */
package lu.zendarix.matter_manipulator.common.build;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import lu.zendarix.matter_manipulator.api.IntegrationContext;
import lu.zendarix.matter_manipulator.common.integration.IntegrationDispatcher;
import lu.zendarix.matter_manipulator.common.manipulator.RemoveMode;
import lu.zendarix.matter_manipulator.common.manipulator.ToolTransform;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/// A group of moves that is checked across ticks and then committed as one.
public final class PreparedMove {
    /**
     * Added once for each block entity a move touches; commitWeight counts the source and the
     * destination separately, so moving a chest onto another chest costs 1 + 4 + 4 = 9.
     */
    static final int BLOCK_ENTITY_WEIGHT = 4;
    static final int INTEGRATION_WEIGHT = 4;

    private final List<BlockChange> moves;
    private final RemoveMode removeMode;
    /**
     * Positions are packed with BlockPos.asLong so moveRefusal can test whether a spot belongs to
     * this group; equal positions collapse, so a set can be smaller than the move list.
     */
    private final LongSet sources;
    private final LongSet destinations;
    private final int weight;

    /**
     * The transformed state for each move, at the same index as in moves; an entry stays null
     * until prepare reaches its member, and capture reads every entry.
     */
    private final BlockState[] targets;

    /// How many members have been checked and transformed so far.
    private int prepared;

    /// The tick the first member was checked on.
    private int checkedTick = -1;

    /**
     * Set at the first refused member; once set, done() is true and later prepare calls return at
     * once without touching the slice.
     */
    @Nullable
    private PlacementDecision refusal;

    /// How long preparing this group took.
    private long nanos;

    /**
     * The weight is summed once here from the expected states, so later changes in the world do
     * not alter what committing this group is charged.
     */
    PreparedMove(List<BlockChange> moves, RemoveMode removeMode) {
        this.moves = List.copyOf(moves);
        this.removeMode = removeMode;
        this.sources = new LongOpenHashSet(moves.size());
        this.destinations = new LongOpenHashSet(moves.size());
        for (BlockChange change : moves) {
            this.sources.add(change.pos().asLong());
            this.destinations.add(change.move().destination().asLong());
        }
        this.targets = new BlockState[moves.size()];

        int weight = 0;
        for (BlockChange change : moves)
            weight += commitWeight(change);
        this.weight = weight;
    }

    /// What committing one move costs: one for the block itself, more for each block entity and integration involved.
    public static int commitWeight(BlockChange change) {
        BlockChange.MoveData move = change.move();
        BlockState source = move.expectedSource();
        // For example, a source with a block entity and a block integration moving onto a
        // destination that also has a block entity costs 1 + 4 + 4 + 4 = 13.
        int weight = 1;
        if (source.hasBlockEntity())
            weight += BLOCK_ENTITY_WEIGHT;
        if (IntegrationDispatcher.hasBlockIntegration(source))
            weight += INTEGRATION_WEIGHT;
        if (move.expectedDestination().hasBlockEntity())
            weight += BLOCK_ENTITY_WEIGHT;
        return weight;
    }

    /// What was there before the move, and what the move places.
    record Captured(
        List<WorldOperations.Transfer> originals,
        List<WorldOperations.Transfer> placements) {
    }

    /// Checks and transforms members while the slice allows. Returns false when the slice ran out before the group was done; the first refused member stops the whole group.
    boolean prepare(ServerPlayer player, ServerLevel level, int tick, PreparationBudget.Slice slice) {
        // Checked before the slice opens, so a finished or refused group spends none of the tick's
        // time.
        if (done())
            return true;

        // Closing in the finally block counts the elapsed time even when the loop returns early or
        // a check throws.
        slice.open();
        try {
            while (prepared < moves.size()) {
                // When the slice refuses, the member at index prepared is still unchecked, and the
                // next call resumes with it.
                if (!slice.take())
                    return false;

                // Only the first member records its tick, so a group whose checks span several
                // ticks keeps the tick it started on.
                if (prepared == 0)
                    checkedTick = tick;

                BlockChange change = moves.get(prepared);
                PlacementDecision refused = WorldOperations.moveRefusal(player, level, change, sources, destinations, removeMode);
                // A refusal ends preparation with true, as the group is now done; prepared stays
                // where it was.
                if (refused != null) {
                    this.refusal = refused;
                    return true;
                }

                BlockChange.MoveData move = change.move();
                Optional<BlockState> target = IntegrationDispatcher.transformState(move.expectedSource(), move.transform());
                // An empty result means the block has no state for this rotation or mirror, which
                // refuses the whole group.
                if (target.isEmpty()) {
                    this.refusal = PlacementDecision.skip(SkipReason.ORIENTATION);
                    return true;
                }

                // The target is stored before prepared grows, so prepared always counts members
                // whose target is set.
                targets[prepared] = target.get();
                prepared++;
                PlanStats.count(PlanStats.Counter.MOVE_MEMBERS_PREPARED);
            }
            return true;
        } finally {
            long spent = slice.close();
            this.nanos += spent;
            PlanStats.add(PlanStats.Section.MOVE_PREPARE, spent);
        }
    }

    /// Whether every member has been checked, starting on this tick.
    boolean checkedIn(int tick) {
        // A group checked over ticks 10 and 11 answers false for tick 11, because checkedTick
        // stays 10.
        return prepared == moves.size() && checkedTick == tick;
    }

    /// Captures the sources and whatever occupies their destinations, and builds what is placed instead.
    Captured capture(ServerLevel level) {
        long startedAt = PlanStats.start();
        try {
            var originals = new ArrayList<WorldOperations.Transfer>(moves.size());
            var placements = new ArrayList<WorldOperations.Transfer>(moves.size());

            for (int i = 0; i < moves.size(); i++) {
                BlockChange change = moves.get(i);
                BlockChange.MoveData move = change.move();
                BlockState state = move.expectedSource();

                // The source is captured with the move's selection, which is handed to the
                // integration capture; displaced blocks below are captured with none.
                WorldOperations.Transfer source = capture(level, change.pos(), state, move.selection());
                CompoundTag placed = source.blockEntity();
                CompoundTag compat = source.compat();

                // Block entities that refer to positions are rewritten for where they land.
                ToolTransform transform = move.transform();
                // The relocation receives the destinations map of this member, so references
                // inside the selection can follow the blocks to where they land.
                if (placed != null && IntegrationDispatcher.hasBlockEntityRelocation(state)) {
                    long relocationStart = PlanStats.start();
                    placed = IntegrationDispatcher.relocateBlockEntity(
                        new IntegrationContext.Relocation(
                            state,
                            level.dimension(),
                            change.pos(),
                            move.destination(),
                            transform,
                            destinations(change)
                        ),
                        placed
                    );
                    PlanStats.end(PlanStats.Section.TRANSFORM_BLOCK_ENTITY, relocationStart);
                }

                // An identity transform leaves the compat data and block entity tag exactly as
                // captured.
                if (!transform.isIdentity()) {
                    long compatTransformStart = PlanStats.start();
                    compat = IntegrationDispatcher.transform(state, compat, transform, true);
                    PlanStats.end(PlanStats.Section.TRANSFORM_COMPAT, compatTransformStart);

                    if (placed != null && IntegrationDispatcher.hasBlockEntityTransform(state)) {
                        long blockEntityTransformStart = PlanStats.start();
                        placed = IntegrationDispatcher.transformBlockEntity(state, placed, transform);
                        PlanStats.end(PlanStats.Section.TRANSFORM_BLOCK_ENTITY, blockEntityTransformStart);
                    }
                }

                // When neither relocation nor transform replaced the tag, placed is the very tag
                // object the source transfer holds, so the original gets its own copy and the two
                // transfers share no tag.
                originals.add(placed == source.blockEntity() ? isolated(source) : source);
                placements.add(new WorldOperations.Transfer(move.destination(), targets[i], placed, compat));

                BlockPos destination = move.destination();
                // A destination that is also a source of this group is captured by its own member,
                // so it is not recorded again as displaced.
                if (sources.contains(destination.asLong())) {
                    continue;
                }

                BlockState displacedState = level.getBlockState(destination);
                // An air destination adds nothing to restore or swap.
                if (displacedState.isAir()) {
                    continue;
                }

                long destinationCaptureStart = PlanStats.start();
                WorldOperations.Transfer displaced = capture(level, destination, displacedState, null);
                PlanStats.end(PlanStats.Section.MOVE_DESTINATION_CAPTURE, destinationCaptureStart);
                // On a swap the displaced block is placed back at this member's source position
                // with its captured tag, and the original keeps a copy of that tag.
                if (move.swapDestination()) {
                    placements.add(new WorldOperations.Transfer(change.pos(), displacedState, displaced.blockEntity(), displaced.compat()));
                    displaced = isolated(displaced);
                }
                originals.add(displaced);
            }

            return new Captured(originals, placements);
        } finally {
            PlanStats.end(PlanStats.Section.MOVE_CAPTURE, startedAt);
        }
    }

    /**
     * Maps a position inside the selection to where the move sends it, and any position outside to
     * null. The anchor is chosen so this member's own position lands on its destination: for a
     * selection with minimum (0,64,0) spanning 3×1×1, sourceSize is (2,0,0); with a transform that
     * leaves offsets unchanged, pos (1,64,0) and destination (11,70,0) give anchor (10,70,0), so
     * (2,64,0) maps to (12,70,0).
     */
    static Function<BlockPos, @Nullable BlockPos> destinations(BlockChange change) {
        BlockChange.MoveData move = change.move();
        BoundingBox selection = move.selection();
        ToolTransform transform = move.transform();
        BlockPos origin = new BlockPos(selection.minX(), selection.minY(), selection.minZ());
        BlockPos sourceSize = new BlockPos(selection.getXSpan() - 1, selection.getYSpan() - 1, selection.getZSpan() - 1);
        BlockPos anchor = move.destination().subtract(transform.transformRelative(change.pos().subtract(origin), sourceSize));
        return pos -> selection.isInside(pos)
            ? anchor.offset(transform.transformRelative(pos.subtract(origin), sourceSize))
            : null;
    }

    private static WorldOperations.Transfer capture(
        ServerLevel level,
        BlockPos pos,
        BlockState state,
        @Nullable BoundingBox selection
    ) {
        PlanStats.count(PlanStats.Counter.SOURCE_CAPTURES);
        CompoundTag blockEntityTag = null;
        // The block entity is saved only when one exists; otherwise the transfer carries a null
        // tag.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null) {
            long blockEntityCaptureStart = PlanStats.start();
            blockEntityTag = blockEntity.saveWithFullMetadata(level.registryAccess());
            PlanStats.end(PlanStats.Section.CAPTURE_BLOCK_ENTITY, blockEntityCaptureStart);
        }

        long integrationCaptureStart = PlanStats.start();
        CompoundTag compat = IntegrationDispatcher.capture(level, pos, state, selection);
        PlanStats.end(PlanStats.Section.CAPTURE_INTEGRATION, integrationCaptureStart);

        return new WorldOperations.Transfer(pos, state, blockEntityTag, compat);
    }

    /// Gives the transfer its own copy of the block entity tag, so it shares none with another transfer.
    private static WorldOperations.Transfer isolated(WorldOperations.Transfer transfer) {
        CompoundTag blockEntity = transfer.blockEntity();
        // Without a tag there is nothing to share, so the same transfer is returned.
        if (blockEntity == null)
            return transfer;

        long startedAt = PlanStats.start();
        var copy = blockEntity.copy();
        PlanStats.end(PlanStats.Section.MOVE_ISOLATE, startedAt);
        return new WorldOperations.Transfer(transfer.pos(), transfer.state(), copy, transfer.compat());
    }

    List<BlockChange> moves() {
        return moves;
    }

    RemoveMode removeMode() {
        return removeMode;
    }

    LongSet sources() {
        return sources;
    }

    LongSet destinations() {
        return destinations;
    }

    @Nullable
    PlacementDecision refusal() {
        return refusal;
    }

    /**
     * Done either by refusal or by every member being prepared; refusal() tells the two apart.
     */
    boolean done() {
        return refusal != null || prepared == moves.size();
    }

    int size() {
        return moves.size();
    }

    int weight() {
        return weight;
    }

    /**
     * Reads the group number from the first move, so the group must hold at least one move.
     */
    int group() {
        return moves.get(0).move().group();
    }

    public int prepared() {
        return prepared;
    }

    long nanos() {
        return nanos;
    }
}
