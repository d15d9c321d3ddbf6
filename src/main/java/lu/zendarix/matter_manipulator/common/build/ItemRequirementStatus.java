package lu.zendarix.matter_manipulator.common.build;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * One player-facing requirement with how much of it is available.
 *
 * @param available how many were found, capped at {@code required}
 * @param required how many are needed; never negative
 */
public record ItemRequirementStatus(
        ItemStack stack, ItemStack fallback, String description, long available, long required,
        List<ItemStack> alternatives, boolean variants) {

    public ItemRequirementStatus {
        // Stored stacks are single-count copies; null becomes EMPTY.
        stack = stack == null ? ItemStack.EMPTY : stack.copyWithCount(1);
        fallback = fallback == null ? ItemStack.EMPTY : fallback.copyWithCount(1);
        // Uses the normalised stack, so a null stack yields EMPTY's name.
        description = description == null || description.isBlank()
                ? stack.getHoverName().getString() : description;
        // Clamp required first so available is capped against a non-negative bound; required -3
        // with available 5 gives 0 and 0.
        required = Math.max(0, required);
        available = Math.max(0, Math.min(available, required));
        // alternatives must not be null.
        alternatives = alternatives.stream().map(item -> item.copyWithCount(1)).toList();
    }

    public ItemRequirementStatus(
            ItemStack stack, ItemStack fallback, String description, long available, long required) {
        this(stack, fallback, description, available, required, List.of(), false);
    }

    public long missing() {
        return Math.max(0, required - available);
    }

    public boolean complete() {
        return missing() == 0;
    }

    /** Returns a copy of the single-count stack. */
    @Override
    public ItemStack stack() {
        return stack.copy();
    }

    @Override
    public ItemStack fallback() {
        return fallback.copy();
    }

    @Override
    public List<ItemStack> alternatives() {
        return alternatives.stream().map(ItemStack::copy).toList();
    }
}
