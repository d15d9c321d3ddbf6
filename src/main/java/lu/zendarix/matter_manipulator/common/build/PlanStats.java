package lu.zendarix.matter_manipulator.common.build;

import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Optional instrumentation counters and timers. Off by default and cheap when off; enable with
 * {@code -Dmatter_manipulator.planStats=true}. Counters are global; measure with the delta of two
 * {@link #snapshot() snapshots}.
 */
public final class PlanStats {
	/**
	 * The property is read once when the class loads, so setting it later has no effect.
	 */
	private static final boolean ENABLED = Boolean.getBoolean("matter_manipulator.planStats");

	public enum Counter {
		SOURCE_CAPTURES,
		INTEGRATION_CAPTURES,
		BLOCK_TRANSFORMS,
		STATE_TRANSFORMS,
		HANDLER_MATCHES,
		HANDLER_MATCH_MISSES,
		/** PlacementCost.resolve calls. */
		PLACEMENT_COSTS,
		BLOCK_COSTS,
		INTEGRATION_REQUIREMENTS,
		PREPARATION_REQUIREMENTS,
		/** PlacementDecision.of runs — the reads behind them are counted separately. */
		DECISIONS,
		/** World reads behind PlacementDecision.Existing.at. */
		EXISTING_READS,
		SPEC_RESOLVES,
		TOUCH_CHECKS,
		PLAN_COMPILES,
		PLAN_CACHE_HITS,
		MOVE_MEMBERS_PREPARED,
		COMPILE_SLICES,
		SOURCE_VALIDATIONS,
		SOURCE_CHECKS,
		SOURCE_REREADS
	}

	/**
	 * Timed phases. Pass to {@code PlanStats.end(Section.X, start)} with a timer from {@link #start()}.
	 */
	public enum Section {
		PLAN,
		PLAN_SOURCE,
		PLAN_VALIDATE,
		PLAN_TRANSFORM,
		PLAN_PLACEMENT_CHECK,
		STATUS_DESTINATION,
		STATUS_REQUIREMENTS,
		STATUS_SUPPLY,
		EXECUTION_PRECHECK,
		EXECUTION_APPLY,
		CAPTURE_BLOCK_ENTITY,
		CAPTURE_INTEGRATION,
		TRANSFORM_STATE,
		TRANSFORM_COMPAT,
		TRANSFORM_BLOCK_ENTITY,
		MOVE_CHECK,
		MOVE_CAPTURE,
		MOVE_DESTINATION_CAPTURE,
		MOVE_ISOLATE,
		MOVE_PROTECTION,
		MOVE_CLEAR,
		MOVE_PLACE,
		MOVE_VERIFY,
		MOVE_SURVIVAL,
		MOVE_ROLLBACK,
		MOVE_NEIGHBOURS,
		MOVE_PREPARE
	}

	/**
	 * Slots are indexed by enum ordinal, so snapshots are only comparable within one run.
	 */
	private static final AtomicLongArray COUNTS = new AtomicLongArray(Counter.values().length);
	private static final AtomicLongArray NANOS = new AtomicLongArray(Section.values().length);

	private PlanStats() {
	}

	public static boolean enabled() {
		return ENABLED;
	}

	public static void count(Counter counter) {
		if (ENABLED) COUNTS.incrementAndGet(counter.ordinal());
	}

	/**
	 * Timer start: returns 0 without touching the clock when disabled.
	 */
	public static long start() {
		// A disabled timer never reads the clock, and end ignores the 0 it is given.
		return ENABLED ? System.nanoTime() : 0L;
	}

	/**
	 * Adds the time elapsed since a timer from {@link #start()}.
	 */
	public static void end(Section section, long start) {
		if (ENABLED) NANOS.addAndGet(section.ordinal(), System.nanoTime() - start);
	}

	/**
	 * Adds an already-measured duration.
	 */
	public static void add(Section section, long nanos) {
		if (ENABLED) NANOS.addAndGet(section.ordinal(), nanos);
	}

	public static Snapshot snapshot() {
		// Each slot is read on its own, so increments made during the copy may show in some slots
		// and not in others.
		long[] counts = new long[COUNTS.length()];
		for (int index = 0; index < counts.length; index++) counts[index] = COUNTS.get(index);

		long[] nanos = new long[NANOS.length()];
		for (int index = 0; index < nanos.length; index++) nanos[index] = NANOS.get(index);

		return new Snapshot(counts, nanos);
	}

	public record Snapshot(long[] counts, long[] nanos) {
		public Snapshot minus(Snapshot earlier) {
			var counts = this.counts.clone();
			// Both snapshots must come from the same run, so the arrays have the same length. For
			// example, 10 counts now minus 4 earlier gives 6.
			for (int index = 0; index < counts.length; index++) counts[index] -= earlier.counts[index];

			var nanos = this.nanos.clone();
			for (int index = 0; index < nanos.length; index++) nanos[index] -= earlier.nanos[index];

			return new Snapshot(counts, nanos);
		}

		public long count(Counter counter) {
			return this.counts[counter.ordinal()];
		}

		public double millis(Section section) {
			// For example, 2_500_000 ns gives 2.5 ms.
			return this.nanos[section.ordinal()] / 1_000_000D;
		}
	}
}
