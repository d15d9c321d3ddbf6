/*
 * Turns each kind of preview input into PreviewContent whose positions are relative to an origin
 * corner: shape geometry over tool slots, cable node lists, exchange matches in a source snapshot,
 * relocated snapshot contents, and blueprint cells. Every producer feeds a PreviewContent.Builder
 * capped at limit and finishes with build(previous), handing the prior content along. Per-state
 * decisions such as orientation, manipulability and placement cost are memoized in identity maps,
 * so a state repeated across a large volume is evaluated once. The two count methods predict how
 * many cells the transformed and blueprint builders schedule, without applying the limit.
 */
package lu.zendarix.matter_manipulator.client.preview;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import lu.zendarix.matter_manipulator.common.blueprint.Blueprint;
import lu.zendarix.matter_manipulator.common.build.BlockCost;
import lu.zendarix.matter_manipulator.common.build.BlockPolicy;
import lu.zendarix.matter_manipulator.common.build.PlacementCost;
import lu.zendarix.matter_manipulator.common.build.ShapeGenerator;
import lu.zendarix.matter_manipulator.common.integration.IntegrationDispatcher;
import lu.zendarix.matter_manipulator.common.manipulator.BlockSlot;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorMode;
import lu.zendarix.matter_manipulator.common.manipulator.ShapeType;
import lu.zendarix.matter_manipulator.common.manipulator.ToolTransform;
import lu.zendarix.matter_manipulator.common.state.BlockStateSpec;
import lu.zendarix.matter_manipulator.common.state.CapturedBlock;
import lu.zendarix.matter_manipulator.common.state.ToolState;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Builds {@link PreviewContent} from every supported preview source: the current selection
 * source, build generator, cable traversal, and exchange target. All sources produce the same
 * owned, origin-relative content and pass through one limit-aware builder.
 */
public final class PreviewSources {
    private PreviewSources() {}

    /**
     * Walks the chosen shape between from and to and adds every generated cell whose slot has a
     * preview, shifted so from becomes (0,0,0); for example, from (10,64,5) and position (12,65,5)
     * give local (2,1,0). previews must hold an entry for every slot the generator reports, which
     * geometrySlots provides for CORNER, EDGE, FACE and VOLUME.
     */
    static PreviewContent geometry(
            Map<BlockSlot, Optional<SlotPreview>> previews,
            ShapeType current,
            BlockPos from,
            BlockPos to,
            BlockPos pointed,
            int limit,
            PreviewContent previous
    ) {
        var builder = new PreviewContent.Builder(limit);
        boolean complete = ShapeGenerator.generate(current, from, to, pointed, limit,
                (position, slot) -> previews.get(slot).ifPresent(preview -> builder.add(
                        position.getX() - from.getX(),
                        position.getY() - from.getY(),
                        position.getZ() - from.getZ(),
                        preview.state(), preview.visual())));
        // A false result from the generator means the shape stopped early, so the content is
        // flagged as truncated.
        if (!complete) builder.markTruncated();
        return builder.build(previous);
    }

    /**
     * Resolves each slot once up front, so the per-cell callback in geometry is a single map
     * lookup; an empty Optional makes that slot draw nothing.
     */
    static Map<BlockSlot, Optional<SlotPreview>> geometrySlots(ToolState state) {
        var previews = new EnumMap<BlockSlot, Optional<SlotPreview>>(BlockSlot.class);
        for (var slot : List.of(BlockSlot.CORNER, BlockSlot.EDGE, BlockSlot.FACE, BlockSlot.VOLUME))
            previews.put(slot, slotPreview(state, slot));
        return previews;
    }

    /**
     * A captured block with a known state wins and becomes a visual with line mask 0; if its state
     * fails to resolve, the slot stays empty and does not fall back. Otherwise the slot's own
     * spec, or the VOLUME spec when the slot has none, is resolved with no visual.
     */
    private static Optional<SlotPreview> slotPreview(ToolState state, BlockSlot slot) {
        var captured = preferredCapturedSlot(state, slot).orElse(null);
        if (captured != null)
            return captured.state().tryResolve()
                    .map(resolved -> new SlotPreview(resolved, new PreviewVisual.Captured(captured, 0)));
        return state.preferredSlot(slot).or(() -> state.slot(BlockSlot.VOLUME))
                .flatMap(BlockStateSpec::tryResolve).map(resolved -> new SlotPreview(resolved, null));
    }

    record SlotPreview(BlockState state, @Nullable PreviewVisual visual) {}

    /** Only captured blocks with a known state may seed a visual preview. */
    static Optional<CapturedBlock> preferredCapturedSlot(ToolState state, BlockSlot slot) {
        return state.preferredCapturedSlot(slot).filter(captured -> captured.state().isKnown());
    }

    /**
     * Adds one cell per node relative to min, all using the power state, and each visual carries
     * the topology's connection mask for that node.
     */
    static PreviewContent cable(
            List<BlockPos> nodes,
            BlockPos min,
            BlockState power,
            CapturedBlock captured,
            CablePreviewTopology topology,
            int limit,
            PreviewContent previous
    ) {
        var builder = new PreviewContent.Builder(limit);
        for (var node : nodes) {
            // The loop stops at the first node the builder rejects, so later nodes are never
            // visited.
            if (!builder.add(node.getX() - min.getX(), node.getY() - min.getY(), node.getZ() - min.getZ(),
                    power, new PreviewVisual.Captured(captured, topology.connectionMask(node))))
                break;
        }
        return builder.build(previous);
    }

    /**
     * Replaces every snapshot position whose state is the very instance oldState with
     * predictedState, relative to the snapshot's min corner. The reference comparison relies on
     * Minecraft sharing one instance per block state.
     */
    static PreviewContent exchange(
            PreviewSourceSnapshot source,
            BlockState oldState,
            BlockState predictedState,
            CapturedBlock captured,
            int limit,
            PreviewContent previous
    ) {
        var origin = source.key.min();
        var builder = new PreviewContent.Builder(limit);
        source.forEach((position, state, stamp) -> {
            if (state != oldState) return;
            builder.add(position.getX() - origin.getX(), position.getY() - origin.getY(),
                    position.getZ() - origin.getZ(), predictedState,
                    new PreviewVisual.Exchange(position.immutable(), state, stamp, captured));
        });
        return builder.build(previous);
    }

    /** Exact integration-aware turns for moves; other modes use approximate turns. */
    public static Function<BlockState, Optional<BlockState>> orientation(ManipulatorMode mode, ToolTransform transform) {
        return mode == ManipulatorMode.MOVE
                ? state -> IntegrationDispatcher.transformState(state, transform)
                : state -> IntegrationDispatcher.transformStateApproximately(state, transform);
    }

    /** One shared source/staging/placement transform used by every relocation mode. */
    public static PreviewContent transformed(
            PreviewSourceSnapshot source,
            ToolTransform transform,
            int distance,
            Function<BlockState, Optional<BlockState>> orientedState,
            boolean copyBlockEntity,
            int limit,
            PreviewContent previous
    ) {
        // size is the inclusive extent minus one per axis; for example, a source spanning x 0..3
        // has size x 3. transformedSize is what stackOffset uses to space each repetition.
        var origin = source.key.min();
        var size = source.key.max().subtract(origin);
        var transformedSize = transform.transformedSize(size);
        // Memoizes the manipulability check and orientation per distinct state across all steps,
        // so large uniform sources call orientedState once per state.
        var orientations = new IdentityHashMap<BlockState, Optional<BlockState>>();
        var builder = new PreviewContent.Builder(limit);
        var local = new BlockPos.MutableBlockPos();
        // Each step walks the whole source again and shifts it by that step's stack offset, so
        // work grows linearly with distance.
        for (int step = 0; step < distance; step++) {
            var stepOffset = transform.stackOffset(transformedSize, step);
            source.forEach((position, state, stamp) -> {
                var oriented = orientations.computeIfAbsent(state,
                        original -> BlockPolicy.canManipulate(original)
                                ? orientedState.apply(original) : Optional.empty());
                // States that cannot be manipulated, or that the orientation function cannot turn,
                // are left out of every step.
                if (oriented.isEmpty()) return;
                local.set(position.getX() - origin.getX(), position.getY() - origin.getY(),
                        position.getZ() - origin.getZ());
                var localOffset = transform.transformRelative(local, size).offset(stepOffset);
                // A source-linked visual is attached only when block-entity contents are copied;
                // it records the source position, state, stamp and transform.
                builder.add(localOffset, oriented.get(), copyBlockEntity
                        ? new PreviewVisual.FromSource(position.immutable(), state, stamp, transform)
                        : null);
            });
        }
        return builder.build(previous);
    }

    /** Pure scan capacity prediction. */
    static long transformedCount(PreviewSourceSnapshot source, int distance) {
        // A one-element array lets the lambda increment the counter. The result is per-copy count
        // times distance; for example, 40 manipulable cells at distance 3 give 120.
        var count = new long[1];
        var manipulable = new IdentityHashMap<BlockState, Boolean>();
        source.forEach((position, state, stamp) -> {
            if (manipulable.computeIfAbsent(state, BlockPolicy::canManipulate)) count[0]++;
        });
        return count[0] * distance;
    }

    /** Places blueprint cells through the tool transform; companion blocks only show beside their primary. */
    public static PreviewContent blueprint(
            Blueprint blueprint,
            ToolTransform transform,
            int distance,
            boolean visuals,
            int limit,
            PreviewContent previous
    ) {
        var dimensions = blueprint.header().size();
        // Subtracts one per axis to get the same inclusive extent that transformed uses; for
        // example, 4x2x3 dimensions give size (3,1,2).
        var size = dimensions.offset(-1, -1, -1);
        var transformedSize = transform.transformedSize(size);
        // Pre-resolves every palette entry and notes whether any resolves to a companion cost,
        // which decides whether positions must be tracked.
        var placements = new IdentityHashMap<CapturedBlock, Optional<Placed>>();
        boolean companions = false;
        for (var captured : blueprint.palette()) {
            if (captured == null) continue;
            var placed = placed(captured, transform);
            placements.put(captured, placed);
            companions |= placed.filter(value -> value.companion() != null).isPresent();
        }
        // When companions exist, records the state of each placed cell across all steps, so
        // deferred companions can look up what sits at their primary position.
        var byPosition = companions ? new HashMap<BlockPos, BlockState>() : null;
        // Companion cells wait until every cell is recorded, because their primary may appear
        // later in index order or in a later step.
        var deferred = new ArrayList<Map.Entry<BlockPos, Placed>>();
        var builder = new PreviewContent.Builder(limit);
        var local = new BlockPos.MutableBlockPos();
        for (int step = 0; step < distance; step++) {
            var stepOffset = transform.stackOffset(transformedSize, step);
            for (int index = 0; index < blueprint.volume(); index++) {
                var captured = blueprint.at(index);
                if (captured == null) continue;
                var placed = placements.computeIfAbsent(captured, value -> placed(value, transform));
                if (placed.isEmpty()) continue;
                // The index is decomposed with x fastest, then y, then z; for example, with
                // dimensions 4x2x3, index 13 gives x=1, y=13/4%2=1, z=13/4/2=1.
                local.set(index % dimensions.getX(), index / dimensions.getX() % dimensions.getY(),
                        index / dimensions.getX() / dimensions.getY());
                var cell = transform.transformRelative(local, size).offset(stepOffset);
                if (byPosition != null) byPosition.put(cell, placed.get().state());
                if (placed.get().companion() != null) deferred.add(Map.entry(cell, placed.get()));
                else builder.add(cell, placed.get().state(),
                        visuals ? new PreviewVisual.Captured(placed.get().captured(), 0) : null);
            }
        }
        // A companion is added only when the state recorded at its primary position passes
        // isPrimary; a primary position with no recorded cell yields null from the map.
        for (var entry : deferred) {
            var placed = entry.getValue();
            if (placed.companion().isPrimary(byPosition.get(
                    placed.companion().primaryPos(entry.getKey()))))
                builder.add(entry.getKey(), placed.state(),
                        visuals ? new PreviewVisual.Captured(placed.captured(), 0) : null);
        }
        return builder.build(previous);
    }

    /**
     * Produces the transformed block, its resolved state, and its companion cost if it has one.
     * The result is empty when the block is not placeable, when the transform yields nothing, or
     * when the placement cost is Unsupported.
     */
    private static Optional<Placed> placed(CapturedBlock captured, ToolTransform transform) {
        if (!placeable(captured)) return Optional.empty();
        return captured.transformed(transform).flatMap(transformed -> {
            var state = transformed.state().resolve();
            var cost = PlacementCost.resolve(state, transformed);
            if (cost instanceof BlockCost.Unsupported) return Optional.empty();
            return Optional.of(new Placed(transformed, state, cost instanceof BlockCost.Companion companion
                    ? companion : null));
        });
    }

    private record Placed(CapturedBlock captured, BlockState state,
                          @Nullable BlockCost.Companion companion) {}

    /** Counts every placeable scheduled cell without applying the runtime preview-display cap. */
    static long blueprintCount(Blueprint blueprint, int distance) {
        // Uses only the placeable test, memoized per distinct palette entry, without transforming
        // or costing; the total is multiplied by distance.
        long placeable = 0;
        var cache = new IdentityHashMap<CapturedBlock, Boolean>();
        for (int index = 0; index < blueprint.volume(); index++) {
            var captured = blueprint.at(index);
            if (captured != null && cache.computeIfAbsent(captured, PreviewSources::placeable)) placeable++;
        }
        return placeable * distance;
    }

    /**
     * Unresolvable states, air, and states BlockPolicy refuses are all excluded.
     */
    private static boolean placeable(CapturedBlock captured) {
        var state = captured.state().tryResolve().orElse(null);
        return state != null && !state.isAir() && BlockPolicy.canManipulate(state);
    }

}
