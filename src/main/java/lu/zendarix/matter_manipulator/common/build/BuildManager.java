/*
 * Server-side coordinator that turns a player's manipulator use into queued build tasks, crafting
 * requests and blueprint captures, all held in static state shared by every player. start and
 * requestMissing run the same gates: a manipulator in hand, the planning throttle, the tier, no
 * running task and no parked action. They then ask BuildPlanner for a plan. A plan that is still
 * compiling parks the request in PENDING, and runDeferredPlans retries it after advancing
 * compilation and captures. tick advances queued tasks with a shared preparation budget, while
 * forget and clear drop one player's state or all of it.
 */
package lu.zendarix.matter_manipulator.common.build;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import lu.zendarix.matter_manipulator.api.ItemDemand;
import lu.zendarix.matter_manipulator.common.blueprint.BlueprintServerCache;
import lu.zendarix.matter_manipulator.common.config.MMConfig;
import lu.zendarix.matter_manipulator.common.energy.StackEnergyStorage;
import lu.zendarix.matter_manipulator.common.integration.IntegrationDispatcher;
import lu.zendarix.matter_manipulator.common.item.ManipulatorItem;
import lu.zendarix.matter_manipulator.common.item.ToolIdentity;
import lu.zendarix.matter_manipulator.common.localization.MMMessage;
import lu.zendarix.matter_manipulator.common.manipulator.CableRouteMode;
import lu.zendarix.matter_manipulator.common.manipulator.FloatingPlacement;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorMode;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorTier;
import lu.zendarix.matter_manipulator.common.manipulator.RemoveMode;
import lu.zendarix.matter_manipulator.common.network.GuiStatusPacket;
import lu.zendarix.matter_manipulator.common.network.NetworkUtil;
import lu.zendarix.matter_manipulator.common.network.ToolStateSyncPacket;
import lu.zendarix.matter_manipulator.common.state.ToolState;
import lu.zendarix.matter_manipulator.common.util.ChatUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Runs planned actions on server ticks and owns lifecycle cleanup. */
public final class BuildManager {
    /**
     * Queued tasks in run order; tick moves a surviving head to the back so each task takes a turn
     * first, and a task leaves the list when its own tick returns true.
     */
    private static final List<BuildTask> TASKS = new LinkedList<>();
    /**
     * Nanoseconds of preparation spent in the most recent tick and since the last clear, summed
     * from the slices handed out in tick and reported by preparationStats.
     */
    private static long preparedNanosLastTick;
    private static long preparedNanosTotal;
    /**
     * Minimum spacing in server ticks between admitted planning runs for one player, passed to the
     * throttle.
     */
    private static final int MIN_PLAN_INTERVAL_TICKS = 20;
    /** Coalesces live status previews before they enter the real planner. */
    public static final PlanningThrottle<GuiStatusPacket> PLANNING =
            new PlanningThrottle<>(MIN_PLAN_INTERVAL_TICKS);
    /** Store of compiled plans. */
    public static final CompiledPlans COMPILED =
            new CompiledPlans(() -> 4L * MMConfig.maxQueuedBlocks());
    /** Compile budget shared by plan compilation and blueprint captures. */
    static final PreparationBudget COMPILE_BUDGET = new PreparationBudget(16_384, 3_000_000L, 6_000_000L);

    /** Player actions waiting for a plan that is still compiling. */
    private static final Map<UUID, PendingAction> PENDING = new LinkedHashMap<>();
    /** Blueprint captures that continue across ticks. */
    public static final Map<UUID, BlueprintCapture> SAVES = new LinkedHashMap<>();

    private BuildManager() {}

    /**
     * A null hand means the manipulator is located through NetworkUtil instead of a specific hand.
     * admitAction is evaluated only for a manipulator, because of the short-circuit, so other
     * items never consume a planning slot.
     */
    public static void start(ServerPlayer player, @Nullable InteractionHand hand) {
        ItemStack stack = tool(player, hand);
        if (!(stack.getItem() instanceof ManipulatorItem item) || !admitAction(player)) {
            return;
        }

        ToolState state = ToolState.get(stack);
        ManipulatorTier tier = item.tier();
        ManipulatorMode mode = state.mode();
        if (!tier.canUse(mode)) {
            ChatUtil.error(player, MMMessage.UNSUPPORTED_TIER.text(mode.displayName()));
            return;
        }
        // Any remove mode other than NONE needs a tier that can remove; the refusal names the
        // geometry mode in the message.
        if (state.removeMode() != RemoveMode.NONE && !tier.canRemove()) {
            ChatUtil.error(player, MMMessage.UNSUPPORTED_TIER.text(ManipulatorMode.GEOMETRY.displayName()));
            return;
        }
        // A player with a queued task cannot start another, and that task's current status is
        // shown as the reason.
        Optional<Component> active = activeStatus(player.getUUID());
        if (active.isPresent()) {
            ChatUtil.error(player, active.get());
            return;
        }
        // A player has at most one parked action, because PENDING is keyed by player id and a
        // second request is refused here.
        if (PENDING.containsKey(player.getUUID())) {
            ChatUtil.status(player, MMMessage.ACTION_WAITING.text());
            return;
        }

        FloatingPlacement.Anchors anchors = FloatingPlacement.anchors(player, state);
        BuildPlanner.Result result = BuildPlanner.plan(
                player, stack, anchors, BuildPlanner.Use.ACTION);
        // A still-compiling result is parked until the compiled plan is ready; otherwise the
        // result is launched now, and launch also reports any planner error.
        if (result.compiling()) {
            await(player, true, stack, anchors, result);
        } else {
            launch(player, stack, result);
        }
    }

    /**
     * An empty plan means the planner refused, and its error is shown. A plan that conflicts with
     * any queued task of any player is also refused. Remove mode and auto-craft flag are read from
     * the tool state at this moment and fixed into the new task.
     */
    private static void launch(ServerPlayer player, ItemStack stack, BuildPlanner.Result result) {
        if (result.plan().isEmpty()) {
            ChatUtil.error(player, result.error());
            return;
        }
        ToolState state = ToolState.get(stack);
        ManipulatorMode mode = state.mode();
        ManipulatorTier tier = ((ManipulatorItem) stack.getItem()).tier();

        BuildPlan plan = result.plan().get();
        if (TASKS.stream().anyMatch(task -> task.conflictsWith(plan))) {
            ChatUtil.error(player, MMMessage.BUILD_CONFLICT.text());
            return;
        }
        // Outside creative, a move needs enough stored energy for the whole plan.
        if (mode == ManipulatorMode.MOVE && !player.getAbilities().instabuild) {
            long required = BuildTask.requiredEnergy(plan, tier);
            // The stored energy is an int and the requirement a long, so the comparison widens to
            // long; creative players skip the check entirely.
            int available = new StackEnergyStorage(stack, tier).getEnergyStored();
            if (required > available) {
                ChatUtil.error(player, MMMessage.MOVE_ENERGY.text(required, available));
                return;
            }
        }
        TASKS.add(new BuildTask(
                player, stack, tier, plan, state.removeMode(), state.autoCraftMissing()));
        // Edge-routed cable waypoints are used up once the task is launched.
        if (mode == ManipulatorMode.CABLE && state.cableRouteMode() == CableRouteMode.EDGES) {
            state.clearCableWaypoints();
            ToolStateSyncPacket.syncHeld(player);
        }
        ChatUtil.info(player, MMMessage.BUILD_STARTED.text(plan.totalOperations()));
        if (result.hasNotice()) {
            ChatUtil.info(player, result.notice());
        }
    }

    /**
     * Runs the same gates as start except the remove-mode tier check, then hands the result to the
     * private overload or parks it with start set to false.
     */
    public static void requestMissing(ServerPlayer player, @Nullable InteractionHand hand) {
        ItemStack stack = tool(player, hand);
        if (!(stack.getItem() instanceof ManipulatorItem item) || !admitAction(player)) {
            return;
        }

        ToolState state = ToolState.get(stack);
        if (!item.tier().canUse(state.mode())) {
            ChatUtil.error(player, MMMessage.UNSUPPORTED_TIER.text(state.mode().displayName()));
            return;
        }
        Optional<Component> active = activeStatus(player.getUUID());
        if (active.isPresent()) {
            ChatUtil.error(player, active.get());
            return;
        }
        if (PENDING.containsKey(player.getUUID())) {
            ChatUtil.status(player, MMMessage.ACTION_WAITING.text());
            return;
        }

        FloatingPlacement.Anchors anchors = FloatingPlacement.anchors(player, state);
        BuildPlanner.Result result = BuildPlanner.plan(
                player, stack, anchors, BuildPlanner.Use.ACTION);
        if (result.compiling()) {
            await(player, false, stack, anchors, result);
        } else {
            requestMissing(player, stack, result);
        }
    }

    /**
     * Only cells that would actually apply contribute demand, because requirements come from
     * collectApplicable, not the full plan. Demand that the placement supply already covers is
     * left out by BuildRequirements.missing. If nothing remains the player is told so; otherwise
     * the rest goes to the crafting integration.
     */
    private static void requestMissing(ServerPlayer player, ItemStack stack, BuildPlanner.Result result) {
        if (result.plan().isEmpty()) {
            ChatUtil.error(player, result.error());
            return;
        }
        ManipulatorTier tier = ((ManipulatorItem) stack.getItem()).tier();
        List<ItemDemand> missing = BuildRequirements.missing(
                player,
                stack,
                BuildRequirements.collectApplicable(
                        player, tier, ToolState.get(stack).removeMode(), result.plan().get())
                        .requirements());
        if (missing.isEmpty()) {
            ChatUtil.info(player, MMMessage.CRAFT_NOTHING_MISSING.text());
            return;
        }
        IntegrationDispatcher.requestCrafting(player, stack, missing);
    }

    /**
     * The key snapshots dimension, tool state, anchors and tier at request time. runPendingActions
     * rebuilds it each round, so any change to these cancels the action. The tool is bound to an
     * identity so the same stack can be found later, and the compiling result's error text serves
     * as the progress message.
     */
    private static void await(
            ServerPlayer player, boolean start, ItemStack stack,
            FloatingPlacement.Anchors anchors, BuildPlanner.Result progress
    ) {
        CompiledPlans.Key key = CompiledPlans.Key.of(
                player.level().dimension(), ToolState.get(stack), anchors,
                ((ManipulatorItem) stack.getItem()).tier());
        PENDING.put(player.getUUID(), new PendingAction(
                player, start, ToolIdentity.bind(player, stack), anchors, key));
        ChatUtil.status(player, progress.error());
    }

    /** A start or craft request waiting for its plan to finish compiling. */
    record PendingAction(
            ServerPlayer player, boolean start, java.util.UUID toolId,
            FloatingPlacement.Anchors anchors, CompiledPlans.Key key
    ) {}

    /**
     * Visits parked actions in insertion order. Actions of removed or dead players are dropped
     * silently. A missing tool, more than one carried copy of the bound identity, or a changed key
     * cancels the action with a message. Replanning with the stored anchors returns the compiled
     * plan once it is ready. Until then the action stays parked; afterwards it is removed and
     * continued as launch or as a crafting request.
     */
    private static void runPendingActions() {
        Iterator<PendingAction> iterator = PENDING.values().iterator();
        while (iterator.hasNext()) {
            PendingAction action = iterator.next();
            ServerPlayer player = action.player();
            if (player.isRemoved() || !player.isAlive()) {
                iterator.remove();
                continue;
            }
            // The tool is looked up again by its bound identity rather than by hand, so the action
            // follows the stack if it moved in the inventory.
            ItemStack stack = ToolIdentity.carried(player, action.toolId());
            ManipulatorItem item =
                    stack.getItem() instanceof ManipulatorItem existing ? existing : null;
            if (item == null || ToolIdentity.copies(player, action.toolId()) > 1
                    || !action.key().equals(CompiledPlans.Key.of(
                    player.level().dimension(), ToolState.get(stack),
                    action.anchors(), item.tier()))) {
                iterator.remove();
                ChatUtil.error(player, MMMessage.ACTION_CANCELLED.text());
                continue;
            }
            BuildPlanner.Result result = BuildPlanner.plan(
                    player, stack, action.anchors(), BuildPlanner.Use.ACTION);
            if (result.compiling()) {
                continue;
            }
            // Removed before continuing, so an error inside launch or requestMissing leaves no
            // stale entry blocking the player's next request.
            iterator.remove();
            if (action.start()) {
                launch(player, stack, result);
            } else {
                requestMissing(player, stack, result);
            }
        }
    }

    public static boolean hasPendingAction(UUID player) {
        return PENDING.containsKey(player);
    }

    /** Saves the selected copy region as a named blueprint. */
    public static void saveBlueprint(ServerPlayer player, InteractionHand hand, String name) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(stack.getItem() instanceof ManipulatorItem item)
                || !admitAction(player)
                || !(player.level() instanceof ServerLevel level)) {
            return;
        }

        ToolState state = ToolState.get(stack);
        if (state.mode() != ManipulatorMode.COPY) {
            ChatUtil.error(player, MMMessage.BLUEPRINT_COPY_ONLY.text());
            return;
        }
        if (!item.tier().canUse(ManipulatorMode.COPY)) {
            ChatUtil.error(player, MMMessage.UNSUPPORTED_TIER.text(ManipulatorMode.COPY.displayName()));
            return;
        }
        Optional<BlockPos> a = state.coordA();
        Optional<BlockPos> b = state.coordB();
        if (a.isEmpty() || b.isEmpty() || !state.isSameDimension(level)) {
            ChatUtil.error(player, MMMessage.MISSING_COORDS.text());
            return;
        }
        // Optional.or is lazy, so the region volume and loaded-chunk check run only when both
        // corners are within range.
        Optional<Component> refusal = BuildPlanner
                .checkRange(player.blockPosition(), item.tier().range(), List.of(a.get(), b.get()))
                .or(() -> BuildPlanner.checkRegion(
                        a.get(), b.get(), MMConfig.MAX_REGION_VOLUME.get(),
                        BuildPlanner.loadedCheck(level)));
        if (refusal.isPresent()) {
            ChatUtil.error(player, refusal.get());
            return;
        }
        if (SAVES.containsKey(player.getUUID())) {
            ChatUtil.error(player, MMMessage.BLUEPRINT_SAVE_PENDING.text());
            return;
        }
        if (BlueprintServerCache.busy(player.getUUID())) {
            ChatUtil.error(player, MMMessage.BLUEPRINT_BUSY.text());
            return;
        }

        String label = name.strip();
        if (label.isEmpty() || label.length() > 64) {
            ChatUtil.error(player, MMMessage.BLUEPRINT_NAME_INVALID.text(64));
            return;
        }
        // Sorting the corners with min and max makes A and B interchangeable, so a swapped
        // selection yields an equal key. The integration generation is part of the key, so a
        // source read under another generation is not reused.
        var key = new CopyCompilation.SourceKey(
                level.dimension(), BuildPlanner.min(a.get(), b.get()), BuildPlanner.max(a.get(), b.get()),
                IntegrationDispatcher.generation(), null);
        var existing = COMPILED.compilation(player.getUUID());
        // Reuse a fully read source of the same region instead of reading it again.
        var source = existing != null && existing.source().key.equals(key)
                && existing.source().read == existing.source().volume
                ? existing.source()
                : new CopyCompilation.Source(key);
        BlueprintCapture capture = new BlueprintCapture(player, label, source);
        // A source that is already fully read is saved immediately without entering SAVES.
        // Otherwise the capture is parked and read in budgeted steps by advanceSaves.
        if (source.read == source.volume) {
            capture.save();
            return;
        }
        SAVES.put(player.getUUID(), capture);
        ChatUtil.status(player, MMMessage.BLUEPRINT_CAPTURING.text(label));
    }

    /**
     * The budget is sliced by the number of captures at the start of the pass, e.g. three captures
     * each get slice(3). The condition short-circuits, so advance is never called for a removed
     * player or an unloaded dimension.
     */
    private static void advanceSaves(MinecraftServer server, PreparationBudget budget) {
        int share = SAVES.size();
        Iterator<BlueprintCapture> iterator = SAVES.values().iterator();
        while (iterator.hasNext()) {
            BlueprintCapture capture = iterator.next();
            ServerLevel level = server.getLevel(capture.dimension());
            if (capture.player().isRemoved() || level == null || capture.advance(level, budget.slice(share))) {
                iterator.remove();  // abandoned or finished capture
            }
        }
    }

    public static void tick() {
        tick(PreparationBudget.DEFAULT);
    }

    public static void tick(PreparationBudget budget) {
        tick(budget, PreparationBudget.Commits.forTick());
    }

    /** Ticks every task with a share of the preparation budget and rotates
     *  the queue so that each task gets a turn at the front. */
    public static void tick(PreparationBudget budget, PreparationBudget.Commits commits) {
        // The budget is split among the tasks that are preparing a move.
        int active = (int) TASKS.stream().filter(task -> task.preparing() != null).count();
        BuildTask first = TASKS.isEmpty() ? null : TASKS.get(0);
        long used = 0L;
        Iterator<BuildTask> iterator = TASKS.iterator();
        while (iterator.hasNext()) {
            PreparationBudget.Slice slice = budget.slice(active, commits);
            if (iterator.next().tick(slice)) {
                iterator.remove();
            }
            used += slice.spent();
        }
        if (TASKS.size() > 1 && TASKS.get(0) == first) {
            // Rotate only when the head task is still queued; otherwise the
            // removal already moved a new task to the front.
            TASKS.add(TASKS.remove(0));
        }
        preparedNanosLastTick = used;
        preparedNanosTotal += used;
    }

    /** Snapshot of move preparation progress across all tasks. */
    public record PreparationStats(
            int groupsPreparing, int membersPrepared, int membersRemaining,
            long nanosLastTick, long nanosTotal
    ) {}

    /**
     * Sums progress only over tasks whose preparing() is non-null. Remaining members are size
     * minus prepared per task, and the timing fields are the running totals from tick.
     */
    public static PreparationStats preparationStats() {
        int groups = 0;
        int prepared = 0;
        int remaining = 0;
        for (BuildTask task : TASKS) {
            PreparedMove move = task.preparing();
            if (move != null) {
                groups++;
                prepared += move.prepared();
                remaining += move.size() - move.prepared();
            }
        }
        return new PreparationStats(
                groups, prepared, remaining, preparedNanosLastTick, preparedNanosTotal);
    }

    /** Number of queued tasks belonging to {@code player}. */
    public static long tasks(UUID player) {
        return TASKS.stream().filter(task -> task.isFor(player)).count();
    }

    public static boolean hasTask(UUID player) {
        return TASKS.stream().anyMatch(task -> task.isFor(player));
    }

    /**
     * Status of the first queued task of the player in queue order, or empty when the player has
     * none; start and requestMissing use a present value as their refusal.
     */
    public static Optional<Component> activeStatus(UUID player) {
        return TASKS.stream()
                .filter(task -> task.isFor(player))
                .findFirst()
                .map(BuildTask::status);
    }

    /** Drops all tasks, pending actions, captures and planning state of a player. */
    public static void forget(UUID player) {
        TASKS.removeIf(task -> task.isFor(player));
        PENDING.remove(player);
        SAVES.remove(player);
        PLANNING.forget(player);
        COMPILED.forget(player);
    }

    /** Drops all tasks, pending actions, captures, statistics and planning state. */
    public static void clear() {
        TASKS.clear();
        PENDING.clear();
        SAVES.clear();
        preparedNanosLastTick = 0L;
        preparedNanosTotal = 0L;
        PLANNING.clear();
        COMPILED.clear();
    }

    /** Drops every compiled plan while leaving running tasks untouched. */
    public static void forgetCompiledPlans() {
        COMPILED.clear();
    }

    /**
     * Rate-limits planning actions per player. A refusal is reported only
     * when it is not a repeat of an already refused attempt.
     */
    public static boolean admitAction(ServerPlayer player) {
        int tick = player.server.getTickCount();
        boolean repeating = PLANNING.repeats(player.getUUID(), tick);
        if (PLANNING.admit(player.getUUID(), tick)) {
            return true;
        }
        if (!repeating) {
            ChatUtil.status(player, MMMessage.PLANNING_BUSY.text());
        }
        return false;
    }

    /** Throttles status requests per player; a deferred request runs later
     *  through {@code deferred}. */
    public static boolean admitStatus(ServerPlayer player, Consumer<ServerPlayer> deferred) {
        return PLANNING.admitStatus(player.getUUID(), player.server.getTickCount(), deferred);
    }

    /** Advances plan compilation, blueprint captures and pending actions, then
     *  runs deferred status requests that are ready. */
    public static void runDeferredPlans(MinecraftServer server) {
        runDeferredPlans(server, COMPILE_BUDGET);
    }

    /**
     * Order matters: expired compilations are dropped first and the rest advanced. Captures then
     * advance with the same budget. Pending actions run next, so they see plans that finished
     * compiling in this call, and exact-plan expiry follows. Last, ready deferred status requests
     * run, skipping players no longer online.
     */
    public static void runDeferredPlans(MinecraftServer server, PreparationBudget compileBudget) {
        COMPILED.expire(server.getTickCount());
        COMPILED.advance(server::getLevel, compileBudget);
        advanceSaves(server, compileBudget);
        runPendingActions();
        COMPILED.expireExact();
        for (var entry : PLANNING.drainReady(server.getTickCount())) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player != null) {
                entry.getValue().accept(player);
            }
        }
    }

    /**
     * With a null hand the held manipulator is found through NetworkUtil; otherwise the stack in
     * the given hand is used as is, even if it is not a manipulator.
     */
    private static ItemStack tool(ServerPlayer player, @Nullable InteractionHand hand) {
        return hand == null
                ? NetworkUtil.heldManipulator(player)
                : player.getItemInHand(hand);
    }
}
