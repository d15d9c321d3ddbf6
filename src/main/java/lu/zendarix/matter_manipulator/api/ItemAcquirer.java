/*
 * Produces an ItemStack for a given ItemRequirement, usable as a lambda.
 */
package lu.zendarix.matter_manipulator.api;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemAcquirer {
    ItemStack acquire(ItemRequirement requirement);
}
