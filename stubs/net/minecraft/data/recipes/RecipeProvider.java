// Stand-in for Minecraft's RecipeProvider: writes the recipes a subclass builds to data/<ns>/recipe.
package net.minecraft.data.recipes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.advancements.Criterion;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.world.level.ItemLike;

public abstract class RecipeProvider implements DataProvider {
    private final PackOutput output;
    private final CompletableFuture<HolderLookup.Provider> registries;

    public RecipeProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> registries) {
        this.output = output;
        this.registries = registries;
    }

    protected abstract void buildRecipes(RecipeOutput recipeOutput);

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        return registries.thenCompose(provider -> {
            Set<Object> ids = new HashSet<>();
            List<CompletableFuture<?>> writes = new ArrayList<>();
            buildRecipes((id, recipe) -> {
                if (!ids.add(id)) throw new IllegalStateException("Duplicate recipe " + id);
                // Only the recipe JSON is written; Minecraft's provider also writes an unlocking
                // advancement for each recipe, which this stub never builds.
                writes.add(DataProvider.saveStable(cache, recipe, output.json(PackOutput.Target.DATA_PACK, "recipe", id)));
            });
            return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
        });
    }

    @Override
    public String getName() {
        return "Recipes";
    }

    /** Unlocked once the player holds the item. */
    protected static Criterion has(ItemLike item) {
        return new Criterion("minecraft:inventory_changed", BuiltInRegistries.ITEM.getKey(item.asItem()));
    }
}
