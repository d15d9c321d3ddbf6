/*
 * Describes which stacks satisfy one required item: an exact stack, an optional fallback with the
 * same count, deduplicated alternatives, and an optional predicate over the exact item. The
 * compact constructor copies and validates every input, and the accessors hand out copies, so
 * callers cannot change a requirement through shared stacks. accepts tries exact, fallback and
 * each alternative by equal count and material, then falls back to the variant predicate. Each
 * factory builds through the same constructor.
 */
package lu.zendarix.matter_manipulator.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import lu.zendarix.matter_manipulator.common.util.InventoryUtil;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * One exact item plus accepted alternatives and variants.
 * Alternatives and the fallback must use the exact stack's count.
 * @param exact        preferred item
 * @param fallback     another accepted stack, or {@link ItemStack ItemStack.EMPTY}
 * @param description  text describing the requirement
 * @param alternatives other accepted stacks
 * @param variants     optional predicate accepting further stacks of the exact item and count
 */
public record ItemRequirement(
        ItemStack exact,
        ItemStack fallback,
        String description,
        List<ItemStack> alternatives,
        @Nullable Predicate<ItemStack> variants) {
    public ItemRequirement {
        exact = Objects.requireNonNull(exact, "exact").copy();
        fallback = Objects.requireNonNull(fallback, "fallback").copy();
        // && binds tighter than ||, so this throws when exact is empty or when a present fallback
        // has a different count; for example, exact 4 with fallback 2 throws, while an EMPTY
        // fallback always passes.
        if (exact.isEmpty() || !fallback.isEmpty() && fallback.getCount() != exact.getCount())
            throw new IllegalArgumentException("Requirement needs a nonempty exact stack and equal-count fallback");
        var distinct = new ArrayList<ItemStack>(alternatives.size());
        for (var alternative : alternatives) {
            // The count check applies to every alternative, including ones dropped as duplicates
            // below.
            if (alternative.getCount() != exact.getCount())
                throw new IllegalArgumentException("Alternatives need the exact stack's count: " + alternative);
            // Alternatives of the same material as exact or as an earlier kept one are dropped, so
            // the first occurrence wins.
            if (!InventoryUtil.isSameMaterial(alternative, exact)
                    && distinct.stream().noneMatch(seen -> InventoryUtil.isSameMaterial(seen, alternative)))
                distinct.add(alternative.copy());
        }
        alternatives = List.copyOf(distinct);
        // A null or blank description falls back to the exact stack's hover name.
        description = description != null && !description.isBlank()
                ? description
                : exact.getHoverName().getString();
    }

    public ItemRequirement(ItemStack exact, ItemStack fallback, String description) {
        this(exact, fallback, description, List.of(), null);
    }

    public static ItemRequirement exact(ItemStack stack) {
        return new ItemRequirement(stack, ItemStack.EMPTY, stack.getHoverName().getString());
    }

    public static ItemRequirement withFallback(ItemStack exact, ItemStack fallback) {
        return new ItemRequirement(exact, fallback, exact.getHoverName().getString());
    }

    public static ItemRequirement anyOf(List<ItemStack> stacks) {
        if (stacks.isEmpty())
            throw new IllegalArgumentException("anyOf needs at least one stack");
        // The first stack becomes exact and the rest become alternatives; any count mismatch
        // throws in the constructor.
        var exact = stacks.get(0);
        return new ItemRequirement(exact, ItemStack.EMPTY, exact.getHoverName().getString(),
                stacks.subList(1, stacks.size()), null);
    }

    /** Accepts one item from {@code tag}; every sample uses {@code count}. */
    public static ItemRequirement tag(TagKey<Item> tag, int count) {
        var stacks = new ArrayList<ItemStack>();
        // Stacks follow the tag's iteration order, so its first item becomes exact; an empty or
        // unknown tag throws.
        for (var item : BuiltInRegistries.ITEM.getTagOrEmpty(tag))
            stacks.add(new ItemStack(item.value(), count));
        if (stacks.isEmpty())
            throw new IllegalArgumentException("Item tag " + tag.location() + " has no items");
        return anyOf(stacks);
    }

    /** Exact item plus any other stack of the same item. */
    public static ItemRequirement ignoringNbt(ItemStack stack) {
        // The predicate accepts everything, so any stack of the exact item with the exact count
        // passes acceptsVariant.
        return exact(stack).withVariants(variant -> true);
    }

    public ItemRequirement withVariants(Predicate<ItemStack> accepts) {
        // Returns a new record whose predicate replaces any earlier one; the constructor copies
        // and validates again.
        return new ItemRequirement(
                this.exact, this.fallback, this.description, this.alternatives,
                Objects.requireNonNull(accepts, "accepts"));
    }

    /** Whether a stack satisfies this requirement. */
    public boolean accepts(ItemStack stack) {
        // An EMPTY fallback never matches, because matches rejects an empty option.
        if (matches(this.exact, stack) || matches(this.fallback, stack))
            return true;
        for (var alternative : this.alternatives) {
            if (matches(alternative, stack))
                return true;
        }
        // The variant path still requires the exact count: with ignoringNbt on 3 planks, 3 planks
        // carrying other data pass, but 2 do not.
        return stack.getCount() == this.exact.getCount() && acceptsVariant(stack);
    }

    /** Whether the variant predicate accepts a non-empty stack of the exact item. */
    public boolean acceptsVariant(ItemStack stack) {
        // stack.is compares only the item, so the predicate alone decides over the stack's
        // remaining data.
        return this.variants != null && !stack.isEmpty()
                && stack.is(this.exact.getItem())
                && this.variants.test(stack);
    }

    private static boolean matches(ItemStack option, ItemStack stack) {
        // Counts must be equal, not merely enough: a stack of 5 does not match an option of 4.
        return !option.isEmpty()
                && !stack.isEmpty()
                && option.getCount() == stack.getCount()
                && InventoryUtil.isSameMaterial(option, stack);
    }

    public ItemStack exact() {
        return this.exact.copy();
    }

    public ItemStack fallback() {
        return this.fallback.copy();
    }

    public List<ItemStack> alternatives() {
        return this.alternatives.stream()
                .map(ItemStack::copy)
                .toList();
    }

    @Nullable
    public Predicate<ItemStack> variants() {
        return this.variants;
    }
}
