/*
 * Builds and runs a tree of item acquisitions that edit a copy of an NBT payload. A Builder
 * collects steps in insertion order, and each Component handle lets a caller hang child steps
 * under its own step. build() freezes those steps into a plan. prepare() then walks the steps in
 * that order and asks the ItemAcquirer for each step whose parent was funded. It passes the
 * acquired stack to that step's update callback, which writes into the output tag.
 */
package lu.zendarix.matter_manipulator.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Immutable dependency graph of materials to acquire while preparing a payload.
 * A child step is only acquired when its parent step was funded.
 */
public final class PlacementPreparationPlan {
    private final CompoundTag payload;
    private final List<Step> steps;

    private PlacementPreparationPlan(CompoundTag payload, List<Step> steps) {
        // Copying here and again in prepare() keeps the plan independent of the caller's tag and
        // lets prepare() run many times from the same starting payload.
        this.payload = Objects.requireNonNull(payload, "payload").copy();
        this.steps = List.copyOf(steps);
    }

    public static PlacementPreparationPlan unchanged(CompoundTag payload) {
        return new PlacementPreparationPlan(payload, List.of());
    }

    public static Builder builder(CompoundTag payload) {
        return new Builder(payload);
    }

    public List<ItemRequirement> requirements() {
        return steps.stream().map(Step::requirement).toList();
    }

    public CompoundTag prepare(ItemAcquirer items) {
        Objects.requireNonNull(items, "items");
        CompoundTag output = payload.copy();
        boolean[] funded = new boolean[steps.size()];
        for (var index = 0; index < steps.size(); index++) {
            var step = steps.get(index);
            // A child is always added after its parent, so funded[parent] is already set here. For
            // example, with step 0 as a root and step 1 as its child, an empty stack for step 0
            // makes the loop skip step 1.
            if (step.parent() >= 0 && !funded[step.parent()]) continue;
            var acquired = Objects.requireNonNull(items.acquire(step.requirement()), "Acquisition returned null");
            if (!acquired.isEmpty() && !step.requirement().accepts(acquired)) {
                throw new IllegalStateException("Acquisition must return a complete stack the requirement accepts");
            }
            // An empty stack marks the step unfunded, yet its update still runs with that empty
            // copy.
            funded[index] = !acquired.isEmpty();
            step.update().accept(output, acquired.copy());
        }
        return output;
    }

    public static final class Builder {
        private final CompoundTag payload;
        private final List<Step> steps = new ArrayList<>();
        private boolean built;

        private Builder(CompoundTag payload) {
            this.payload = Objects.requireNonNull(payload, "payload").copy();
        }

        public Component component(ItemRequirement requirement, BiConsumer<CompoundTag, ItemStack> update) {
            return add(-1, requirement, update);
        }

        public PlacementPreparationPlan build() {
            ensureMutable();
            // Once built, both build() and Component.component() throw, since each goes through
            // ensureMutable().
            built = true;
            return new PlacementPreparationPlan(payload, steps);
        }

        private Component add(int parent, ItemRequirement requirement, BiConsumer<CompoundTag, ItemStack> update) {
            ensureMutable();
            steps.add(new Step(parent, Objects.requireNonNull(requirement, "requirement"),
                    Objects.requireNonNull(update, "update")));
            return new Component(this, steps.size() - 1);
        }

        private void ensureMutable() {
            if (built) throw new IllegalStateException("Placement preparation plan is already built");
        }
    }

    public static final class Component {
        private final Builder builder;
        private final int index;

        private Component(Builder builder, int index) {
            this.builder = builder;
            this.index = index;
        }

        public Component component(ItemRequirement requirement, BiConsumer<CompoundTag, ItemStack> update) {
            return builder.add(index, requirement, update);
        }
    }

    /**
     * parent is -1 for a root step, otherwise the index of an earlier step.
     */
    private record Step(int parent, ItemRequirement requirement, BiConsumer<CompoundTag, ItemStack> update) {}
}
