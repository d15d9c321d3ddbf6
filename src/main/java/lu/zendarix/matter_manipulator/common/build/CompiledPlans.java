/*
 * Keeps at most one cached entry per player: a finished plan result stored by put and read back by
 * get, or a copy compilation that copy starts and the per-tick advance carries forward. Both kinds
 * share one access-ordered map and one operation budget. Eviction removes the least recently used
 * finished entries until the summed plan operations fit the budget. Running compilations are never
 * evicted or expired; they leave only on failure, on a missing level, through forget or clear, or
 * when replaced.
 */
package lu.zendarix.matter_manipulator.common.build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.LongSupplier;

import lu.zendarix.matter_manipulator.common.blueprint.Blueprint;
import lu.zendarix.matter_manipulator.common.config.MMConfig;
import lu.zendarix.matter_manipulator.common.integration.IntegrationDispatcher;
import lu.zendarix.matter_manipulator.common.manipulator.FloatingPlacement;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorMode;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorTier;
import lu.zendarix.matter_manipulator.common.manipulator.ToolTransform;
import lu.zendarix.matter_manipulator.common.state.ToolState;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Per-player cache of compiled build plans and in-progress copy compilations,
 * evicted least-recently-used once the total operation count exceeds the budget.
 */
public final class CompiledPlans {
    /** Ticks an idle, finished entry is kept before it expires. */
    static final int EXPIRY_TICKS = 20 * 30;
    /** Default number of members compiled inline when a compilation is newly requested. */
    public static final int IMMEDIATE_MEMBERS = 1024;

    /**
     * Access order (the true flag) moves each entry touched by get or put to the end, so evict
     * meets the least recently used entries first.
     */
    private final Map<UUID, Entry> entries = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * The budget is read again on every eviction, so a changed value takes effect at the next put
     * or finished compilation.
     */
    private final LongSupplier operationBudget;
    private int immediateMembers = IMMEDIATE_MEMBERS;

    CompiledPlans(LongSupplier operationBudget) {
        this.operationBudget = operationBudget;
    }

    @Nullable
    BuildPlanner.Result get(UUID player, Key key, long now) {
        Entry entry = entries.get(player);
        // An entry holding a copy compilation is never served here, even when its key matches;
        // only plain plans stored through put are.
        if (entry == null || entry.copy != null || !entry.key.equals(key)) return null;
        entry.usedAt = now;
        return entry.result;
    }

    void put(UUID player, Key key, BuildPlanner.Result result, long now) {
        entries.put(player, new Entry(key, result, null, now));
        evict(player);
    }

    /**
     * Returns the copy plan for the key, starting or advancing its compilation as needed;
     * while it is still running, only its progress is returned.
     */
    BuildPlanner.Result copy(UUID player, Key key, ServerLevel level,
            CopyCompilation.SourceKey sourceKey, @Nullable Blueprint blueprint,
            ToolTransform transform, BlockPos destination, long now, BuildPlanner.Use use) {
        Entry entry = entries.get(player);
        // An existing compilation is reused only for an equal key; any difference in mode, tool
        // tag, anchors, tier, limits or integration generation starts a new one below.
        CopyCompilation copy = entry != null && entry.copy != null && entry.key.equals(key)
                ? entry.copy : null;
        // A status query for a different key does not replace a compilation that reports itself
        // authoritative; it just sees that compilation's progress.
        if (copy == null && use == BuildPlanner.Use.STATUS
                && entry != null && entry.copy != null && entry.copy.authoritative()) {
            return BuildPlanner.Result.compiling(entry.copy.progress());
        }

        // True when the compilation is created by this call, and later also when promote reports
        // true; only then may it be compiled inline.
        boolean inFlight = copy == null;
        if (copy == null) {
            // The previous compilation's source is reused when its source key matches; otherwise
            // it is built from the blueprint if one is given, or from the source key alone.
            CopyCompilation.Source source = entry != null && entry.copy != null
                    && entry.copy.source().key.equals(sourceKey) ? entry.copy.source()
                    : blueprint != null ? new CopyCompilation.Source(sourceKey, blueprint)
                    : new CopyCompilation.Source(sourceKey);
            copy = new CopyCompilation(source, key, transform, destination,
                    MMConfig.maxQueuedBlocks());
            // Replacing the map entry drops whatever plan or compilation the player had before.
            entry = new Entry(key, null, copy, now);
            entries.put(player, entry);
            PlanStats.count(PlanStats.Counter.PLAN_COMPILES);
        }

        entry.usedAt = now;
        if (use == BuildPlanner.Use.STATUS) {
            BuildPlanner.Result result = copy.result();
            if (result != null) {
                PlanStats.count(PlanStats.Counter.PLAN_CACHE_HITS);
                copy.requestCheck();
                return result;
            }
        } else if (copy.takeExact()) {
            return copy.result();
        } else {
            inFlight |= copy.promote();
        }

        // Example with the default 1024: a new compilation with 800 remaining members is advanced
        // inline with a 1024-member budget; one with 5000 is left to the tick loop and returns its
        // progress.
        if (use == BuildPlanner.Use.SYNCHRONOUS) {
            copy.advance(level, PreparationBudget.UNLIMITED.slice(1));
        } else if (inFlight && copy.remaining() <= immediateMembers) {
            // Small requests are compiled inline with a fixed member budget.
            copy.advance(level, PreparationBudget.members(Math.max(1, immediateMembers)).slice(1));
        }
        if (copy.failure() != null) {
            // The failed compilation is dropped; the next request compiles again.
            entries.remove(player);
            return BuildPlanner.Result.error(copy.failure());
        }
        if (!copy.ready()) {
            return BuildPlanner.Result.compiling(copy.progress());
        }

        // Eviction waits until the compilation is ready, because running entries would be skipped
        // anyway.
        evict(player);
        if (use != BuildPlanner.Use.STATUS) copy.takeExact();
        return copy.result();
    }

    /**
     * Running players are gathered first, so removals and evictions in the second loop do not
     * change the map while it is being iterated. Each running compilation gets an equal slice of
     * the tick budget.
     */
    void advance(Function<ResourceKey<Level>, ServerLevel> levels, PreparationBudget budget) {
        ArrayList<UUID> running = new ArrayList<>();
        for (var entry : entries.entrySet()) {
            CopyCompilation copy = entry.getValue().copy;
            if (copy != null) {
                copy.expireExact();
                if (!copy.ready()) running.add(entry.getKey());
            }
        }

        for (UUID player : running) {
            // The entry is still present: evict skips running entries, and nothing else removes
            // map entries between the two loops.
            CopyCompilation copy = entries.get(player).copy;
            ServerLevel level = levels.apply(copy.key().dimension());
            // A compilation whose dimension has no loaded level cannot progress and is dropped.
            if (level == null) {
                entries.remove(player);
                continue;
            }
            if (copy.advance(level, budget.slice(running.size()))) {
                if (copy.failure() != null) {
                    entries.remove(player);
                } else {
                    evict(player);
                }
            }
        }
    }

    void expireExact() {
        for (Entry entry : entries.values()) {
            if (entry.copy != null) entry.copy.expireExact();
        }
    }

    /**
     * Example: with usedAt 1000, the entry is kept at tick 1599 and removed at 1600; a usedAt
     * later than now, from a clock that went back, also removes it.
     */
    void expire(long now) {
        entries.values().removeIf(entry -> !entry.running()
                && (now - entry.usedAt >= EXPIRY_TICKS || now < entry.usedAt));
    }

    /**
     * Removes the entry even if its compilation is still running.
     */
    void forget(UUID player) {
        entries.remove(player);
    }

    void clear() {
        entries.clear();
    }

    int size() {
        return entries.size();
    }

    @Nullable
    public CopyCompilation compilation(UUID player) {
        Entry entry = entries.get(player);
        return entry == null ? null : entry.copy;
    }

    /** Sets how many members a newly requested compilation may compile inline. */
    public void immediateMembers(int members) {
        // Applies to later requests; values below 1 are raised to 1 only for the inline member
        // budget, not for the size check.
        immediateMembers = members;
    }

    /**
     * Example: budget 100, with A (60) least recent, then B (50), then the kept C (30): the total
     * is 140, A is removed, 80 fits, and B stays. The kept entry alone may still exceed the
     * budget.
     */
    private void evict(UUID keep) {
        long budget = operationBudget.getAsLong();
        long total = 0;
        for (Entry entry : entries.values()) total += entry.operations();
        Iterator<Map.Entry<UUID, Entry>> iterator = entries.entrySet().iterator();
        while (total > budget && iterator.hasNext()) {
            Map.Entry<UUID, Entry> entry = iterator.next();
            if (entry.getKey().equals(keep) || entry.getValue().running()) continue;
            total -= entry.getValue().operations();
            iterator.remove();
        }
    }

    /**
     * Planner inputs: mode, dimension, tool NBT, anchors, tier, the active limits
     * and the integration generation.
     */
    record Key(ManipulatorMode mode, ResourceKey<Level> dimension, CompoundTag toolState,
            FloatingPlacement.Anchors anchors, ManipulatorTier tier, int maxQueuedBlocks,
            int maxRegionVolume, int integrations) {
        /**
         * Because the current queue limit, region volume limit and integration generation are
         * captured here, changing any of them makes new keys unequal to cached ones and forces
         * recompilation.
         */
        static Key of(ResourceKey<Level> dimension, ToolState state,
                FloatingPlacement.Anchors anchors, ManipulatorTier tier) {
            return new Key(state.mode(), dimension, state.copyTag(), anchors, tier,
                    MMConfig.maxQueuedBlocks(), MMConfig.MAX_REGION_VOLUME.get(),
                    IntegrationDispatcher.generation());
        }
    }

    /**
     * Each entry built by this class holds either a result or a compilation, with the other left
     * null.
     */
    static final class Entry {
        private final Key key;
        @Nullable
        private final BuildPlanner.Result result;
        @Nullable private final CopyCompilation copy;
        /**
         * Set on creation and on each access; expire measures idleness from it.
         */
        private long usedAt;

        Entry(Key key, @Nullable BuildPlanner.Result result,
                @Nullable CopyCompilation copy, long usedAt) {
            this.key = key;
            this.result = result;
            this.copy = copy;
            this.usedAt = usedAt;
        }

        private boolean running() {
            return copy != null && !copy.ready();
        }

        long operations() {
            // A compilation counts through whatever result it currently reports; an entry without
            // a result, or whose result has no plan, counts zero.
            BuildPlanner.Result value = copy != null ? copy.result() : result;
            return value == null ? 0 : value.plan()
                    .map(plan -> plan.totalOperations()).orElse(0);
        }
    }
}
