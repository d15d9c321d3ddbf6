// Stand-in for Rechiseled's ChiselingRecipeManager: only what this mod calls.
package com.supermartijn642.rechiseled.api.chiseling;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/** The loaded chiseling recipes of one side; Rechiseled fills them as it loads its data. */
public class ChiselingRecipeManager {
    private static final ChiselingRecipeManager SERVER = new ChiselingRecipeManager();
    private static final ChiselingRecipeManager CLIENT = new ChiselingRecipeManager();

    private final List<ChiselingRecipe> recipes = new ArrayList<>();

    public static ChiselingRecipeManager get(boolean clientSide) {
        return clientSide ? CLIENT : SERVER;
    }

    public void addRecipe(ChiselingRecipe recipe) {
        recipes.add(recipe);
    }

    public void clear() {
        recipes.clear();
    }

    /** The first recipe with an entry holding the item in any shape, regular or connecting. */
    public @Nullable ChiselingRecipe getRecipeForItem(Item item) {
        for (ChiselingRecipe recipe : recipes) {
            for (ChiselingEntry entry : recipe.entries()) {
                for (ChiselingBlockShape shape : ChiselingBlockShape.values()) {
                    if (holds(entry.getRegularItem(shape), item) || holds(entry.getConnectingItem(shape), item)) {
                        return recipe;
                    }
                }
            }
        }
        return null;
    }

    private static boolean holds(@Nullable ItemWithWorth candidate, Item item) {
        return candidate != null && candidate.item() == item;
    }
}
