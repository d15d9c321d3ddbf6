// Stand-in for Applied Energistics 2's CraftingPlan: what a crafting calculation found.
package appeng.crafting;

import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

/**
 * usedItems are taken from storage on submit; finalOutput and surplus (extra made by patterns
 * that yield more than needed) go into storage when the job finishes; steps is the number of
 * pattern runs, one tick each.
 */
public record CraftingPlan(GenericStack finalOutput, long bytes, boolean simulation, KeyCounter usedItems,
                           KeyCounter missingItems, KeyCounter surplus, long steps) implements ICraftingPlan {
}
