package lu.zendarix.matter_manipulator.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Item obligations for a placement. A placement that cannot be expressed as item needs
 * carries an explicit unsupported reason.
 */
public record PlacementRequirements(
        boolean requireDefaultBlockItem,
        List<ItemRequirement> requirements,
        @Nullable Component unsupportedReason) {

    public PlacementRequirements {
        // Stored as an immutable copy; List.copyOf throws on a null list or a null element.
        requirements = List.copyOf(requirements);
    }

    /** Exact-stack constructor; empty stacks are skipped. */
    public PlacementRequirements(boolean requireDefaultBlockItem, List<ItemStack> items) {
        // The reason is always null here, so this form never marks a placement unsupported.
        this(requireDefaultBlockItem, items.stream()
                .filter(stack -> !stack.isEmpty())
                .map(ItemRequirement::exact)
                .toList(), null);
    }

    /** Each requirement as an exact stack. */
    public List<ItemStack> items() {
        return requirements.stream().map(ItemRequirement::exact).toList();
    }

    /** Consume the target block's ordinary physical item. No extra requirement is implied. */
    public static PlacementRequirements defaults() {
        return new PlacementRequirements(true, List.of());
    }

    /** Only this stack is required. */
    public static PlacementRequirements replaceWith(ItemStack stack) {
        // An empty stack is dropped, leaving no requirements and no default block item.
        return new PlacementRequirements(false, List.of(stack));
    }

    public static PlacementRequirements replaceWith(ItemRequirement requirement) {
        return new PlacementRequirements(false, List.of(requirement), null);
    }

    /** This stack is required in addition to the target block's ordinary physical item. */
    public static PlacementRequirements additional(ItemStack stack) {
        return new PlacementRequirements(true, List.of(stack));
    }

    public static PlacementRequirements additional(ItemRequirement requirement) {
        return new PlacementRequirements(true, List.of(requirement), null);
    }

    /** Placement is refused for the given reason. */
    public static PlacementRequirements unsupported(Component reason) {
        return new PlacementRequirements(
                false,
                List.of(),
                Objects.requireNonNull(reason, "reason"));
    }

    /**
     * The default block item stays required only if both sides require it. Requirements are
     * concatenated with this side first, and duplicates are kept. This side's reason wins over
     * other's. Example: defaults().merge(replaceWith(x)) needs only x.
     */
    public PlacementRequirements merge(PlacementRequirements other) {
        var merged = new ArrayList<ItemRequirement>(
                requirements.size() + other.requirements.size());
        merged.addAll(requirements);
        merged.addAll(other.requirements);
        return new PlacementRequirements(
                requireDefaultBlockItem && other.requireDefaultBlockItem,
                merged,
                unsupportedReason != null ? unsupportedReason : other.unsupportedReason);
    }

    @Nullable
    public Component unsupportedReason() {
        return unsupportedReason;
    }
}
