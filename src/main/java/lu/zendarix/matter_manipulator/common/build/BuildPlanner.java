/*
 * Turns the tool state stored on a manipulator item into a build plan of block changes for the
 * player holding it. plan() runs shared checks (server level, dimension, item type, reach) and
 * then hands off to one planner per mode. Geometry plans are cached per player in
 * BuildManager.COMPILED, and copy and blueprint plans are delegated to that same store. The other
 * planners build their change lists directly, and every successful list passes through capped,
 * which enforces the queue limit and runs the PlacementChecker. PlacementChecker costs each
 * placement once per shape and moves companion blocks to the end. Refusals from integrations are
 * counted per reason and returned as a notice on the Result, or as its error when nothing is left
 * to build.
 */
package lu.zendarix.matter_manipulator.common.build;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import lu.zendarix.matter_manipulator.api.CableIntegration;
import lu.zendarix.matter_manipulator.api.PlacementPurpose;
import lu.zendarix.matter_manipulator.common.blueprint.Blueprint;
import lu.zendarix.matter_manipulator.common.blueprint.BlueprintRef;
import lu.zendarix.matter_manipulator.common.blueprint.BlueprintServerCache;
import lu.zendarix.matter_manipulator.common.config.MMConfig;
import lu.zendarix.matter_manipulator.common.integration.CablePreparation;
import lu.zendarix.matter_manipulator.common.integration.IntegrationDispatcher;
import lu.zendarix.matter_manipulator.common.item.ManipulatorItem;
import lu.zendarix.matter_manipulator.common.localization.MMMessage;
import lu.zendarix.matter_manipulator.common.manipulator.BlockSlot;
import lu.zendarix.matter_manipulator.common.manipulator.CableRouteMode;
import lu.zendarix.matter_manipulator.common.manipulator.FloatingPlacement;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorMode;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorTier;
import lu.zendarix.matter_manipulator.common.manipulator.RemoveMode;
import lu.zendarix.matter_manipulator.common.manipulator.ToolTransform;
import lu.zendarix.matter_manipulator.common.state.BlockStateSpec;
import lu.zendarix.matter_manipulator.common.state.CapturedBlock;
import lu.zendarix.matter_manipulator.common.state.ToolState;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only static planning helpers, with nested result and check types; the private constructor
 * prevents instances.
 */
public final class BuildPlanner {
    private BuildPlanner() {
    }

    /** Whether and how the player will actually carry the plan out. */
    public enum Use {
        /** Planning only for a status readout. */
        STATUS,
        /** About to execute it. */
        ACTION,
        /** Callers that need the result synchronously. */
        SYNCHRONOUS
    }

    /**
     * Convenience overload: derives the anchors from the stack's tool state through
     * FloatingPlacement.anchors and plans with Use.SYNCHRONOUS.
     */
    public static Result plan(ServerPlayer player, ItemStack stack) {
        return plan(player, stack, FloatingPlacement.anchors(player, ToolState.get(stack)), Use.SYNCHRONOUS);
    }

    /**
     * The checks run in a fixed order and the first failure is returned as an error: server level,
     * then dimension, then item type, then reach. Only after all of them pass is one mode planner
     * chosen.
     */
    public static Result plan(ServerPlayer player, ItemStack stack, FloatingPlacement.Anchors anchors, Use use) {
        if (!(player.level() instanceof ServerLevel level)) {
            return Result.error(MMMessage.NOT_ON_SERVER_LEVEL.text());
        }
        ToolState state = ToolState.get(stack);
        // Blueprint mode is exempt because its placement does not depend on marks taken in a
        // particular dimension. Every other mode requires the marks to match the level the player
        // is in now.
        if (state.mode() != ManipulatorMode.BLUEPRINT && !state.isSameDimension(level)) {
            return Result.error(MMMessage.MARKS_IN_OTHER_DIMENSION.text());
        }
        if (!(stack.getItem() instanceof ManipulatorItem item)) {
            return Result.error(MMMessage.NOT_A_MANIPULATOR.text());
        }
        ManipulatorMode mode = state.mode();
        // Only the anchors that are present are collected for the reach check. An absent anchor is
        // not an error here; each mode planner reports missing coordinates itself.
        ArrayList<BlockPos> marked = new ArrayList<>();
        anchors.a().ifPresent(marked::add);
        anchors.b().ifPresent(marked::add);
        anchors.c().ifPresent(marked::add);
        if (mode == ManipulatorMode.CABLE && state.cableRouteMode() == CableRouteMode.EDGES) {
            // every waypoint of an edge route has to be within reach as well
            marked.addAll(state.cableWaypoints());
        }
        // Every collected mark must be within the tier's reach of the player's block position. For
        // example, with range 16, a mark 17 blocks away along one axis gives a squared distance of
        // 289, which exceeds 256, so the plan fails before any planner runs.
        Optional<Component> range = checkRange(player.blockPosition(), item.tier().range(), marked);
        if (range.isPresent()) {
            return Result.error(range.get());
        }
        // The PLAN timer covers only the mode dispatch; the early returns above are not timed.
        long phase = PlanStats.start();
        // This is a switch expression over the enum without a default, so every ManipulatorMode
        // constant must have a branch here for the code to compile.
        Result result = switch (mode) {
            case GEOMETRY -> planGeometryCompiled(player, level, state, anchors, item.tier());
            case COPY -> planCopy(player, level, state, anchors, item.tier(), use);
            case CABLE -> planCable(level, player, state, anchors);
            case EXCHANGE -> planExchange(level, player, state, anchors, item.tier());
            case MOVE -> planMove(level, player, state, anchors);
            case BLUEPRINT -> planBlueprint(player, level, state, anchors, item.tier(), use);
        };
        PlanStats.end(PlanStats.Section.PLAN, phase);
        return result;
    }

    /**
     * Looks up a cached Result keyed by the player's UUID and a CompiledPlans.Key built from the
     * dimension, tool state, anchors and tier, passing the current server tick. A hit is returned
     * directly and counted. On a miss the plan is built fresh and stored only when it contains a
     * plan, so error results are recomputed on every call.
     */
    private static Result planGeometryCompiled(
            ServerPlayer player,
            ServerLevel level,
            ToolState state,
            FloatingPlacement.Anchors anchors,
            ManipulatorTier tier
    ) {
        CompiledPlans.Key key = CompiledPlans.Key.of(level.dimension(), state, anchors, tier);
        int now = player.server.getTickCount();
        Result hit = BuildManager.COMPILED.get(player.getUUID(), key, now);
        if (hit != null) {
            PlanStats.count(PlanStats.Counter.PLAN_CACHE_HITS);
            return hit;
        }
        PlanStats.count(PlanStats.Counter.PLAN_COMPILES);
        Result fresh = planGeometry(level, state, anchors, tier);
        if (fresh.plan().isPresent()) {
            BuildManager.COMPILED.put(player.getUUID(), key, fresh, now);
        }
        return fresh;
    }

    /**
     * Walks every position of the selected shape through a callback and turns each one into a
     * place, remove or captured-template change. It stops early on any spec that fails the
     * placement check, and applies the queue limit and the empty-result rule once generation is
     * done.
     */
    private static Result planGeometry(
            ServerLevel level,
            ToolState state,
            FloatingPlacement.Anchors anchors,
            ManipulatorTier tier
    ) {
        Optional<BlockPos> a = anchors.a();
        Optional<BlockPos> b = anchors.b();
        if (a.isEmpty() || b.isEmpty()) {
            return Result.missingCoords();
        }

        ArrayList<BlockChange> changes = new ArrayList<>();
        // The generator is given cap + 1 as its limit so that an oversized shape produces one
        // extra change or reports itself incomplete. Either signal is turned into the over-limit
        // error below.
        int cap = MMConfig.maxQueuedBlocks();
        // Keyed by identity: each spec instance cached in specBySlot is checked once. Equal specs
        // that are distinct objects are each checked separately.
        IdentityHashMap<BlockStateSpec, Optional<Component>> checked = new IdentityHashMap<>();
        // A one-element array lets the lambda record a rejection. Generation continues afterwards
        // and each new rejection overwrites the last, so the message of the last rejected spec is
        // the one reported.
        Component[] rejected = new Component[1];
        // resolve each slot's spec and capture once per slot rather than per position, and check
        // each spec only once
        EnumMap<BlockSlot, Optional<BlockStateSpec>> specBySlot = new EnumMap<>(BlockSlot.class);
        EnumMap<BlockSlot, Optional<CapturedBlock>> capturedBySlot = new EnumMap<>(BlockSlot.class);
        // A slot with no preferred spec falls back to the VOLUME slot. A position whose slot has
        // neither is skipped without adding a change.
        boolean complete = ShapeGenerator.generate(state.shape(), a.get(), b.get(), anchors.c().orElse(null), cap + 1, (pos, slot) -> {
            Optional<BlockStateSpec> spec = specBySlot.computeIfAbsent(
                    slot, ignored -> state.preferredSlot(slot).or(() -> state.slot(BlockSlot.VOLUME)));
            if (spec.isEmpty()) {
                return;
            }
            Optional<Component> blocked = checked.computeIfAbsent(
                    spec.get(), s -> checkPlacementTarget(s, tier, state.removeMode()));
            if (blocked.isPresent()) {
                rejected[0] = blocked.get();
                return;
            }
            Optional<CapturedBlock> captured =
                    capturedBySlot.computeIfAbsent(slot, ignored -> state.preferredCapturedSlot(slot));
            // The captured template is used only when a capture exists and the spec is not air.
            // Air always becomes a removal through targetChange, and uncaptured solids become
            // plain placements.
            changes.add(captured.isEmpty() || spec.get().isAir()
                    ? targetChange(pos, spec.get())
                    : BlockChange.placeCaptured(pos, captured.get(), PlacementPurpose.COPY_TEMPLATE));
        });
        // A rejected spec takes priority over the over-limit and empty errors, even if other
        // positions produced valid changes.
        if (rejected[0] != null) {
            return Result.error(rejected[0]);
        }
        // For example, with cap 1000, a shape yielding 1001 changes, or a generator that reports
        // it stopped early, produces SELECTION_OVER_LIMIT with 1000.
        if (!complete || changes.size() > cap) {
            return Result.error(MMMessage.SELECTION_OVER_LIMIT.text(cap));
        }
        // Nothing was generated for any slot, so the VOLUME slot is named as the empty one.
        if (changes.isEmpty()) {
            return Result.error(MMMessage.EMPTY_SLOT.text(BlockSlot.VOLUME.displayName()));
        }
        return capped(level.dimension(), changes);
    }

    /**
     * Builds a cable route in one of two ways. EDGES mode expands the stored waypoints; any other
     * mode pathfinds between anchors a and b. Each route position is then reused, refused or
     * placed, and integration data is applied either with the block or in a finishing tail that
     * runs after the main batch.
     */
    private static Result planCable(ServerLevel level, ServerPlayer player, ToolState state, FloatingPlacement.Anchors anchors) {
        Optional<BlockStateSpec> cableSlot = state.preferredSlot(BlockSlot.CABLE);
        if (cableSlot.isEmpty()) {
            return Result.error(MMMessage.EMPTY_SLOT.text(BlockSlot.CABLE.displayName()));
        }
        BlockStateSpec cable = cableSlot.get();
        // The spec is validated before the air test, so an unknown or immovable block is reported
        // ahead of the air-cable message.
        Optional<Component> unsafe = checkTarget(cable);
        if (unsafe.isPresent()) {
            return Result.error(unsafe.get());
        }
        if (cable.isAir()) {
            return Result.error(MMMessage.AIR_CABLE.text());
        }
        BlockState target = cable.resolve();
        ArrayList<BlockChange> changes = new ArrayList<>();
        ArrayList<BlockChange> finishing = new ArrayList<>();
        // Null when the cable slot has no captured block. It is passed as-is to the pathfinder and
        // to every integration call below.
        CapturedBlock capturedCable = state.preferredCapturedSlot(BlockSlot.CABLE).orElse(null);
        CableRoute.Result route;
        if (state.cableRouteMode() == CableRouteMode.EDGES) {
            List<BlockPos> waypoints = state.cableWaypoints();
            // A route needs at least two waypoints to form a segment.
            if (waypoints.size() < 2) {
                return Result.error(MMMessage.CABLE_ROUTE_MISSING.text());
            }
            // An incomplete expansion has two outcomes. A MALFORMED_SEGMENT failure means the
            // waypoints are not axis-aligned; any other failure is reported as the route exceeding
            // the queue limit.
            route = CableRoute.expand(waypoints, MMConfig.maxQueuedBlocks());
            if (!route.complete()) {
                if (route.failure() == CableRoute.Failure.MALFORMED_SEGMENT) {
                    return Result.error(MMMessage.CABLE_ROUTE_NOT_AXIS_ALIGNED.text());
                }
                return Result.error(MMMessage.CABLE_ROUTE_TOO_LARGE.text(MMConfig.maxQueuedBlocks()));
            }
        } else {
            Optional<BlockPos> a = anchors.a();
            Optional<BlockPos> b = anchors.b();
            if (a.isEmpty() || b.isEmpty()) {
                return Result.missingCoords();
            }
            CablePathfinder.SearchOutcome outcome =
                    CablePathfinder.find(level, player, a.get(), b.get(), target, capturedCable, state.removeMode(),
                            MMConfig.maxQueuedBlocks());
            // On failure, endpoint a is asked first and endpoint b second, and the first non-null
            // refusal is reported with its position. Otherwise the pathfinder's own failure reason
            // is shown.
            if (!outcome.successful()) {
                // an endpoint's own refusal explains the failure better than the generic reason
                for (BlockPos endpoint : List.of(a.get(), b.get())) {
                    Component refusal = IntegrationDispatcher.cableRouteRefusal(level, endpoint, target, capturedCable);
                    if (refusal != null) {
                        return Result.error(cableRefusalAt(refusal, endpoint));
                    }
                }
                return Result.error(Component.literal(
                        "No cable path found (" + outcome.failureReason().description() + ")."));
            }
            // The found path is expanded into route positions with per-position connection masks,
            // just as waypoints are in EDGES mode.
            route = CableRoute.expand(outcome.path(), MMConfig.maxQueuedBlocks());
        }
        // refuse routes through unloaded chunks before probing their blocks below
        Optional<Component> unloaded = checkRouteLoaded(route.positions(), level::hasChunkAt);
        if (unloaded.isPresent()) {
            return Result.error(unloaded.get());
        }
        // positions an integration refuses are left out and counted per reason, remembering the
        // first position of each reason
        LinkedHashMap<Component, Integer> prepLeftOut = new LinkedHashMap<>();
        HashMap<Component, BlockPos> prepAt = new HashMap<>();
        // The connection hint is the set of directions taken from the route's mask at this
        // position. Reuse is checked before refusal: an existing compatible cable is kept unless
        // the remove mode is ALL, and it gains only a configure change when there is integration
        // data.
        for (BlockPos pos : route.positions()) {
            Set<Direction> connectionHint = CableRoute.directions(route.connectionMask(pos));
            CablePreparation preparation =
                    IntegrationDispatcher.prepareCable(level, pos, target, connectionHint, capturedCable);
            if (IntegrationDispatcher.canReuseCable(level, pos, level.getBlockState(pos), target, capturedCable)
                    && state.removeMode() != RemoveMode.ALL) {
                if (preparation.hasIntegrationData()) {
                    finishing.add(BlockChange.configure(pos, preparation.captured()));
                }
                continue;
            }
            Component refusal = IntegrationDispatcher.cableRouteRefusal(level, pos, target, capturedCable);
            if (refusal != null) {
                prepLeftOut.merge(refusal, 1, Integer::sum);
                prepAt.putIfAbsent(refusal, pos);
                continue;
            }
            // There are three placement forms. Without integration data the cable is placed
            // plainly. With AFTER_PATH timing it is placed now and configured in the finishing
            // tail once every main change is done. Otherwise the cable is placed together with its
            // captured data in a single change.
            if (!preparation.hasIntegrationData()) {
                changes.add(BlockChange.place(pos, cable));
            } else if (preparation.applyTiming() == CableIntegration.ApplyTiming.AFTER_PATH) {
                changes.add(BlockChange.place(pos, cable));
                finishing.add(BlockChange.configure(pos, preparation.captured()));
            } else {
                changes.add(BlockChange.placeCaptured(pos, preparation.captured()));
            }
        }
        // Each reason is rewritten to include the first position where it occurred, while keeping
        // the count for that reason. For example, three refusals for the same reason appear once,
        // with its first position and a count of 3.
        LinkedHashMap<Component, Integer> refusals = new LinkedHashMap<>();
        prepLeftOut.forEach((base, count) ->
                refusals.put(SkipReason.explained(cableRefusalAt(base, prepAt.get(base))), count));
        // This is an error only when nothing at all would change and at least something was
        // refused. A route made entirely of reused cables with no refusals still yields a plan,
        // which may be empty.
        if (changes.isEmpty() && finishing.isEmpty() && !refusals.isEmpty()) {
            return Result.error(leftOutNotice(refusals));
        }
        // The finishing tail counts against the same queue limit as the main changes inside
        // capped.
        return capped(level.dimension(), changes, finishing).withNotice(leftOutNotice(refusals));
    }

    private static Component cableRefusalAt(Component refusal, BlockPos pos) {
        return MMMessage.CABLE_ROUTE_REFUSED_AT.text(refusal, pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Scans the whole a-b cuboid and swaps only blocks whose state equals the whitelist state
     * exactly. Each candidate goes through PlacementDecision.exchange; refusals are counted per
     * reason, and captured integration data travels with the replacement.
     */
    private static Result planExchange(ServerLevel level, ServerPlayer player, ToolState state, FloatingPlacement.Anchors anchors, ManipulatorTier tier) {
        Optional<BlockPos> a = anchors.a();
        Optional<BlockPos> b = anchors.b();
        Optional<BlockStateSpec> target = state.exchangeTarget();
        Optional<BlockStateSpec> whitelist = state.replaceWhitelist();
        if (a.isEmpty() || b.isEmpty()) {
            return Result.missingCoords();
        }
        if (target.isEmpty()) {
            return Result.error(MMMessage.EMPTY_SLOT.text(BlockSlot.EXCHANGE_TARGET.displayName()));
        }
        if (whitelist.isEmpty()) {
            return Result.error(MMMessage.PICK_REPLACE_WHITELIST.text());
        }
        // The volume and loaded-chunk checks run before any spec is resolved, so an oversized
        // region fails without reading blocks.
        Optional<Component> big = checkRegion(a.get(), b.get(), MMConfig.MAX_REGION_VOLUME.get(), loadedCheck(level));
        if (big.isPresent()) {
            return Result.error(big.get());
        }
        BlockStateSpec targetSpec = target.get();
        // The exchange target is checked first, so if both specs are invalid only the target's
        // problem is reported.
        Optional<Component> unsafe = checkTarget(targetSpec).or(() -> checkTarget(whitelist.get()));
        if (unsafe.isPresent()) {
            return Result.error(unsafe.get());
        }
        // Exchange always removes the old block, so a tier without removal capability is refused
        // outright.
        if (!tier.canRemove()) {
            return Result.error(MMMessage.EXCHANGE_NEEDS_REMOVE.text());
        }
        // replacedState is the state being replaced (the whitelist) and targetState is the state
        // put in. Only blocks whose state equals replacedState exactly, properties included, are
        // considered.
        BlockState replacedState = whitelist.get().resolve();
        BlockState targetState = targetSpec.resolve();
        ArrayList<BlockChange> changes = new ArrayList<>();
        LinkedHashMap<Component, Integer> refusals = new LinkedHashMap<>();
        // Block states are compared with equals. For example, a whitelist of an oak log with axis
        // y leaves oak logs lying along x untouched.
        for (BlockPos pos : ShapeGenerator.region(a.get(), b.get())) {
            if (!level.getBlockState(pos).equals(replacedState)) {
                continue;
            }
            // A decision that carries detail becomes a counted refusal. NOOP and skipped decisions
            // are dropped silently and not counted.
            PlacementDecision decision = PlacementDecision.exchange(
                    PlacementDecision.Existing.at(level, player, pos, targetState), replacedState, targetState, tier.canRemove());
            if (decision.detail() != null) {
                refusals.merge(SkipReason.explained(decision.detail()), 1, Integer::sum);
                continue;
            }
            // Air targets skip the integration capture and become plain removals through
            // targetChange. For other targets, a non-empty capture switches the change to a
            // captured placement; either way the change records the replaced state.
            if (decision.action() == PlacementDecision.Action.NOOP || decision.skipped()) {
                continue;
            }
            // read the integration data of the block being swapped out so it is carried over
            CompoundTag captured = targetState.isAir() ? new CompoundTag() : IntegrationDispatcher.captureExchange(level, pos, replacedState, targetState);
            // the replaced state rides along with the change
            changes.add(captured.isEmpty()
                    ? targetChange(pos, targetSpec).withExchanged(replacedState)
                    : BlockChange.placeCaptured(pos, new CapturedBlock(targetSpec, new CompoundTag(), captured))
                            .withExchanged(replacedState));
            // The limit is checked inside the loop, so a huge matching region stops at the first
            // change beyond it. For example, with limit 1000, the 1001st matching block returns
            // the error.
            if (changes.size() > MMConfig.maxQueuedBlocks()) {
                return Result.error(MMMessage.SELECTION_OVER_LIMIT.text(MMConfig.maxQueuedBlocks()));
            }
        }
        if (changes.isEmpty() && !refusals.isEmpty()) {
            // every matching block was refused: report why instead of an empty success
            return Result.error(leftOutNotice(refusals));
        }
        return capped(level.dimension(), changes).withNotice(leftOutNotice(refusals));
    }

    /**
     * Needs all three anchors and checks the source region's size and loaded state. It then hands
     * the work to BuildManager.COMPILED.copy, which receives the source box, the tool transform,
     * paste anchor c and the intended use. The Result comes straight from that call.
     */
    private static Result planCopy(
            ServerPlayer player,
            ServerLevel level,
            ToolState state,
            FloatingPlacement.Anchors anchors,
            ManipulatorTier tier,
            Use use
    ) {
        Optional<BlockPos> a = anchors.a();
        Optional<BlockPos> b = anchors.b();
        Optional<BlockPos> c = anchors.c();
        if (a.isEmpty() || b.isEmpty() || c.isEmpty()) {
            return Result.missingCoords();
        }
        Optional<Component> big = checkRegion(a.get(), b.get(), MMConfig.MAX_REGION_VOLUME.get(), loadedCheck(level));
        if (big.isPresent()) {
            return Result.error(big.get());
        }
        // The source box is stored as normalized min and max corners, so the same box marked in
        // either corner order gives equal corner values. A null blueprint hash marks the source as
        // taken from the world.
        CompiledPlans.Key key = CompiledPlans.Key.of(level.dimension(), state, anchors, tier);
        // the copy is compiled by BuildManager.COMPILED, which is told what the plan is used for
        CopyCompilation.SourceKey source = new CopyCompilation.SourceKey(
                level.dimension(), min(a.get(), b.get()), max(a.get(), b.get()), key.integrations(), null);
        return BuildManager.COMPILED.copy(
                player.getUUID(), key, level, source, null, state.transform(), c.get(),
                player.server.getTickCount(), use);
    }

    private static Result planBlueprint(
            ServerPlayer player,
            ServerLevel level,
            ToolState state,
            FloatingPlacement.Anchors anchors,
            ManipulatorTier tier,
            Use use
    ) {
        // Needs a blueprint reference and a paste anchor. The blueprint is fetched from the server
        // cache by the reference's hash and size, and the plan fails if it is not there.
        Optional<BlueprintRef> ref = state.blueprintRef();
        if (ref.isEmpty()) {
            return Result.error(MMMessage.BLUEPRINT_NONE.text());
        }
        Optional<BlockPos> c = anchors.c();
        if (c.isEmpty()) {
            return Result.missingCoords();
        }
        // no range check here: it ran in plan()
        Blueprint blueprint = BlueprintServerCache.require(player, ref.get().hash(), ref.get().size());
        // A null here means the server cache does not hold a blueprint for this player's
        // reference, so it has to be uploaded before planning can proceed.
        if (blueprint == null) {
            return Result.error(MMMessage.BLUEPRINT_NOT_UPLOADED.text());
        }
        // a blueprint is compiled like a copy, see planCopy
        CompiledPlans.Key key = CompiledPlans.Key.of(level.dimension(), state, anchors, tier);
        // The source box spans from the origin to the size minus one on each axis, inclusive. For
        // example, a 4x3x5 blueprint gives ZERO to (3,2,4). The header hash takes the place of the
        // null used for world copies.
        CopyCompilation.SourceKey source = new CopyCompilation.SourceKey(
                level.dimension(), BlockPos.ZERO, blueprint.header().size().offset(-1, -1, -1),
                key.integrations(), blueprint.header().hash());
        return BuildManager.COMPILED.copy(
                player.getUUID(), key, level, source, blueprint, state.transform(), c.get(),
                player.server.getTickCount(), use);
    }

    /**
     * Maps each capturable source block through the tool transform to its destination. It decides
     * per destination whether to proceed, skip or abort, and records which blocks are fragile and
     * which integration peers belong together. MoveGroups then splits the changes into atomic
     * groups, and oversized or heavy groups add warnings to the notice.
     */
    private static Result planMove(ServerLevel level, ServerPlayer player, ToolState state, FloatingPlacement.Anchors anchors) {
        Optional<BlockPos> a = anchors.a();
        Optional<BlockPos> b = anchors.b();
        Optional<BlockPos> c = anchors.c();
        if (a.isEmpty() || b.isEmpty() || c.isEmpty()) {
            return Result.missingCoords();
        }

        BlockPos sourceMin = min(a.get(), b.get());
        BlockPos sourceMax = max(a.get(), b.get());
        // Holds max minus min, which is one less than the extent. For example, a box 5 blocks wide
        // gives 4. The destination's far corner is c offset by this size after transformation.
        BlockPos sourceSize = sourceMax.subtract(sourceMin);
        BlockPos destinationMin = c.get();
        ToolTransform transform = state.transform();
        BlockPos destinationBoundsMax = destinationMin.offset(transform.transformedSize(sourceSize));
        // min and max normalize the destination box whichever side of c the transformed size
        // reaches. This box is later used to test whether a source lies inside the destination.
        BlockPos destinationRegionMin = min(destinationMin, destinationBoundsMax);
        BlockPos destinationRegionMax = max(destinationMin, destinationBoundsMax);
        // the destination gets the same volume and loaded checks as the source
        BiPredicate<BlockPos, BlockPos> loaded = loadedCheck(level);
        // The source box is checked first; the destination is checked only if the source passes.
        Optional<Component> big = checkRegion(sourceMin, sourceMax, MMConfig.MAX_REGION_VOLUME.get(), loaded)
                .or(() -> checkRegion(
                        destinationMin, destinationBoundsMax, MMConfig.MAX_REGION_VOLUME.get(), loaded));
        if (big.isPresent()) {
            return Result.error(big.get());
        }

        ArrayList<BlockChange> changes = new ArrayList<>();
        LongOpenHashSet fragile = new LongOpenHashSet();
        HashMap<BlockPos, Set<BlockPos>> partners = new HashMap<>();
        HashMap<BlockPos, Component> connectionRefusals = new HashMap<>();
        LinkedHashMap<Component, Integer> refusals = new LinkedHashMap<>();
        int maxBlocks = MMConfig.maxQueuedBlocks();
        // The source cuboid is passed to the integration calls and to every move change as the
        // component box.
        BoundingBox componentBox = BoundingBox.fromCorners(sourceMin, sourceMax);
        for (BlockPos source : ShapeGenerator.region(a.get(), b.get())) {
            // Positions that cannot be captured are neither moved nor examined further.
            if (!BlockCapture.canCapture(level, source)) {
                continue;
            }
            BlockState sourceState = level.getBlockState(source);
            BlockPos relative = source.subtract(sourceMin);
            BlockPos transformedRelative = transform.transformRelative(relative, sourceSize);
            BlockPos destination = destinationMin.offset(transformedRelative);
            BlockState destinationState = level.getBlockState(destination);
            // a destination inside the source selection that is itself moved out is vacated
            boolean outgoing = regionsOverlap(destination, destination, sourceMin, sourceMax)
                    && BlockCapture.canCapture(level, destination);
            boolean replacesOutgoing = false;
            // Outgoing destinations skip the placement decision entirely, because the block there
            // is itself moved away.
            if (!outgoing) {
                PlacementDecision.Existing existing = PlacementDecision.Existing.at(level, player, destination, sourceState);
                // with remove mode ALL an occupied destination is swapped, unless this source lies in
                // the destination region
                replacesOutgoing = state.removeMode() == RemoveMode.ALL && !existing.replaceable()
                        && !regionsOverlap(source, source, destinationRegionMin, destinationRegionMax);
                PlacementDecision decision = PlacementDecision.moveDestination(existing, state.removeMode(), replacesOutgoing);
                // A POLICY skip is silent and a decision with detail is counted as a refusal. Any
                // other skip aborts the whole move, naming the blocked destination and the reason.
                if (decision.reason() == SkipReason.POLICY) {
                    continue;
                } else if (decision.detail() != null) {
                    refusals.merge(SkipReason.explained(decision.detail()), 1, Integer::sum);
                    continue;
                } else if (decision.skipped()) {
                    return Result.error(MMMessage.MOVE_DESTINATION_BLOCKED.text(destination.toShortString(), decision.reason().text()));
                }
            }
            // An empty result means the state cannot be given the tool's orientation. The whole
            // move is refused, naming the block's registry id and the source position.
            if (IntegrationDispatcher.transformState(sourceState, transform).isEmpty()) {
                return Result.error(MMMessage.MOVE_ORIENTATION.text(BuiltInRegistries.BLOCK.getKey(sourceState.getBlock()).toString(), source.toShortString()));
            }
            // blocks that can fall or depend on their surroundings are moved together with their group
            if (sourceState.getBlock() instanceof FallingBlock
                    || !sourceState.isCollisionShapeFullBlock(level, source)
                            && (IntegrationDispatcher.hasBlockIntegration(sourceState)
                                    || NeighbourDependence.dependsOnNeighbours(sourceState))) {
                // Falling blocks are always fragile. Other blocks are fragile only when their
                // collision shape is not a full block and they also have an integration or depend
                // on their neighbours.
                fragile.add(source.asLong());
            }
            // For integration blocks, any refusal is stored per source and any group peers are
            // recorded. Both are given to MoveGroups, which applies them per group.
            if (IntegrationDispatcher.hasBlockIntegration(sourceState)) {
                Component refusal = IntegrationDispatcher.moveRefusal(level, source, sourceState, componentBox, transform);
                if (refusal != null) {
                    connectionRefusals.put(source, refusal);
                }
                Set<BlockPos> peers =
                        IntegrationDispatcher.moveGroupPeers(level, source, sourceState, componentBox);
                if (!peers.isEmpty()) {
                    partners.put(source, peers);
                }
            }
            changes.add(BlockChange.move(
                    source, destination, sourceState, destinationState, replacesOutgoing, transform, 0, componentBox));
            if (changes.size() > maxBlocks) {
                return Result.error(MMMessage.SELECTION_OVER_LIMIT.text(maxBlocks));
            }
        }
        // If no block was movable, the message is NO_MOVABLE_BLOCKS when nothing was refused.
        // Otherwise the refusal summary is returned as the error.
        if (changes.isEmpty()) {
            return Result.error(refusals.isEmpty() ? MMMessage.NO_MOVABLE_BLOCKS.text() : leftOutNotice(refusals));
        }
        int groupLimit = MMConfig.maxAtomicMoveGroup();
        MoveGroups.Grouping grouped = MoveGroups.group(
                changes, fragile, partners, connectionRefusals, groupLimit);
        // Refusals raised during grouping are merged into the same per-reason counts as the
        // earlier destination refusals.
        grouped.refusedByIntegration().forEach((cause, n) -> refusals.merge(SkipReason.explained(cause), n, Integer::sum));
        MutableComponent notice = leftOutNotice(refusals);
        // A space separates this from any refusal text already in the notice.
        if (grouped.refusedBlocks() > 0) {
            if (!notice.getSiblings().isEmpty()) {
                notice.append(" ");
            }
            notice.append(MMMessage.MOVE_GROUP_TOO_LARGE.text(
                    grouped.refusedBlocks(), grouped.largestRefusedGroup(), groupLimit));
        }
        // When every group was dropped, the accumulated notice becomes the error.
        if (grouped.changes().isEmpty()) {
            return Result.error(notice);
        }
        // find the group with the largest commit weight
        int weightedGroup = -1;
        // The running sums reset whenever the group id differs from the previous change's, so each
        // contiguous run is weighed on its own. The recorded size is taken at the moment the
        // running weight first exceeds the previous maximum. For example, weights 3,4 in group 1
        // and then 5,5 in group 2 record size 2 and weight 10.
        int groupSize = 0;
        int groupWeight = 0;
        int heaviestGroupSize = 0;
        int heaviestGroupWeight = 0;
        for (BlockChange change : grouped.changes()) {
            if (change.move().group() != weightedGroup) {
                weightedGroup = change.move().group();
                groupSize = 0;
                groupWeight = 0;
            }
            groupSize++;
            groupWeight += PreparedMove.commitWeight(change);
            if (groupWeight > heaviestGroupWeight) {
                heaviestGroupSize = groupSize;
                heaviestGroupWeight = groupWeight;
            }
        }
        // This only adds a warning with the per-tick commit budget; the plan is still returned.
        if (heaviestGroupWeight > 8192) {
            if (!notice.getSiblings().isEmpty()) {
                notice.append(" ");
            }
            notice.append(MMMessage.MOVE_GROUP_HEAVY.text(
                    heaviestGroupSize, heaviestGroupWeight, PreparationBudget.COMMIT_WEIGHT_PER_TICK));
        }
        return capped(level.dimension(), grouped.changes()).withNotice(notice);
    }

    /**
     * Sums all counts into one total and lists the per-reason breakdown. With no refusals it
     * returns an empty component, which callers use both as a notice and as an error.
     */
    private static MutableComponent leftOutNotice(Map<Component, Integer> refusals) {
        if (refusals.isEmpty()) {
            return Component.empty();
        }
        int total = refusals.values().stream().mapToInt(Integer::intValue).sum();
        return MMMessage.REFUSED_LEFT_OUT.text(total, SkipReason.describe(Map.of(), refusals));
    }

    /**
     * A spec that does not resolve to a block state is reported as unknown. A resolved state that
     * the block policy refuses is reported as immovable.
     */
    static Optional<Component> checkTarget(BlockStateSpec target) {
        Optional<BlockState> state = target.tryResolve();
        if (state.isEmpty()) {
            return Optional.of(MMMessage.UNKNOWN_BLOCK.text(target.displayName()));
        }
        if (!BlockPolicy.canManipulate(state.get())) {
            return Optional.of(MMMessage.IMMOVABLE_BLOCK.text(target.displayName()));
        }
        return Optional.empty();
    }

    /**
     * Air as a placement target means removal, so it needs both a tier that can remove and a
     * remove mode other than NONE.
     */
    static Optional<Component> checkPlacementTarget(BlockStateSpec target, ManipulatorTier tier, RemoveMode removeMode) {
        return checkTarget(target).or(() -> target.isAir() && (!tier.canRemove() || removeMode == RemoveMode.NONE)
                ? Optional.of(MMMessage.AIR_NEEDS_REMOVE.text())
                : Optional.empty());
    }

    /**
     * Air becomes a removal; every other spec becomes a plain placement.
     */
    static BlockChange targetChange(BlockPos pos, BlockStateSpec target) {
        return target.isAir() ? BlockChange.remove(pos) : BlockChange.place(pos, target);
    }

    static Optional<Component> checkRegion(
            BlockPos a,
            BlockPos b,
            long max,
            BiPredicate<BlockPos, BlockPos> loaded
    ) {
        // For example, corners (0,0,0) and (9,4,9) give 10*5*10 = 500 blocks. A saturated volume
        // is printed as ">max" rather than as a number. The loaded test receives normalized
        // corners.
        long volume = regionVolume(a, b);
        if (volume > max) {
            return Optional.of(MMMessage.REGION_TOO_LARGE.text(
                    volume == Long.MAX_VALUE ? ">" + max : Long.toString(volume), max));
        }
        // the volume is checked first, so only boxes within budget reach the loaded check
        if (!loaded.test(min(a, b), max(a, b))) {
            return Optional.of(MMMessage.REGION_NOT_LOADED.text());
        }
        return Optional.empty();
    }

    /** Checks that every chunk the route passes through is loaded, testing each run of positions in one chunk once. */
    static Optional<Component> checkRouteLoaded(List<BlockPos> route, Predicate<BlockPos> loaded) {
        // Long.MIN_VALUE acts as a sentinel meaning no chunk has been tested yet. Only consecutive
        // positions in the same chunk are skipped, so a route that leaves a chunk and returns
        // tests it again.
        long lastChunk = Long.MIN_VALUE;
        for (BlockPos pos : route) {
            long chunk = ChunkPos.asLong(pos);
            if (chunk == lastChunk) {
                continue;
            }
            if (!loaded.test(pos)) {
                return Optional.of(MMMessage.CABLE_ROUTE_NOT_LOADED.text());
            }
            lastChunk = chunk;
        }
        return Optional.empty();
    }

    /** True cuboid volume of (a, b), saturated to {@link Long#MAX_VALUE} on overflow. */
    public static long regionVolume(BlockPos a, BlockPos b) {
        // The long casts keep the coordinate differences from overflowing int. For example, x from
        // -2 to 2 gives 5; only the multiplication can overflow, which the catch turns into
        // Long.MAX_VALUE.
        long sx = Math.abs((long) a.getX() - b.getX()) + 1;
        long sy = Math.abs((long) a.getY() - b.getY()) + 1;
        long sz = Math.abs((long) a.getZ() - b.getZ()) + 1;
        try {
            return Math.multiplyExact(Math.multiplyExact(sx, sy), sz);
        } catch (ArithmeticException overflow) {
            return Long.MAX_VALUE;
        }
    }

    /** Checks a paste anchor: for a blueprint only its range, otherwise the marked selection together
     *  with the anchor. */
    public static Optional<Component> checkPasteAnchor(
            ServerPlayer player,
            ManipulatorTier tier,
            ToolState state,
            BlockPos anchor
    ) {
        // Outside blueprint mode both marks must already be set, because orElseThrow throws when
        // either is absent.
        if (state.mode() == ManipulatorMode.BLUEPRINT) {
            return checkRange(player.blockPosition(), tier.range(), List.of(anchor));
        }
        return checkSelection(
                player, tier,
                state.coordA().orElseThrow(),
                state.coordB().orElseThrow(),
                List.of(anchor));
    }

    /** The marks must be in build range, and the cuboid (a, b) under the volume cap. */
    public static Optional<Component> checkSelection(
            ServerPlayer player,
            ManipulatorTier tier,
            BlockPos a,
            BlockPos b,
            Collection<BlockPos> marks
    ) {
        // Uses the player's block position, the tier's range and the configured maximum region
        // volume.
        return checkSelection(player.blockPosition(), tier.range(),
                MMConfig.MAX_REGION_VOLUME.get(), a, b, marks);
    }

    public static Optional<Component> checkSelection(
            BlockPos origin,
            int range,
            long maxVolume,
            BlockPos a,
            BlockPos b,
            Collection<BlockPos> marks
    ) {
        // The loaded predicate always returns true, so this checks only reach and volume and never
        // whether chunks are loaded.
        return checkRange(origin, range, marks)
                .or(() -> checkRegion(a, b, maxVolume, (min, max) -> true));
    }

    public static Optional<Component> checkRange(BlockPos origin, int range, Collection<BlockPos> marks) {
        // a negative range disables the check
        if (range < 0) {
            // Otherwise each mark's squared distance is compared with range squared. A range of 0
            // allows only the origin itself.
            return Optional.empty();
        }
        // The square is computed in double so that a large range cannot overflow int.
        double maxDistance = (double) range * range;
        for (BlockPos pos : marks) {
            if (origin.distSqr(pos) > maxDistance) {
                return Optional.of(MMMessage.OUT_OF_RANGE.text(range));
            }
        }
        return Optional.empty();
    }

    static BiPredicate<BlockPos, BlockPos> loadedCheck(ServerLevel level) {
        // Only the x and z extent is passed, so loading is judged by chunk columns and the y
        // values play no part.
        return (min, max) -> level.hasChunksAt(min.getX(), min.getZ(), max.getX(), max.getZ());
    }

    static boolean regionsOverlap(BlockPos firstMin, BlockPos firstMax, BlockPos secondMin, BlockPos secondMax) {
        // Bounds are inclusive on every axis. A single point can be passed as both min and max, as
        // planMove does.
        return firstMin.getX() <= secondMax.getX()
            && firstMax.getX() >= secondMin.getX()
            && firstMin.getY() <= secondMax.getY()
            && firstMax.getY() >= secondMin.getY()
            && firstMin.getZ() <= secondMax.getZ()
            && firstMax.getZ() >= secondMin.getZ();
    }

    private static Result capped(ResourceKey<Level> dimension, List<BlockChange> changes) {
        return capped(dimension, changes, new ArrayList<>());
    }

    /** {@code changes} is the main batch; {@code after} is a small ordered tail (cable connection-state
     *  passes) applied last. Both count against the same queue limit. */
    private static Result capped(ResourceKey<Level> dimension, List<BlockChange> changes, List<BlockChange> after) {
        // The total is computed in long and includes the finishing tail. Only the main changes go
        // through the placement check; the tail is passed into the plan unchecked.
        long total = (long) changes.size() + after.size();
        if (total > MMConfig.maxQueuedBlocks()) {
            return Result.error(MMMessage.SELECTION_TOO_LARGE.text(total));
        }
        // at plan time an unplaceable block refuses the whole plan instead of being skipped
        PlacementCheck checked = checkPlacements(changes, false, PlacementCost.INTEGRATIONS);
        if (checked.error().isPresent()) {
            return Result.error(checked.error().get());
        }
        return Result.ok(new BuildPlan(dimension, checked.changes(), after));
    }

    /**
     * Costs every placement, resolving each distinct shape once. With {@code skipUnplaceable}
     * unplaceable blocks are skipped and counted, otherwise the first one refuses the batch.
     */
    static PlacementCheck checkPlacements(
            List<BlockChange> changes,
            boolean skipUnplaceable,
            PlacementCost.Requirements integrations
    ) {
        // The timer is closed in finally, so it also ends if costing throws.
        long phase = PlanStats.start();
        try {
            PlacementChecker checker = new PlacementChecker(skipUnplaceable, integrations, changes.size());
            for (BlockChange change : changes) {
                // Stops feeding changes as soon as the checker refuses. finish() then returns that
                // refusal.
                if (!checker.add(change)) {
                    break;
                }
            }
            return checker.finish();
        } finally {
            PlanStats.end(PlanStats.Section.PLAN_PLACEMENT_CHECK, phase);
        }
    }

    /**
     * The streaming placement check: changes are fed one by one through {@link #add}, then
     * {@link #finish} orders companions after the rest and drops or refuses those without a primary.
     */
    static final class PlacementChecker {
        /**
         * When true, unplaceable blocks are counted and dropped; when false, the first one refuses
         * the whole batch.
         */
        private final boolean skipUnplaceable;
        private final PlacementCost.Requirements integrations;
        /** Shape -> verdict, shared across changes. */
        private final IdentityHashMap<Object, PlacementCost.Resolved> shared = new IdentityHashMap<>();
        /** One cost per kept change (null for non-placements). */
        private final ArrayList<BlockCost> costs;
        /**
         * Keeps the accepted changes in input order. Non-placements are always kept, and
         * placements are kept unless they are unsupported.
         */
        private final ArrayList<BlockChange> kept;
        /**
         * Counts skipped blocks per reason, in the order each reason was first seen.
         */
        private final LinkedHashMap<BlockCost.Unsupported, Integer> skipped = new LinkedHashMap<>();
        /**
         * Set once any kept placement is a companion. While false, finish() skips the companion
         * pass entirely.
         */
        private boolean hasCompanion;
        /**
         * Set at the first refusal; after that the checker adds nothing more.
         */
        private @Nullable PlacementCheck refused;

        PlacementChecker(boolean skipUnplaceable, PlacementCost.Requirements integrations, int expected) {
            this.skipUnplaceable = skipUnplaceable;
            this.integrations = integrations;
            this.costs = new ArrayList<>(expected);
            this.kept = new ArrayList<>(expected);
        }

        /**
         * @return {@code false} once the check has refused, so the caller can stop feeding changes.
         */
        boolean add(BlockChange change) {
            // Non-placements such as removals and moves keep their position in the order and get a
            // null cost.
            if (!isPlacement(change)) {
                kept.add(change);
                costs.add(null);
                return true;
            }
            // The cost key is the captured block when there is one, otherwise the target spec.
            // Lookups are by identity, so only the same object hits the shared cache.
            Object costKey = change.captured() != null ? change.captured() : change.target();
            PlacementCost.Resolved resolved = shared.get(costKey);
            // re-resolve when the cached verdict does not apply to this change
            if (resolved == null || !resolved.validFor(change, integrations)) {
                resolved = PlacementCost.resolved(change, integrations);
                shared.put(costKey, resolved);
            }
            BlockCost cost = resolved.cost();
            // An unsupported cost is either counted and dropped, or it ends the check with a
            // message naming the block and the reason.
            if (cost instanceof BlockCost.Unsupported reason) {
                if (skipUnplaceable) {
                    skipped.merge(reason, 1, Integer::sum);
                    return true;
                }
                refused = PlacementCheck.refused(MMMessage.UNPLACEABLE_BLOCK.text(
                        change.target().displayName(), reason.describe()));
                return false;
            }
            hasCompanion |= cost instanceof BlockCost.Companion;
            // the resolved cost travels with the change
            kept.add(change.cost() == resolved ? change : change.withCost(resolved));
            // costs stays parallel to kept, index for index, which finish() relies on to find
            // companions. A change gets a new copy only when it does not already carry this
            // resolved cost.
            costs.add(cost);
            return true;
        }

        PlacementCheck finish() {
            if (refused != null) {
                return refused;
            }
            if (!hasCompanion) {
                return new PlacementCheck(kept, Optional.empty(), skipped, 0);
            }

            // a companion is kept only where its primary block is planned
            HashMap<BlockPos, BlockState> primaries = new HashMap<>();
            // Maps each kept placement's position to its resolved target state. If two placements
            // share a position, the later one overwrites the earlier.
            for (BlockChange it : kept) {
                if (isPlacement(it)) {
                    primaries.put(it.pos(), it.target().resolve());
                }
            }
            ArrayList<BlockChange> ordered = new ArrayList<>(kept.size());
            ArrayList<BlockChange> carried = new ArrayList<>();
            int orphaned = 0;
            for (int i = 0; i < kept.size(); i++) {
                BlockChange it = kept.get(i);
                if (costs.get(i) instanceof BlockCost.Companion companion) {
                    // The companion names the position of its primary, and isPrimary judges the
                    // state planned there. That state is null when no placement exists at the
                    // position.
                    if (!companion.isPrimary(primaries.get(companion.primaryPos(it.pos())))) {
                        if (!skipUnplaceable) {
                            return PlacementCheck.refused(MMMessage.COMPANION_WITHOUT_PRIMARY.text(it.target().displayName()));
                        }
                        orphaned++;
                    } else {
                        carried.add(it);
                    }
                } else {
                    ordered.add(it);
                }
            }
            // companions are placed after everything else
            ordered.addAll(carried);
            return new PlacementCheck(ordered, Optional.empty(), skipped, orphaned);
        }
    }

    private static boolean isPlacement(BlockChange change) {
        return change.kind() == BlockChange.Kind.PLACE || change.kind() == BlockChange.Kind.PLACE_CAPTURED;
    }

    /**
     * The checked {@code changes}, or an {@code error} refusing them; what was {@code skipped} as
     * unplaceable, and {@code orphans}: companions dropped because their primary block is missing.
     */
    record PlacementCheck(
            List<BlockChange> changes,
            Optional<Component> error,
            Map<BlockCost.Unsupported, Integer> skipped,
            int orphans
    ) {
        /**
         * skipped is copied into a LinkedHashMap to keep its order and wrapped as unmodifiable, so
         * later changes to the caller's map do not reach this record.
         */
        PlacementCheck {
            skipped = Collections.unmodifiableMap(new LinkedHashMap<>(skipped));
        }

        static PlacementCheck refused(Component error) {
            return new PlacementCheck(List.of(), Optional.of(error), Map.of(), 0);
        }

        /**
         * The total includes orphaned companions as well as unplaceable blocks.
         */
        int skippedTotal() {
            return skipped.values().stream().mapToInt(Integer::intValue).sum() + orphans;
        }

        /** The "what was skipped" line; empty when nothing was skipped. */
        Component notice() {
            // Entries are joined with "; " and the orphan count comes last. For example, 2 skipped
            // for one reason plus 1 orphan gives a total of 3 with two entries.
            if (skippedTotal() == 0) {
                return Component.empty();
            }
            MutableComponent entries = Component.empty();
            boolean first = true;
            for (var entry : skipped.entrySet()) {
                if (!first) {
                    entries.append("; ");
                }
                entries.append(MMMessage.COPY_SKIPPED_ENTRY.text(entry.getValue(), entry.getKey().describe()));
                first = false;
            }
            if (orphans > 0) {
                if (!first) {
                    entries.append("; ");
                }
                entries.append(MMMessage.COPY_SKIPPED_ENTRY.text(orphans, MMMessage.COPY_SKIPPED_COMPANION.text()));
            }
            return MMMessage.COPY_SKIPPED.text(skippedTotal(), entries);
        }
    }

    /**
     * Takes the minimum of each component separately, so the result need not be either input.
     * Together with max it gives the inclusive cuboid corners from any two opposite corners.
     */
    public static BlockPos min(BlockPos a, BlockPos b) {
        return new BlockPos(
                Math.min(a.getX(), b.getX()),
                Math.min(a.getY(), b.getY()),
                Math.min(a.getZ(), b.getZ())
        );
    }

    public static BlockPos max(BlockPos a, BlockPos b) {
        return new BlockPos(
                Math.max(a.getX(), b.getX()),
                Math.max(a.getY(), b.getY()),
                Math.max(a.getZ(), b.getZ())
        );
    }

    /**
     * Outcome of {@link BuildPlanner#plan}: a built plan, an error, or a compile still in progress.
     *
     * @param notice additional information shown alongside a successful plan, such as skipped blocks
     */
    public record Result(Optional<BuildPlan> plan, Component error, Component notice, boolean compiling) {
        /**
         * A null notice is replaced with an empty component, so hasNotice and withNotice never see
         * null.
         */
        public Result {
            notice = notice == null ? Component.empty() : notice;
        }

        public static Result ok(BuildPlan plan) {
            return new Result(Optional.of(plan), Component.empty(), Component.empty(), false);
        }

        /**
         * The error field also carries progress text for compiling results. The compiling flag is
         * what tells the two apart.
         */
        public static Result error(Component message) {
            return new Result(Optional.empty(), message, Component.empty(), false);
        }

        /** Progress text only: {@code plan} stays empty. */
        static Result compiling(Component progress) {
            return new Result(Optional.empty(), progress, Component.empty(), true);
        }

        /**
         * Only a result that holds a plan takes the notice; errors and compiling results are
         * returned unchanged. The result is a new record rather than a modification of this one.
         */
        Result withNotice(Component notice) {
            return plan.isPresent() ? new Result(plan, error, notice, false) : this;
        }

        /** True when {@code notice} has any text. */
        public boolean hasNotice() {
            // Judged by the rendered string, so a component that renders to no text counts as no
            // notice.
            return !notice.getString().isEmpty();
        }

        public static Result missingCoords() {
            return error(MMMessage.MISSING_COORDS.text());
        }
    }
}
