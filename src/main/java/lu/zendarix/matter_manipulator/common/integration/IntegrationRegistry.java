/*
 * Connects integrations registered through a Builder to the manipulator's capture, placement,
 * transform, move, removal, cable, storage and crafting steps. Block, cable and placement-cost
 * handlers live in HandlerIndex instances, which match a BlockState against exact block sets and
 * predicates, sort the matches by registration order and cache the list per state; the block-based
 * operations then walk that list. Block payloads travel as one CompoundTag keyed by each handler's
 * id string: capture builds it, preparePlacement funds it, transform and portable rewrite it, and
 * apply consumes it. Most handler exceptions and linkage errors are reported through
 * IntegrationFailures and turned into a conservative answer, while storage failures throw
 * StorageIntegrationException so callers can unwind withdrawals. The registry is built once, and
 * the Builder then refuses further registrations.
 */
package lu.zendarix.matter_manipulator.common.integration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lu.zendarix.matter_manipulator.api.BlockIntegration;
import lu.zendarix.matter_manipulator.api.CableIntegration;
import lu.zendarix.matter_manipulator.api.CraftingIntegration;
import lu.zendarix.matter_manipulator.api.IntegrationContext;
import lu.zendarix.matter_manipulator.api.IntegrationRegistrar;
import lu.zendarix.matter_manipulator.api.ItemDemand;
import lu.zendarix.matter_manipulator.api.ItemRequirement;
import lu.zendarix.matter_manipulator.api.ItemStorageIntegration;
import lu.zendarix.matter_manipulator.api.PlacementCostIntegration;
import lu.zendarix.matter_manipulator.api.PlacementPreparationPlan;
import lu.zendarix.matter_manipulator.api.PlacementPurpose;
import lu.zendarix.matter_manipulator.api.PlacementRequirements;
import lu.zendarix.matter_manipulator.api.StorageUnchangedException;
import lu.zendarix.matter_manipulator.common.build.PlanStats;
import lu.zendarix.matter_manipulator.common.localization.MMIntegrationText;
import lu.zendarix.matter_manipulator.common.manipulator.ToolTransform;
import lu.zendarix.matter_manipulator.common.state.BlockStateSpec;
import lu.zendarix.matter_manipulator.common.state.CapturedBlock;
import lu.zendarix.matter_manipulator.common.util.InventoryUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

public final class IntegrationRegistry {
    private final HandlerIndex<BlockIntegration> blocks;
    private final HandlerIndex<CableIntegration> cables;
    private final HandlerIndex<PlacementCostIntegration> costs;
    /**
     * Per-state cache of the block handlers whose transformsBlockEntity answered true or threw,
     * filled lazily by blockEntityTransforms(state); putIfAbsent ensures that concurrent first
     * lookups end up sharing one list.
     */
    private final Map<BlockState, List<HandlerEntry<BlockIntegration>>> blockEntityTransforms = new ConcurrentHashMap<>();
    /**
     * Same lazy per-state cache as blockEntityTransforms, built from relocatesBlockEntity answers.
     */
    private final Map<BlockState, List<HandlerEntry<BlockIntegration>>> blockEntityRelocations = new ConcurrentHashMap<>();
    /**
     * Maps each block-entity state to the single handler that builds its moved block entity;
     * filled eagerly in the constructor by scanning the whole block registry.
     */
    private final Map<BlockState, HandlerEntry<BlockIntegration>> transferredBlockEntities;
    private final List<StorageEntry> storage;
    private final List<CraftingEntry> crafting;

    /**
     * Storage and crafting entries keep their registration order, which later sets the order in
     * which those sources are tried.
     */
    private IntegrationRegistry(Builder builder) {
        this.blocks = new HandlerIndex<>(builder.blockEntries);
        this.cables = new HandlerIndex<>(builder.cableEntries);
        this.costs = new HandlerIndex<>(builder.costEntries);
        this.transferredBlockEntities = transferredBlockEntityCreators(blocks, builder.blockEntries);
        this.storage = List.copyOf(builder.storageEntries);
        this.crafting = List.copyOf(builder.craftingEntries);
    }

    public CompoundTag capture(ServerLevel level, BlockPos pos, BlockState state) {
        return capture(level, pos, state, null);
    }

    /**
     * Each matching handler's payload is stored under its id string, and empty payloads are left
     * out, so a block with no integration data yields an empty root. A handler that throws is
     * reported and skipped while the others are still captured: with handlers a:x and b:y where
     * b:y throws, the root holds only "a:x".
     */
    public CompoundTag capture(
            ServerLevel level,
            BlockPos pos,
            BlockState state,
            @Nullable BoundingBox selection
    ) {
        PlanStats.count(PlanStats.Counter.INTEGRATION_CAPTURES);
        CompoundTag root = new CompoundTag();
        IntegrationContext.Capture context = new IntegrationContext.Capture(level, pos, state, selection);
        for (HandlerEntry<BlockIntegration> entry : blocks.matching(state)) {
            try {
                CompoundTag payload = Objects.requireNonNull(entry.handler().capture(context), "Integration capture payload");
                if (payload != null && !payload.isEmpty()) {
                    root.put(entry.id().toString(), payload.copy());
                }
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "capture", state, exception);
            }
        }
        return root;
    }

    /**
     * Only handlers matching both the source and the target state contribute, because a payload is
     * kept only when the same handler will read it on the exchanged block.
     */
    public CompoundTag captureExchange(
            ServerLevel level,
            BlockPos pos,
            BlockState sourceState,
            BlockState targetState
    ) {
        CompoundTag root = new CompoundTag();
        // Ids of the handlers matching the target state; a source handler missing from this set is
        // skipped below.
        Set<ResourceLocation> targetHandlers = new HashSet<>();
        for (HandlerEntry<BlockIntegration> entry : blocks.matching(targetState)) {
            targetHandlers.add(entry.id());
        }
        IntegrationContext.Exchange context = new IntegrationContext.Exchange(level, pos, sourceState, targetState);
        for (HandlerEntry<BlockIntegration> entry : blocks.matching(sourceState)) {
            if (!targetHandlers.contains(entry.id())) {
                continue;
            }
            try {
                CompoundTag payload = Objects.requireNonNull(
                        entry.handler().captureExchange(context),
                        "Integration exchange payload"
                );
                if (payload != null && !payload.isEmpty()) {
                    root.put(entry.id().toString(), payload.copy());
                }
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "capture_exchange", sourceState, exception);
            }
        }
        return root;
    }

    /**
     * Reads the state currently at pos, so this must run after the block has been placed. Each
     * handler gets its own context, whose after-tick hook enqueues deferred work tagged with that
     * handler's id. An empty or null root returns NONE without touching the level.
     */
    public IntegrationApplyReport apply(
            ServerLevel level,
            BlockPos pos,
            ServerPlayer player,
            CompoundTag root,
            Consumer<ItemStack> refund,
            PlacementPurpose purpose
    ) {
        if (root == null || root.isEmpty()) {
            return IntegrationApplyReport.NONE;
        }
        BlockState state = level.getBlockState(pos);
        return applyWithContexts(state, id -> new IntegrationContext.Apply(
                level,
                pos,
                state,
                player,
                refund,
                purpose,
                work -> DeferredIntegrationWork.enqueue(id, "after_tick", state, work)
        ), root);
    }

    /**
     * Package-level overload in which every handler shares the one supplied context, so deferred
     * work is not tagged per handler.
     */
    IntegrationApplyReport apply(
            BlockState state,
            IntegrationContext.Apply context,
            CompoundTag root
    ) {
        return applyWithContexts(state, ignored -> context, root);
    }

    /**
     * Each handler whose key is present in root ends up in exactly one of applied, rejected,
     * partial or uncertain; handlers without a key appear in none. Warnings are collected only
     * from applied and partial handlers, and only the first rejection reason is kept.
     */
    private IntegrationApplyReport applyWithContexts(
            BlockState state,
            Function<ResourceLocation, IntegrationContext.Apply> contexts,
            CompoundTag root
    ) {
        LinkedHashSet<ResourceLocation> applied = new LinkedHashSet<>();
        LinkedHashSet<ResourceLocation> rejected = new LinkedHashSet<>();
        LinkedHashSet<ResourceLocation> partial = new LinkedHashSet<>();
        LinkedHashSet<ResourceLocation> uncertain = new LinkedHashSet<>();
        Component rejectionReason = null;
        ArrayList<String> warnings = new ArrayList<>();
        for (HandlerEntry<BlockIntegration> entry : blocks.matching(state)) {
            String key = entry.id().toString();
            if (!root.contains(key)) {
                continue;
            }
            try {
                IntegrationContext.Apply context = contexts.apply(entry.id());
                // One-element arrays let the callbacks below record a refund and a rejection
                // reason, since a lambda can only capture effectively final locals.
                boolean[] refunded = new boolean[1];
                Component[] reason = new Component[1];
                ArrayList<String> warned = new ArrayList<>();
                // During MOVE_TRANSFER the block's contents move with it, so the wrapper below
                // swallows refunds instead of passing them on.
                boolean transfer = context != null
                        && context.purpose() == PlacementPurpose.MOVE_TRANSFER;
                // Wraps the caller's context so that any non-empty refund is noticed, while the
                // reason and warning callbacks write into locals. This lets the outcome decide
                // later whether the reason and warnings count.
                IntegrationContext.Apply guarded = context == null ? null : new IntegrationContext.Apply(
                        context.level(),
                        context.pos(),
                        context.state(),
                        context.player(),
                        stack -> {
                            if (!stack.isEmpty()) {
                                refunded[0] = true;
                                if (!transfer) {
                                    context.refund(stack);
                                }
                            }
                        },
                        context.purpose(),
                        context.afterTick(),
                        given -> reason[0] = given,
                        warned::add
                );
                // The handler receives a copy of its payload, so changes it makes never leak back
                // into root or into other handlers' input.
                BlockIntegration.ApplyResult result = Objects.requireNonNull(entry.handler().apply(
                        guarded,
                        root.getCompound(key).copy()
                ), "Integration apply result");
                // A refund during a transfer was swallowed rather than delivered, so the handler's
                // result cannot be relied on; it is reported and marked uncertain.
                if (refunded[0] && transfer) {
                    IntegrationFailures.report(
                            entry.id(),
                            "move_transfer_refund",
                            state,
                            new IllegalStateException("An integration must not refund items during MOVE_TRANSFER")
                    );
                    uncertain.add(entry.id());
                    continue;
                }
                // Refunding means only part of the payload was applied, so the handler has to say
                // so. The IllegalStateException is caught below and marks the handler uncertain.
                if (refunded[0] && result != BlockIntegration.ApplyResult.PARTIAL_RESOURCES_SETTLED) {
                    throw new IllegalStateException(
                            "An integration that refunds items must report PARTIAL_RESOURCES_SETTLED"
                    );
                }
                if (result == BlockIntegration.ApplyResult.REJECTED_UNCHANGED) {
                    rejected.add(entry.id());
                    // Later rejections keep the first reason; the warnings of rejected handlers
                    // are discarded.
                    if (rejectionReason == null) {
                        rejectionReason = reason[0];
                    }
                } else if (result == BlockIntegration.ApplyResult.PARTIAL_RESOURCES_SETTLED) {
                    partial.add(entry.id());
                    warnings.addAll(warned);
                } else {
                    applied.add(entry.id());
                    warnings.addAll(warned);
                }
            } catch (RuntimeException | LinkageError exception) {
                // Any failure, including the refund-contract violation above, leaves the block in
                // an unknown state for this handler.
                IntegrationFailures.report(entry.id(), "apply", state, exception);
                uncertain.add(entry.id());
            }
        }
        return new IntegrationApplyReport(applied, rejected, partial, uncertain, rejectionReason, warnings);
    }

    /**
     * Decides whether existing integration data can be turned into desired data in place. Every
     * key whose tags differ must belong to a matching handler, must have a compound in desired,
     * and must be approved by that handler. A key present only in existing, or one that no
     * matching handler claims, makes the answer false: with existing {a:x:{n:1}} and desired
     * {a:x:{n:2}, b:y:{}}, where b:y does not match the state, b:y stays in the differing set and
     * the result is false.
     */
    public boolean canReconfigure(BlockState state, CompoundTag existing, CompoundTag desired) {
        Set<String> differing = new HashSet<>(existing.getAllKeys());
        differing.addAll(desired.getAllKeys());
        // The differing set is the union of both key sets minus the keys whose tags are equal on
        // both sides.
        differing.removeIf(name -> Objects.equals(existing.get(name), desired.get(name)));
        IntegrationContext.Placement context = new IntegrationContext.Placement(state, null);
        for (HandlerEntry<BlockIntegration> entry : blocks.matching(state)) {
            String key = entry.id().toString();
            // remove both tests and consumes the key, so whatever is left after the loop is a
            // difference that no matching handler owns.
            if (!differing.remove(key)) {
                continue;
            }
            if (!desired.contains(key, Tag.TAG_COMPOUND)) {
                return false;
            }
            try {
                if (!entry.handler().canReconfigure(context, existing.getCompound(key), desired.getCompound(key))) {
                    return false;
                }
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "can_reconfigure", state, exception);
                return false;
            }
        }
        return differing.isEmpty();
    }

    /**
     * Collects other block positions that applying root at pos will also change. Returns null when
     * any handler fails, since the full extent is then unknown. pos itself is removed because the
     * caller already tracks it, and handler order is kept while duplicates collapse.
     */
    @Nullable
    public Set<BlockPos> additionalChangedPositions(
            ServerLevel level,
            BlockPos pos,
            BlockState state,
            CompoundTag root,
            PlacementPurpose purpose
    ) {
        IntegrationContext.SideEffects context = new IntegrationContext.SideEffects(level, pos, state, purpose);
        LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
        for (HandlerEntry<BlockIntegration> entry : blocks.matching(state)) {
            String key = entry.id().toString();
            if (!root.contains(key, Tag.TAG_COMPOUND)) {
                continue;
            }
            try {
                positions.addAll(entry.handler().additionalChangedPositions(context, root.getCompound(key).copy()));
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "additional_changed_positions", state, exception);
                return null;
            }
        }
        positions.remove(pos);
        return positions;
    }

    /**
     * Shortcut that prepares the placement as a COPY_TEMPLATE.
     */
    public PreparedPlacement preparePlacement(
            ServerPlayer player,
            ItemStack tool,
            BlockState target,
            CapturedBlock captured
    ) {
        return preparePlacement(player, tool, target, captured, PlacementPurpose.COPY_TEMPLATE);
    }

    /**
     * Each handler gets a fresh Acquisition drawn on the player and the tool.
     */
    public PreparedPlacement preparePlacement(
            ServerPlayer player,
            ItemStack tool,
            BlockState target,
            CapturedBlock captured,
            PlacementPurpose purpose
    ) {
        return preparePlacement(
                target,
                captured,
                purpose,
                () -> new InventoryUtil.Acquisition(player, tool)
        );
    }

    /**
     * MOVE_TRANSFER passes the captured payload through untouched, with nothing consumed and
     * nothing missing. Otherwise each matching handler's plan withdraws items through its own
     * Acquisition. The result holds the prepared payloads, the items taken per handler id, and the
     * requirements that could not be met.
     */
    PreparedPlacement preparePlacement(
            BlockState target,
            CapturedBlock captured,
            PlacementPurpose purpose,
            Supplier<InventoryUtil.Acquisition> acquisitions
    ) {
        // A null capture gives an empty input, so no handler runs and an empty preparation is
        // returned.
        CompoundTag input = captured == null ? new CompoundTag() : captured.compat();
        if (purpose == PlacementPurpose.MOVE_TRANSFER) {
            return new PreparedPlacement(input, Map.of(), List.of());
        }
        CompoundTag output = new CompoundTag();
        LinkedHashMap<ResourceLocation, List<ItemStack>> consumed = new LinkedHashMap<>();
        ArrayList<ItemRequirement> missing = new ArrayList<>();
        ArrayList<InventoryUtil.Acquisition> funded = new ArrayList<>();
        IntegrationContext.Preparation context = new IntegrationContext.Preparation(
                target,
                captured == null ? null : captured.snapshot(),
                purpose
        );
        for (HandlerEntry<BlockIntegration> entry : blocks.matching(target)) {
            String key = entry.id().toString();
            if (!input.contains(key)) {
                continue;
            }
            // A separate acquisition per handler lets a single handler's withdrawals be refunded
            // alone; funded keeps every acquisition handed out so far for the storage-failure
            // path.
            InventoryUtil.Acquisition acquisition = acquisitions.get();
            funded.add(acquisition);
            try {
                PlacementPreparationPlan plan = Objects.requireNonNull(
                        entry.handler().preparation(context, input.getCompound(key)),
                        "Integration preparation plan"
                );
                CompoundTag prepared = plan.prepare(acquisition);
                List<ItemStack> withdrawn = acquisition.consumed();
                // Items taken without a payload to apply would be consumed for nothing. The
                // exception is caught below, which refunds this acquisition and drops the handler.
                if (prepared.isEmpty() && !withdrawn.isEmpty()) {
                    throw new IllegalStateException(
                            "Funded preparation must retain a payload for application"
                    );
                }
                if (!prepared.isEmpty()) {
                    output.put(key, prepared.copy());
                }
                if (!withdrawn.isEmpty()) {
                    consumed.put(entry.id(), withdrawn);
                }
                missing.addAll(acquisition.missing());
            } catch (StorageIntegrationException exception) {
                funded.forEach(funding -> funding.refundAfterStorageFailure(exception));
                throw exception;
            } catch (RuntimeException | LinkageError exception) {
                // Other failures undo only this handler's withdrawals. Its key is left out of the
                // output, and the other handlers' preparations stand.
                acquisition.refund();
                IntegrationFailures.report(entry.id(), "prepare_placement", target, exception);
            }
        }
        return new PreparedPlacement(output, consumed, missing);
    }

    /**
     * Builds the same preparation plans as preparePlacement but only reads their requirements, so
     * no items are withdrawn. A failing handler contributes no requirements, and MOVE_TRANSFER
     * needs none.
     */
    public List<ItemRequirement> collectPlacementRequirements(
            BlockState target,
            CapturedBlock captured,
            PlacementPurpose purpose
    ) {
        PlanStats.count(PlanStats.Counter.PREPARATION_REQUIREMENTS);
        CompoundTag input = captured == null ? new CompoundTag() : captured.compat();
        if (purpose == PlacementPurpose.MOVE_TRANSFER) {
            return List.of();
        }
        ArrayList<ItemRequirement> requirements = new ArrayList<>();
        IntegrationContext.Preparation context = new IntegrationContext.Preparation(
                target,
                captured == null ? null : captured.snapshot(),
                purpose
        );
        for (HandlerEntry<BlockIntegration> entry : blocks.matching(target)) {
            String key = entry.id().toString();
            if (!input.contains(key)) {
                continue;
            }
            try {
                PlacementPreparationPlan plan = Objects.requireNonNull(
                        entry.handler().preparation(context, input.getCompound(key)),
                        "Integration preparation plan"
                );
                requirements.addAll(plan.requirements());
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "collect_placement_requirements", target, exception);
            }
        }
        return List.copyOf(requirements);
    }

    /**
     * Non-strict transform, which keeps the old payload of a failing handler.
     */
    public CompoundTag transform(BlockState state, CompoundTag root, ToolTransform transform) {
        return transform(state, root, transform, false);
    }

    /**
     * Output holds only the keys of matching handlers that are present in root; keys of handlers
     * that no longer match the state are dropped. A failing handler is reported, then in strict
     * mode the exception is rethrown, otherwise its untransformed payload is kept so its data is
     * not lost.
     */
    public CompoundTag transform(
            BlockState state,
            CompoundTag root,
            ToolTransform transform,
            boolean strict
    ) {
        if (root == null || root.isEmpty()) {
            return new CompoundTag();
        }
        CompoundTag output = new CompoundTag();
        IntegrationContext.Transform context = new IntegrationContext.Transform(state, transform);
        for (HandlerEntry<BlockIntegration> entry : blocks.matching(state)) {
            String key = entry.id().toString();
            if (!root.contains(key)) {
                continue;
            }
            CompoundTag payload = root.getCompound(key);
            try {
                CompoundTag transformed = Objects.requireNonNull(
                        entry.handler().transform(context, payload.copy()),
                        "Integration transformed payload"
                );
                output.put(key, transformed == null ? payload.copy() : transformed.copy());
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "transform", state, exception);
                if (strict) {
                    throw exception;
                }
                output.put(key, payload.copy());
            }
        }
        return output;
    }

    /**
     * Reduces root to the payloads each matching handler will carry as portable data. A failing
     * handler is reported, its data is left out, and failed is run so the caller learns that the
     * result is incomplete. Empty portable payloads and keys of handlers that no longer match are
     * dropped.
     */
    public CompoundTag portable(BlockState state, CompoundTag root, Runnable failed) {
        CompoundTag output = new CompoundTag();
        IntegrationContext.Placement context = new IntegrationContext.Placement(state, null);
        for (HandlerEntry<BlockIntegration> entry : blocks.matching(state)) {
            String key = entry.id().toString();
            if (!root.contains(key, Tag.TAG_COMPOUND)) {
                continue;
            }
            try {
                CompoundTag portable = Objects.requireNonNull(
                        entry.handler().portable(context, root.getCompound(key).copy()),
                        "Integration portable payload"
                );
                if (!portable.isEmpty()) {
                    output.put(key, portable.copy());
                }
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "portable", state, exception);
                failed.run();
            }
        }
        return output;
    }

    /**
     * Exact state transform; returns empty when the base transform or any handler fails.
     */
    public Optional<BlockState> transformState(BlockState state, ToolTransform transform) {
        return transformState(state, transform, false);
    }

    /**
     * Same as transformState, but the base step uses the tool transform's approximate mapping.
     */
    public Optional<BlockState> transformStateApproximately(BlockState state, ToolTransform transform) {
        return transformState(state, transform, true);
    }

    /**
     * The base transform runs first and becomes null if it cannot map the state. Each matching
     * handler then receives the previous result in order, so later handlers see earlier
     * adjustments and may turn a null into a state or a state into a null. An identity transform
     * returns the state without consulting any handler.
     */
    private Optional<BlockState> transformState(
            BlockState state,
            ToolTransform transform,
            boolean approximate
    ) {
        PlanStats.count(PlanStats.Counter.STATE_TRANSFORMS);
        if (transform.isIdentity()) {
            return Optional.of(state);
        }
        BlockState result = (approximate
                ? transform.transformApproximately(state)
                : transform.transform(state)).orElse(null);
        IntegrationContext.Transform context = new IntegrationContext.Transform(state, transform);
        for (HandlerEntry<BlockIntegration> entry : blocks.matching(state)) {
            try {
                result = entry.handler().transformState(context, result);
            } catch (RuntimeException | LinkageError exception) {
                // A failing handler makes the whole result empty rather than trusting a
                // half-adjusted state.
                IntegrationFailures.report(entry.id(), "transform_state", state, exception);
                return Optional.empty();
            }
        }
        return Optional.ofNullable(result);
    }

    /**
     * Chains the handlers from the cached transform list, each working on the previous output, and
     * copies each step so the next handler gets its own tag. Handler exceptions are not caught
     * here and reach the caller. An identity transform returns a copy untouched.
     */
    public CompoundTag transformBlockEntity(
            BlockState state,
            CompoundTag blockEntity,
            ToolTransform transform
    ) {
        CompoundTag output = blockEntity.copy();
        if (transform.isIdentity()) {
            return output;
        }
        IntegrationContext.Transform context = new IntegrationContext.Transform(state, transform);
        // Handlers are taken from the lazy per-state cache rather than the full match list, so
        // only those that declared interest, or failed to answer, run.
        for (HandlerEntry<BlockIntegration> entry : blockEntityTransforms(state)) {
            output = Objects.requireNonNull(
                    entry.handler().transformBlockEntity(context, output),
                    "Integration transformed block entity"
            ).copy();
        }
        return output;
    }

    public boolean hasBlockEntityTransform(BlockState state) {
        return !blockEntityTransforms(state).isEmpty();
    }

    /**
     * Same chained, copy-per-step pattern as transformBlockEntity, but without an identity
     * shortcut, and handler exceptions likewise reach the caller.
     */
    public CompoundTag relocateBlockEntity(
            IntegrationContext.Relocation context,
            CompoundTag blockEntity
    ) {
        CompoundTag output = blockEntity.copy();
        for (HandlerEntry<BlockIntegration> entry : blockEntityRelocations(context.state())) {
            output = Objects.requireNonNull(
                    entry.handler().relocateBlockEntity(context, output),
                    "Integration relocated block entity"
            ).copy();
        }
        return output;
    }

    public boolean hasBlockEntityRelocation(BlockState state) {
        return !blockEntityRelocations(state).isEmpty();
    }

    /**
     * A handler that throws from relocatesBlockEntity is still included, so its relocation step
     * runs rather than being silently skipped. If another thread caches a list first, that list is
     * returned instead.
     */
    private List<HandlerEntry<BlockIntegration>> blockEntityRelocations(BlockState state) {
        List<HandlerEntry<BlockIntegration>> cached = blockEntityRelocations.get(state);
        if (cached != null) {
            return cached;
        }
        ArrayList<HandlerEntry<BlockIntegration>> computed = new ArrayList<>();
        for (HandlerEntry<BlockIntegration> entry : blocks.matching(state)) {
            try {
                if (entry.handler().relocatesBlockEntity(state)) {
                    computed.add(entry);
                }
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "relocates_block_entity", state, exception);
                computed.add(entry);
            }
        }
        List<HandlerEntry<BlockIntegration>> handlers = List.copyOf(computed);
        List<HandlerEntry<BlockIntegration>> previous = blockEntityRelocations.putIfAbsent(state, handlers);
        return previous != null ? previous : handlers;
    }

    /**
     * Same caching pattern as blockEntityRelocations, built from transformsBlockEntity answers.
     */
    private List<HandlerEntry<BlockIntegration>> blockEntityTransforms(BlockState state) {
        List<HandlerEntry<BlockIntegration>> cached = blockEntityTransforms.get(state);
        if (cached != null) {
            return cached;
        }
        ArrayList<HandlerEntry<BlockIntegration>> computed = new ArrayList<>();
        for (HandlerEntry<BlockIntegration> entry : blocks.matching(state)) {
            try {
                if (entry.handler().transformsBlockEntity(state)) {
                    computed.add(entry);
                }
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "transforms_block_entity", state, exception);
                computed.add(entry);
            }
        }
        List<HandlerEntry<BlockIntegration>> handlers = List.copyOf(computed);
        List<HandlerEntry<BlockIntegration>> previous = blockEntityTransforms.putIfAbsent(state, handlers);
        return previous != null ? previous : handlers;
    }

    /**
     * Only handlers whose class overrides createsTransferredBlockEntity are queried, so the full
     * registry scan is skipped when none do. Every state of every registered block that has a
     * block entity is checked; a handler that throws counts as claiming the state, and two
     * claimants for one state throw IllegalArgumentException, which fails construction of the
     * registry.
     */
    private static Map<BlockState, HandlerEntry<BlockIntegration>> transferredBlockEntityCreators(
            HandlerIndex<BlockIntegration> blocks,
            List<HandlerEntry<BlockIntegration>> entries
    ) {
        List<HandlerEntry<BlockIntegration>> candidates = entries.stream()
                .filter(entry -> overridesCreatesTransferred(entry.handler()))
                .toList();
        if (candidates.isEmpty()) {
            return Map.of();
        }
        HashMap<BlockState, HandlerEntry<BlockIntegration>> creators = new HashMap<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                if (!state.hasBlockEntity()) {
                    continue;
                }
                for (HandlerEntry<BlockIntegration> entry : blocks.matching(state)) {
                    if (!candidates.contains(entry)) {
                        continue;
                    }
                    boolean creates;
                    try {
                        creates = entry.handler().createsTransferredBlockEntity(state);
                    } catch (RuntimeException | LinkageError exception) {
                        IntegrationFailures.report(
                                entry.id(),
                                "creates_transferred_block_entity",
                                state,
                                exception
                        );
                        // Treating a failed query as a claim surfaces a conflicting handler as a
                        // construction error.
                        creates = true;
                    }
                    if (!creates) {
                        continue;
                    }
                    HandlerEntry<BlockIntegration> previous = creators.putIfAbsent(state, entry);
                    if (previous != null) {
                        throw new IllegalArgumentException(
                                "Block integrations " + previous.id() + " and " + entry.id()
                                        + " both build the moved block entity of " + state
                        );
                    }
                }
            }
        }
        return Map.copyOf(creators);
    }

    /**
     * getMethod resolves the public method as seen from the handler's class; a declaring class
     * other than BlockIntegration means a class in the handler's hierarchy overrides it.
     */
    private static boolean overridesCreatesTransferred(BlockIntegration handler) {
        try {
            return handler.getClass().getMethod(
                    "createsTransferredBlockEntity",
                    BlockState.class
            ).getDeclaringClass() != BlockIntegration.class;
        } catch (NoSuchMethodException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Answered from the table built at construction, with no handler call.
     */
    public boolean createsTransferredBlockEntity(BlockState state) {
        return transferredBlockEntities.containsKey(state);
    }

    /**
     * Callers are expected to check createsTransferredBlockEntity first, since a state without a
     * creator throws IllegalStateException. A failing creator is reported and yields null.
     */
    @Nullable
    public BlockEntity createTransferredBlockEntity(
            ServerLevel level,
            BlockPos pos,
            BlockState state,
            CompoundTag blockEntity
    ) {
        HandlerEntry<BlockIntegration> entry = transferredBlockEntities.get(state);
        if (entry == null) {
            throw new IllegalStateException("No integration builds the moved block entity of " + state);
        }
        try {
            return entry.handler().createTransferredBlockEntity(
                    new IntegrationContext.Transfer(level, pos, state),
                    blockEntity
            );
        } catch (RuntimeException | LinkageError exception) {
            IntegrationFailures.report(
                    entry.id(),
                    "create_transferred_block_entity",
                    state,
                    exception
            );
            return null;
        }
    }

    /**
     * Reads the state and block entity at pos at call time and passes the committed flag to every
     * matching handler; one handler's failure does not stop the others from being notified.
     */
    public void afterTransfer(ServerLevel level, BlockPos pos, boolean committed) {
        BlockState state = level.getBlockState(pos);
        IntegrationContext.Transferred context = new IntegrationContext.Transferred(
                level,
                pos,
                state,
                level.getBlockEntity(pos),
                committed
        );
        for (HandlerEntry<BlockIntegration> entry : blocks.matching(state)) {
            try {
                entry.handler().afterTransfer(context);
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "after_transfer", state, exception);
            }
        }
    }

    /**
     * The first non-null reason wins. A failing handler yields a generic refusal, so failure
     * blocks removal instead of allowing it.
     */
    @Nullable
    public Component removalRefusal(BlockState state) {
        for (HandlerEntry<BlockIntegration> entry : blocks.matching(state)) {
            try {
                Component reason = entry.handler().removalRefusal(state);
                if (reason != null) {
                    return reason;
                }
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "removal_refusal", state, exception);
                return MMIntegrationText.REFUSAL_INTEGRATION_FAILED.text();
            }
        }
        return null;
    }

    /**
     * Same first-refusal rule as removalRefusal, with the selection and optional transform in the
     * context; a failing handler refuses the move.
     */
    @Nullable
    public Component moveRefusal(
            ServerLevel level,
            BlockPos pos,
            BlockState state,
            BoundingBox selection,
            @Nullable ToolTransform transform
    ) {
        IntegrationContext.Capture context = new IntegrationContext.Capture(
                level,
                pos,
                state,
                selection,
                transform
        );
        for (HandlerEntry<BlockIntegration> entry : blocks.matching(state)) {
            try {
                Component reason = entry.handler().moveRefusal(context);
                if (reason != null) {
                    return reason;
                }
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "move_refusal", state, exception);
                return MMIntegrationText.REFUSAL_INTEGRATION_FAILED.text();
            }
        }
        return null;
    }

    /**
     * Union of the positions every matching handler wants moved together with pos; a failing
     * handler adds nothing, and the set has no order.
     */
    public Set<BlockPos> moveGroupPeers(
            ServerLevel level,
            BlockPos pos,
            BlockState state,
            BoundingBox selection
    ) {
        IntegrationContext.Capture context = new IntegrationContext.Capture(level, pos, state, selection);
        HashSet<BlockPos> peers = new HashSet<>();
        for (HandlerEntry<BlockIntegration> entry : blocks.matching(state)) {
            try {
                peers.addAll(entry.handler().moveGroupPeers(context));
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "move_group_peers", state, exception);
            }
        }
        return peers;
    }

    /**
     * Reads the state at pos, so this must run before the block is removed; each matching handler
     * may push drops to dropSink, depending on collectDrops.
     */
    public void beforeRemove(
            ServerLevel level,
            BlockPos pos,
            ServerPlayer player,
            boolean collectDrops,
            Consumer<ItemStack> dropSink
    ) {
        BlockState state = level.getBlockState(pos);
        IntegrationContext.Removal context = new IntegrationContext.Removal(
                level,
                pos,
                state,
                player,
                collectDrops,
                dropSink
        );
        for (HandlerEntry<BlockIntegration> entry : blocks.matching(state)) {
            try {
                entry.handler().beforeRemove(context);
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "before_remove", state, exception);
            }
        }
    }

    /**
     * Asks whether a drop already carries the block's contents. The context's sink throws because
     * this is a query that must not produce drops. Each handler gets its own copy of the drop, the
     * first true answer wins, and a failing handler answers true, the cautious choice.
     */
    public boolean dropCarriesContents(
            ServerLevel level,
            BlockPos pos,
            ServerPlayer player,
            ItemStack drop
    ) {
        BlockState state = level.getBlockState(pos);
        IntegrationContext.Removal context = new IntegrationContext.Removal(
                level,
                pos,
                state,
                player,
                true,
                stack -> {
                    throw new UnsupportedOperationException(
                            "dropCarriesContents must not hand out drops"
                    );
                }
        );
        for (HandlerEntry<BlockIntegration> entry : blocks.matching(state)) {
            try {
                if (entry.handler().dropCarriesContents(context, drop.copy())) {
                    return true;
                }
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "drop_carries_contents", state, exception);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts from the defaults, merges each matching block handler's contribution, then each
     * matching placement-cost handler's. A failing handler contributes nothing, and the others
     * still merge.
     */
    public PlacementRequirements placementRequirements(BlockState target, CapturedBlock captured) {
        PlanStats.count(PlanStats.Counter.INTEGRATION_REQUIREMENTS);
        PlacementRequirements result = PlacementRequirements.defaults();
        IntegrationContext.Placement context = new IntegrationContext.Placement(
                target,
                captured == null ? null : captured.snapshot()
        );
        CompoundTag root = captured == null ? new CompoundTag() : captured.compat();
        for (HandlerEntry<BlockIntegration> entry : blocks.matching(target)) {
            // A handler with no payload in root gets an empty compound from getCompound.
            CompoundTag payload = root == null ? new CompoundTag() : root.getCompound(entry.id().toString());
            try {
                PlacementRequirements contribution = Objects.requireNonNull(
                        entry.handler().placementRequirements(context, payload),
                        "Integration placement requirements"
                );
                if (contribution != null) {
                    result = result.merge(contribution);
                }
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "placement_requirements", target, exception);
            }
        }
        for (HandlerEntry<PlacementCostIntegration> entry : costs.matching(target)) {
            try {
                result = result.merge(Objects.requireNonNull(
                        entry.handler().placementRequirements(context),
                        "Integration placement cost"
                ));
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "placement_cost", target, exception);
            }
        }
        return result;
    }

    public boolean hasBlockIntegration(BlockState state) {
        return !blocks.matching(state).isEmpty();
    }

    /**
     * A state counts as a cable when any cable handler matches it.
     */
    public boolean isCable(BlockState state) {
        return !cables.matching(state).isEmpty();
    }

    /**
     * Only handlers matching both the existing and the target state are consulted, and one
     * approval is enough. A failing handler counts as a no, and the others are still asked.
     */
    public boolean canReuseCable(
            BlockGetter level,
            BlockPos pos,
            BlockState existing,
            BlockState target,
            @Nullable CapturedBlock template
    ) {
        Set<ResourceLocation> existingIds = cables.matching(existing).stream()
                .map(HandlerEntry::id).collect(Collectors.toSet());
        IntegrationContext.CableReuse context = new IntegrationContext.CableReuse(
                level,
                pos,
                existing,
                target,
                template == null ? null : template.snapshot()
        );
        for (HandlerEntry<CableIntegration> entry : cables.matching(target)) {
            if (!existingIds.contains(entry.id())) {
                continue;
            }
            try {
                if (entry.handler().canReuse(context)) {
                    return true;
                }
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "can_reuse_cable", target, exception);
            }
        }
        return false;
    }

    /**
     * Returns the first refusal from a matching cable handler. Unlike removal and move refusals, a
     * failing handler is only reported and does not refuse.
     */
    @Nullable
    public Component cableRouteRefusal(
            Level level,
            BlockPos pos,
            BlockState target,
            @Nullable CapturedBlock template
    ) {
        List<HandlerEntry<CableIntegration>> entries = cables.matching(target);
        if (entries.isEmpty()) {
            return null;
        }
        IntegrationContext.CableSite context = new IntegrationContext.CableSite(
                level,
                pos,
                target,
                template == null ? null : template.snapshot()
        );
        for (HandlerEntry<CableIntegration> entry : entries) {
            try {
                Component refusal = entry.handler().routeRefusal(context);
                if (refusal != null) {
                    return refusal;
                }
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "cable_route_refusal", target, exception);
            }
        }
        return null;
    }

    /**
     * Builds a synthetic CapturedBlock from the target state, a copy of the template's block
     * entity (or an empty tag) and the payload root. Timing starts as DURING_PLACEMENT and becomes
     * AFTER_PATH as soon as any handler asks for it, so one late handler delays application for
     * the whole cable.
     */
    public CablePreparation prepareCable(
            ServerLevel level,
            BlockPos pos,
            BlockState target,
            Set<Direction> lineDirections,
            CapturedBlock template
    ) {
        CompoundTag root = new CompoundTag();
        CompoundTag blockEntity = template == null || template.blockEntity() == null
                ? new CompoundTag()
                : template.blockEntity().copy();
        CableIntegration.ApplyTiming timing = CableIntegration.ApplyTiming.DURING_PLACEMENT;
        IntegrationContext.Cable context = new IntegrationContext.Cable(
                level,
                pos,
                target,
                Set.copyOf(lineDirections),
                template == null ? null : template.snapshot()
        );
        for (HandlerEntry<CableIntegration> entry : cables.matching(target)) {
            try {
                CableIntegration.CablePlacementData data = Objects.requireNonNull(
                        entry.handler().prepare(context),
                        "Integration cable placement data"
                );
                if (data == null) {
                    continue;
                }
                if (!data.payload().isEmpty()) {
                    root.put(entry.id().toString(), data.payload().copy());
                }
                if (data.applyTiming() == CableIntegration.ApplyTiming.AFTER_PATH) {
                    timing = CableIntegration.ApplyTiming.AFTER_PATH;
                }
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "prepare_cable", target, exception);
            }
        }
        return new CablePreparation(
                new CapturedBlock(BlockStateSpec.fromState(target), blockEntity, root),
                timing
        );
    }

    /**
     * Storage sources are tried in registration order, each asked for the amount still missing,
     * until the remainder is empty; the return value is what could not be found.
     * StorageUnchangedException is reported and the loop moves on with the same remainder. Any
     * other failure, including an invalid remainder, throws with the amount withdrawn so far:
     * required 64, the first source leaves 24, the second throws, so withdrawn is 40 and the
     * remainder 24.
     */
    public ItemStack extractItem(ServerPlayer player, ItemStack tool, ItemStack required) {
        IntegrationContext.Storage context = new IntegrationContext.Storage(player, tool);
        ItemStack remainder = required.copy();
        for (StorageEntry entry : storage) {
            if (remainder.isEmpty()) {
                break;
            }
            try {
                ItemStack returned = entry.handler().extract(context, remainder.copy());
                remainder = validatedRemainder(entry.id(), remainder, returned);
            } catch (StorageUnchangedException exception) {
                IntegrationFailures.report(entry.id(), "extract_item_unchanged", null, exception);
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "extract_item", null, exception);
                ItemStack withdrawn = required.copyWithCount(required.getCount() - remainder.getCount());
                throw new StorageIntegrationException(
                        entry.id(),
                        "extract_item",
                        withdrawn,
                        remainder,
                        exception
                );
            }
        }
        return remainder;
    }

    /**
     * A remainder must be non-null and either empty or the same material with a count no larger
     * than requested: requested 16, returned 20 throws. The thrown error is caught by the storage
     * loops and turned into a StorageIntegrationException.
     */
    private static ItemStack validatedRemainder(
            ResourceLocation integrationId,
            ItemStack requested,
            ItemStack returned
    ) {
        Objects.requireNonNull(
                returned,
                "Storage integration " + integrationId + " returned null remainder"
        );
        if (returned.isEmpty()) {
            return ItemStack.EMPTY;
        }
        if (InventoryUtil.isSameMaterial(requested, returned)
                && returned.getCount() <= requested.getCount()) {
            return returned.copy();
        }
        throw new IllegalStateException(
                "Storage integration " + integrationId + " returned an invalid remainder"
        );
    }

    /**
     * Inserts into every storage source, none excluded.
     */
    public ItemStack insertItem(ServerPlayer player, ItemStack tool, ItemStack stack) {
        return insertItem(player, tool, stack, Set.of());
    }

    /**
     * Same loop as extractItem but depositing, skipping excluded sources; the return value is what
     * no source accepted. On failure nothing counts as withdrawn, and the exception carries the
     * stack still left to insert.
     */
    public ItemStack insertItem(
            ServerPlayer player,
            ItemStack tool,
            ItemStack stack,
            Set<ResourceLocation> excluded
    ) {
        IntegrationContext.Storage context = new IntegrationContext.Storage(player, tool);
        ItemStack remainder = stack.copy();
        for (StorageEntry entry : storage) {
            if (remainder.isEmpty()) {
                break;
            }
            if (excluded.contains(entry.id())) {
                continue;
            }
            try {
                ItemStack returned = entry.handler().insert(context, remainder.copy());
                remainder = validatedRemainder(entry.id(), remainder, returned);
            } catch (StorageUnchangedException exception) {
                IntegrationFailures.report(entry.id(), "insert_item_unchanged", null, exception);
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "insert_item", null, exception);
                throw new StorageIntegrationException(
                        entry.id(),
                        "insert_item",
                        ItemStack.EMPTY,
                        remainder,
                        exception
                );
            }
        }
        return remainder;
    }

    /**
     * Sums each source's count, with negatives clamped to zero; a failing source counts as zero.
     */
    public long availableItem(ServerPlayer player, ItemStack tool, ItemStack stack) {
        IntegrationContext.Storage context = new IntegrationContext.Storage(player, tool);
        long available = 0L;
        for (StorageEntry entry : storage) {
            try {
                available = Math.addExact(
                        available,
                        Math.max(0L, entry.handler().available(context, stack.copy()))
                );
            } catch (ArithmeticException exception) {
                return Long.MAX_VALUE;
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "available_item", null, exception);
            }
        }
        return available;
    }

    /**
     * Each source is probed with a one-item copy of like, and only stacks of the same item are
     * kept, copied; the same variant from two sources appears twice.
     */
    public List<ItemStack> storedVariants(ServerPlayer player, ItemStack tool, ItemStack like) {
        IntegrationContext.Storage context = new IntegrationContext.Storage(player, tool);
        ArrayList<ItemStack> found = new ArrayList<>();
        for (StorageEntry entry : storage) {
            try {
                for (ItemStack stack : entry.handler().variants(context, like.copyWithCount(1))) {
                    if (stack.is(like.getItem())) {
                        found.add(stack.copy());
                    }
                }
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "stored_variants", null, exception);
            }
        }
        return found;
    }

    /**
     * Each crafting handler gets a fresh context, and the first one that accepts the demands wins;
     * a failing handler counts as declining.
     */
    public boolean requestCrafting(ServerPlayer player, ItemStack tool, List<ItemDemand> demands) {
        for (CraftingEntry entry : crafting) {
            try {
                if (entry.handler().request(new IntegrationContext.Crafting(player, tool, demands))) {
                    return true;
                }
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "request_crafting", null, exception);
            }
        }
        return false;
    }

    /**
     * Ticks every crafting handler; one failure does not stop the rest.
     */
    public void tickCrafting() {
        for (CraftingEntry entry : crafting) {
            try {
                entry.handler().tick();
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "tick_crafting", null, exception);
            }
        }
    }

    /**
     * Notifies every crafting handler that the server is stopping, isolating failures per handler.
     */
    public void stopCrafting() {
        for (CraftingEntry entry : crafting) {
            try {
                entry.handler().serverStopping();
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "stop_crafting", null, exception);
            }
        }
    }

    /**
     * Tells every crafting handler that the player has logged out, isolating failures per handler.
     */
    public void forgetCrafting(UUID player) {
        for (CraftingEntry entry : crafting) {
            try {
                entry.handler().playerLoggedOut(player);
            } catch (RuntimeException | LinkageError exception) {
                IntegrationFailures.report(entry.id(), "forget_crafting", null, exception);
            }
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects registrations in order, rejecting null arguments, empty exact selectors and
     * repeated ids. Ids are unique per kind only, so the same id may name both a block and a cable
     * integration.
     */
    public static final class Builder implements IntegrationRegistrar {
        private final List<HandlerEntry<BlockIntegration>> blockEntries = new ArrayList<>();
        private final List<HandlerEntry<CableIntegration>> cableEntries = new ArrayList<>();
        private final List<HandlerEntry<PlacementCostIntegration>> costEntries = new ArrayList<>();
        private final List<StorageEntry> storageEntries = new ArrayList<>();
        private final List<CraftingEntry> craftingEntries = new ArrayList<>();
        private final Set<ResourceLocation> blockIds = new HashSet<>();
        private final Set<ResourceLocation> cableIds = new HashSet<>();
        private final Set<ResourceLocation> costIds = new HashSet<>();
        private final Set<ResourceLocation> storageIds = new HashSet<>();
        private final Set<ResourceLocation> craftingIds = new HashSet<>();
        /**
         * Shared across block, cable and cost registrations, so every entry gets a distinct order;
         * only the relative order inside one index affects matching.
         */
        private int registrationOrder;
        /**
         * Set by build or freeze; after that every registration and a second build throw
         * IllegalStateException.
         */
        private boolean frozen;

        @Override
        public void block(ResourceLocation id, BlockIntegration handler, Block... blocks) {
            ensureMutable();
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(handler, "handler");
            // Set.copyOf removes duplicate blocks and throws on a null element. The empty check
            // runs before requireUnique, so a rejected selector does not reserve the id.
            Set<Block> selected = Set.copyOf(Arrays.asList(blocks));
            if (selected.isEmpty()) {
                throw new IllegalArgumentException("Exact selector for " + id + " cannot be empty");
            }
            requireUnique(blockIds, id, "block");
            blockEntries.add(HandlerEntry.exact(id, handler, selected, registrationOrder++));
        }

        @Override
        public void block(ResourceLocation id, BlockIntegration handler, Predicate<BlockState> selector) {
            ensureMutable();
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(handler, "handler");
            Objects.requireNonNull(selector, "selector");
            requireUnique(blockIds, id, "block");
            blockEntries.add(HandlerEntry.predicate(id, handler, selector, registrationOrder++));
        }

        @Override
        public void cable(ResourceLocation id, CableIntegration handler, Block... blocks) {
            ensureMutable();
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(handler, "handler");
            Set<Block> selected = Set.copyOf(Arrays.asList(blocks));
            if (selected.isEmpty()) {
                throw new IllegalArgumentException("Exact selector for " + id + " cannot be empty");
            }
            requireUnique(cableIds, id, "cable");
            cableEntries.add(HandlerEntry.exact(id, handler, selected, registrationOrder++));
        }

        @Override
        public void cable(ResourceLocation id, CableIntegration handler, Predicate<BlockState> selector) {
            ensureMutable();
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(handler, "handler");
            Objects.requireNonNull(selector, "selector");
            requireUnique(cableIds, id, "cable");
            cableEntries.add(HandlerEntry.predicate(id, handler, selector, registrationOrder++));
        }

        @Override
        public void placementCost(ResourceLocation id, PlacementCostIntegration handler, Block... blocks) {
            ensureMutable();
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(handler, "handler");
            Set<Block> selected = Set.copyOf(Arrays.asList(blocks));
            if (selected.isEmpty()) {
                throw new IllegalArgumentException("Exact selector for " + id + " cannot be empty");
            }
            requireUnique(costIds, id, "placement cost");
            costEntries.add(HandlerEntry.exact(id, handler, selected, registrationOrder++));
        }

        @Override
        public void placementCost(ResourceLocation id, PlacementCostIntegration handler, Predicate<BlockState> selector) {
            ensureMutable();
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(handler, "handler");
            Objects.requireNonNull(selector, "selector");
            requireUnique(costIds, id, "placement cost");
            costEntries.add(HandlerEntry.predicate(id, handler, selector, registrationOrder++));
        }

        @Override
        public void storage(ResourceLocation id, ItemStorageIntegration handler) {
            ensureMutable();
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(handler, "handler");
            requireUnique(storageIds, id, "storage");
            storageEntries.add(new StorageEntry(id, handler));
        }

        @Override
        public void crafting(ResourceLocation id, CraftingIntegration handler) {
            ensureMutable();
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(handler, "handler");
            requireUnique(craftingIds, id, "crafting");
            craftingEntries.add(new CraftingEntry(id, handler));
        }

        /**
         * Freezing before the constructor reads the lists means the registry sees a list that can
         * no longer grow.
         */
        public IntegrationRegistry build() {
            ensureMutable();
            frozen = true;
            return new IntegrationRegistry(this);
        }

        /**
         * Freezes without building, so later registrations fail.
         */
        void freeze() {
            frozen = true;
        }

        private void ensureMutable() {
            if (frozen) {
                throw new IllegalStateException("Integration registry is already frozen");
            }
        }

        /**
         * Set.add returns false for an id already reserved for this kind.
         */
        private static void requireUnique(Set<ResourceLocation> ids, ResourceLocation id, String kind) {
            if (!ids.add(id)) {
                throw new IllegalArgumentException("Duplicate " + kind + " integration id: " + id);
            }
        }
    }

    /**
     * An entry holds either a non-empty exact block set or a non-null predicate, never both. order
     * is the registration index used to sort matches.
     */
    private record HandlerEntry<T>(
            ResourceLocation id,
            T handler,
            Set<Block> exactBlocks,
            Predicate<BlockState> predicate,
            int order
    ) {
        static <T> HandlerEntry<T> exact(
                ResourceLocation id,
                T handler,
                Collection<Block> blocks,
                int order
        ) {
            return new HandlerEntry<>(id, handler, Set.copyOf(blocks), null, order);
        }

        static <T> HandlerEntry<T> predicate(
                ResourceLocation id,
                T handler,
                Predicate<BlockState> predicate,
                int order
        ) {
            return new HandlerEntry<>(id, handler, Set.of(), predicate, order);
        }
    }

    private record StorageEntry(ResourceLocation id, ItemStorageIntegration handler) {
    }

    private record CraftingEntry(ResourceLocation id, CraftingIntegration handler) {
    }

    /**
     * Splits entries into a per-block map for exact selectors and a list of predicates, and caches
     * the match result per state in a concurrent map.
     */
    private static final class HandlerIndex<T> {
        private final Map<Block, List<HandlerEntry<T>>> exact = new HashMap<>();
        private final List<HandlerEntry<T>> predicates = new ArrayList<>();
        private final Map<BlockState, List<HandlerEntry<T>>> matched = new ConcurrentHashMap<>();

        private HandlerIndex(List<HandlerEntry<T>> entries) {
            for (HandlerEntry<T> entry : entries) {
                if (entry.predicate() != null) {
                    predicates.add(entry);
                    continue;
                }
                for (Block block : entry.exactBlocks()) {
                    exact.computeIfAbsent(block, ignored -> new ArrayList<>()).add(entry);
                }
            }
            // Each per-block list is replaced by an immutable copy once all entries are indexed.
            exact.replaceAll((ignored, value) -> List.copyOf(value));
        }

        /**
         * Results are cached forever, so a predicate's answer for a state is fixed after the first
         * lookup. putIfAbsent keeps a concurrently computed list from replacing one already
         * stored.
         */
        private List<HandlerEntry<T>> matching(BlockState state) {
            PlanStats.count(PlanStats.Counter.HANDLER_MATCHES);
            List<HandlerEntry<T>> cached = matched.get(state);
            if (cached != null) {
                return cached;
            }
            List<HandlerEntry<T>> computed = match(state);
            List<HandlerEntry<T>> previous = matched.putIfAbsent(state, computed);
            return previous != null ? previous : computed;
        }

        /**
         * Exact entries for the block are gathered first, then predicates are tested. Keying by id
         * keeps one entry per handler, and the final sort by order interleaves both kinds by
         * registration: exact A (0), predicate B (1) and exact C (2) come out as A, B, C.
         */
        private List<HandlerEntry<T>> match(BlockState state) {
            PlanStats.count(PlanStats.Counter.HANDLER_MATCH_MISSES);
            LinkedHashMap<ResourceLocation, HandlerEntry<T>> matches = new LinkedHashMap<>();
            for (HandlerEntry<T> entry : exact.getOrDefault(state.getBlock(), List.of())) {
                matches.put(entry.id(), entry);
            }
            for (HandlerEntry<T> entry : predicates) {
                try {
                    if (entry.predicate().test(state)) {
                        matches.put(entry.id(), entry);
                    }
                } catch (RuntimeException | LinkageError exception) {
                    // A predicate that throws is reported and counts as no match, and that answer
                    // is cached with the rest.
                    IntegrationFailures.report(entry.id(), "match", state, exception);
                }
            }
            return matches.values().stream()
                    .sorted(Comparator.comparingInt(HandlerEntry::order))
                    .toList();
        }
    }
}
