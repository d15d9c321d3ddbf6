/*
 * Works out, for each non-null target block of a preview, what the manipulator would do at that
 * world position, and spreads the work over several calls. advance walks the content's sections in
 * a fixed order and resumes from a section cursor and a cell cursor. It writes one status byte per
 * cell into a 4096-byte array for each section key and keeps a tally of each status. Exchange mode
 * and the move source box return early, move and cable modes apply their own checks, and every
 * other case goes through placementStatus.
 */
package lu.zendarix.matter_manipulator.client.preview;

import java.util.HashMap;
import java.util.Map;

import lu.zendarix.matter_manipulator.common.build.PlacementDecision;
import lu.zendarix.matter_manipulator.common.build.SkipReason;
import lu.zendarix.matter_manipulator.common.integration.IntegrationDispatcher;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorMode;
import lu.zendarix.matter_manipulator.common.manipulator.RemoveMode;
import lu.zendarix.matter_manipulator.common.state.CapturedBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Incrementally evaluates the placement status of every previewed block against the live world. */
public final class PreviewPlacement {
    /**
     * Status codes index counts, so STATUSES is one more than the largest code; 0 stays in cells
     * that have no target, and those cells are never evaluated or counted.
     */
    public static final byte BLOCKED = 6;
    static final byte PLACE = 1, REPLACE = 2, NOOP = 3, REMOVE = 4, SKIP = 5;
    static final int STATUSES = 7;

    public record Params(
            ManipulatorMode mode, RemoveMode removeMode, boolean tierCanRemove,
            BlockPos sourceMin, BlockPos sourceMax
    ) {}

    /**
     * Record equality compares every component, so a different world revision, origin, content or
     * parameter set gives an unequal key.
     */
    public record Key(PreviewContent content, BlockPos origin, Params params, long worldRevision) {}

    final Key key;
    /**
     * Maps each section key to its status bytes, indexed the same way as PreviewContent.Section
     * cells.
     */
    private final Map<Long, byte[]> statuses = new HashMap<>();
    private final PreviewContent.Section[] order;
    private final int[] counts = new int[STATUSES];
    /**
     * Both cursors persist between advance calls; indexCursor is the next cell within
     * order[sectionCursor].
     */
    private int sectionCursor, indexCursor;

    public PreviewPlacement(Key key) {
        this.key = key;
        order = key.content().sections().toArray(PreviewContent.Section[]::new);
    }

    boolean complete() { return sectionCursor >= order.length; }

    /** Complete {@code 4096} bytes for a section; only available once {@link #complete()}. */
    public byte @Nullable [] statuses(long section) {
        // Returns null while the walk is still in progress, even for sections that are already
        // finished, so a caller never sees a partly filled array.
        return complete() ? statuses.get(section) : null;
    }

    public int count(byte status) { return counts[status]; }

    /** Evaluate at most {@code budget} actual blocks; returns completeness. */
    public boolean advance(Level level, Player player, int budget) {
        var origin = key.origin();
        var pos = new BlockPos.MutableBlockPos();
        int read = 0;
        // The budget counts only evaluated non-null cells, so null cells are skipped for free;
        // with a budget of 100 and a section of 4096 nulls, one call still scans that whole
        // section.
        while (sectionCursor < order.length && read < budget) {
            var section = order[sectionCursor];
            // Created on the first visit to a section and reused when a later call resumes partway
            // through it.
            byte[] result = statuses.computeIfAbsent(section.key, __ -> new byte[4096]);
            while (indexCursor < 4096 && read < budget) {
                var target = section.states[indexCursor];
                if (target != null) {
                    pos.set(origin.getX() + section.originX + PreviewContent.Section.x(indexCursor),
                            origin.getY() + section.originY + PreviewContent.Section.y(indexCursor),
                            origin.getZ() + section.originZ + PreviewContent.Section.z(indexCursor));
                    byte status = status(level, player, pos, target, section.visual(indexCursor));
                    result[indexCursor] = status;
                    counts[status]++;
                    read++;
                }
                indexCursor++;
            }
            // Moves on only after all 4096 cells; if the budget runs out mid-section, both cursors
            // stay put and the next call resumes at that cell.
            if (indexCursor >= 4096) {
                indexCursor = 0;
                sectionCursor++;
            }
        }
        return complete();
    }

    private byte status(
            Level level, Player player, BlockPos.MutableBlockPos pos, BlockState target,
            @Nullable PreviewVisual visual
    ) {
        var params = key.params();
        // Exchange mode reports REPLACE without reading the world.
        if (params.mode() == ManipulatorMode.EXCHANGE) return REPLACE;
        // In move mode, cells inside the inclusive source box report PLACE with no world check; a
        // null sourceMin skips this test.
        if (params.mode() == ManipulatorMode.MOVE && params.sourceMin() != null
                && inside(pos, params.sourceMin(), params.sourceMax())) return PLACE;
        PlacementDecision.Existing existing = level.getBlockState(pos).isAir()
                ? PlacementDecision.Existing.at(level, player, pos, target)
                : PlacementDecision.Existing.at(level, player, pos.immutable(), target);
        // A swap is allowed only when removing everything and the existing block is not
        // replaceable. A skip for POLICY or REMOVAL_REFUSED shows as SKIP and any other skip
        // reason as BLOCKED, which is the only path that yields BLOCKED.
        if (params.mode() == ManipulatorMode.MOVE) {
            boolean canSwap = params.removeMode() == RemoveMode.ALL && !existing.replaceable();
            var decision = PlacementDecision.moveDestination(existing, params.removeMode(), canSwap);
            if (decision.skipped()) return decision.reason() == SkipReason.POLICY
                    || decision.reason() == SkipReason.REMOVAL_REFUSED ? SKIP : BLOCKED;
            return existing.state().isAir() ? PLACE : REPLACE;
        }
        // The reuse check is bypassed when removeMode is ALL. A non-null route refusal gives SKIP,
        // and otherwise control falls through with the cable flag set when the existing block is a
        // cable.
        if (params.mode() == ManipulatorMode.CABLE) {
            CapturedBlock captured = visual instanceof PreviewVisual.Captured c ? c.captured() : null;
            if (params.removeMode() != RemoveMode.ALL && IntegrationDispatcher.canReuseCable(
                    level, pos.immutable(), existing.state(), target, captured)) return NOOP;
            if (IntegrationDispatcher.cableRouteRefusal(level, pos, target, captured) != null) {
                return SKIP;
            }
        }
        return placementStatus(params, existing, target,
                params.mode() == ManipulatorMode.CABLE && IntegrationDispatcher.isCable(existing.state())
        );
    }

    /** Maps the shared placement decision onto the preview status vocabulary. */
    static byte placementStatus(
            Params params, PlacementDecision.Existing existing, BlockState target, boolean cable
    ) {
        // An air target asks for a removal decision, cable mode uses placeCable, and every other
        // mode uses place with Configuration.SAME.
        var decision = target.isAir()
                ? PlacementDecision.remove(existing, params.removeMode(), params.tierCanRemove())
                : params.mode() == ManipulatorMode.CABLE
                        ? PlacementDecision.placeCable(existing, target, cable, params.removeMode(), params.tierCanRemove())
                        : PlacementDecision.place(existing, target, PlacementDecision.Configuration.SAME,
                                params.removeMode(), params.tierCanRemove());
        return switch (decision.action()) {
            // RECONFIGURE shares the PLACE code, and this mapping never yields BLOCKED.
            case PLACE, RECONFIGURE -> PLACE;
            case REPLACE -> REPLACE;
            case REMOVE -> REMOVE;
            case NOOP -> NOOP;
            case SKIP -> SKIP;
        };
    }

    /**
     * Bounds are inclusive on every axis.
     */
    private static boolean inside(BlockPos pos, BlockPos min, BlockPos max) {
        return pos.getX() >= min.getX() && pos.getX() <= max.getX()
                && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
    }

}
