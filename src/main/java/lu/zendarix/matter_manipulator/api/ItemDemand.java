/*
 * Stores the item variant as a single-item stack and keeps the quantity in a separate positive
 * long.
 */
package lu.zendarix.matter_manipulator.api;

import net.minecraft.world.item.ItemStack;

/** Item variant and amount one integration still needs. */
public record ItemDemand(ItemStack stack, long amount) {
    public ItemDemand(ItemStack stack, long amount) {
        // A null stack becomes EMPTY and then fails the check below; a 64-item stack is reduced to
        // count 1.
        stack = stack == null ? ItemStack.EMPTY : stack.copyWithCount(1);
        if (stack.isEmpty() || amount <= 0)
            throw new IllegalArgumentException("Item demands require a non-empty stack and positive amount");

        this.stack = stack;
        this.amount = amount;
    }

    public ItemStack stack() {
        return this.stack.copy();
    }
}
