package lu.zendarix.matter_manipulator.common.build;

import lu.zendarix.matter_manipulator.common.config.MMConfig;

/// How much of the preparation work one server tick may do, split between the tasks preparing in it.
///
/// A slice that has taken nothing yet always grants its first unit. Without that, a worker whose single unit costs more than the whole budget would never make progress.
///
/// Immutable. How much of a tick one worker may spend is a [Slice].
public record PreparationBudget(int membersPerTask, long nanosPerTask, long nanosPerTick) {
    /// 1024 members and three milliseconds per task, four milliseconds per tick shared between the preparing tasks.
    public static final PreparationBudget DEFAULT = new PreparationBudget(1024, 3_000_000, 4_000_000);

    /// Imposes no limit at all.
    public static final PreparationBudget UNLIMITED = new PreparationBudget(Integer.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE);

    public PreparationBudget {
        if (membersPerTask < 1 || nanosPerTask < 1 || nanosPerTick < 1)
            throw new IllegalArgumentException("A preparation budget must allow some work");
    }

    public static PreparationBudget members(int membersPerTask) {
        return new PreparationBudget(membersPerTask, Long.MAX_VALUE, Long.MAX_VALUE);
    }

    /// How much of a tick one worker may spend. The tick is split between the preparing tasks, not handed out whole to each.
    public Slice slice(int preparingTasks) {
        return slice(preparingTasks, Commits.forTick());
    }

    /// As [#slice(int)], but committing against a shared budget.
    public Slice slice(int preparingTasks, Commits commits) {
        return new Slice(membersPerTask, Math.min(nanosPerTask, nanosPerTick / Math.max(1, preparingTasks)), commits);
    }

    /// One worker's share of one tick.
    public static final class Slice {
        private final long nanos;

        private final Commits commits;

        private int members;

        private int taken;

        private long spent;

        private long openedAt;

        Slice(int members, long nanos, Commits commits) {
            this.members = members;
            this.nanos = nanos;
            this.commits = commits;
        }

        /// Starts the clock.
        void open() {
            openedAt = System.nanoTime();
        }

        /// Stops the clock and adds what it counted to the time spent.
        long close() {
            long elapsed = System.nanoTime() - openedAt;
            spent += elapsed;
            return elapsed;
        }

        boolean take() {
            // The first unit is always granted, so work always makes progress.
            if (taken > 0 && (members <= 0 || (spent + (System.nanoTime() - openedAt)) >= nanos))
                return false;
            members--;
            taken++;
            return true;
        }

        long nanos() {
            return nanos;
        }

        Commits commits() {
            return commits;
        }

        int taken() {
            return taken;
        }

        public long spent() {
            return spent;
        }
    }

    /// Permission to commit within one tick.
    public static final class Commits {
        private final int members;

        private final long weight;

        private final long nanos;

        private int groups;

        private int committedMembers;

        private long committedWeight;

        private long spent;

        public Commits(int members, long weight, long nanos) {
            this.members = members;
            this.weight = weight;
            this.nanos = nanos;
        }

        static Commits forTick() {
            return new Commits(MMConfig.maxAtomicMoveGroup(), COMMIT_WEIGHT_PER_TICK, COMMIT_NANOS_PER_TICK);
        }

        /// Whether a group of this size still fits the tick. The first group always fits, so a group larger than the budget still commits.
        boolean allow(int members, int weight) {
            return this.groups == 0
                    || (this.committedMembers + members <= this.members
                        && this.committedWeight + weight <= this.weight
                        && this.spent < this.nanos);
        }

        void add(int members, int weight, long nanos) {
            this.groups++;
            this.committedMembers += members;
            this.committedWeight += weight;
            this.spent += nanos;
        }
    }

    // Bounds how much committing one tick starts.
    static final int COMMIT_WEIGHT_PER_TICK = 2048;
    static final long COMMIT_NANOS_PER_TICK = 25_000_000;
}
