package lu.zendarix.matter_manipulator.client;

import org.jetbrains.annotations.Nullable;

/**
 * Accumulates wheel steps until the edit they target changes. Same-edit steps sum into one
 * batch; a different edit first yields the parked batch. Taking a batch clears the park.
 *
 * @param <E> the edit identity
 */
final class ScrollSteps<E> {

    /** A coalesced scroll: the edit to apply and how many steps at once. */
    record Batch<E>(E edit, int steps) {
    }

    private @Nullable E edit;
    private int steps;

    /** Parks {@code steps} new steps for {@code edit}, returning the displaced batch, if any. */
    @Nullable
    Batch<E> add(E edit, int steps) {
        // Edits are compared by equals, so edit must be non-null. Switching edits takes the parked
        // batch, which is null when nothing was parked.
        Batch<E> displaced = edit.equals(this.edit) ? null : take();
        this.edit = edit;
        // After a take, steps is zero, so a new edit starts its own count.
        this.steps += steps;
        return displaced;
    }

    /** Removes the parked batch, or {@code null} when nothing is parked. */
    @Nullable
    Batch<E> take() {
        // Steps that cancel out, such as +1 then -1, yield no batch.
        Batch<E> batch = edit == null || steps == 0 ? null : new Batch<>(edit, steps);
        edit = null;
        steps = 0;
        return batch;
    }
}
