// Stand-in for Minecraft's ShapelessRecipeBuilder: builds a shapeless crafting recipe as JSON.
package net.minecraft.data.recipes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.advancements.Criterion;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class ShapelessRecipeBuilder {
    private final RecipeCategory category;
    private final Item result;
    private final int count;
    private final List<Item> ingredients = new ArrayList<>();
    private final Map<String, Criterion> criteria = new LinkedHashMap<>();

    private ShapelessRecipeBuilder(RecipeCategory category, ItemLike result, int count) {
        this.category = category;
        this.result = result.asItem();
        this.count = count;
    }

    public static ShapelessRecipeBuilder shapeless(RecipeCategory category, ItemLike result) {
        return new ShapelessRecipeBuilder(category, result, 1);
    }

    public ShapelessRecipeBuilder requires(ItemLike item) {
        ingredients.add(item.asItem());
        return this;
    }

    public ShapelessRecipeBuilder unlockedBy(String name, Criterion criterion) {
        criteria.put(name, criterion);
        return this;
    }

    public void save(RecipeOutput output) {
        save(output, BuiltInRegistries.ITEM.getKey(result));
    }

    public void save(RecipeOutput output, ResourceLocation id) {
        if (criteria.isEmpty()) throw new IllegalStateException("No way of obtaining recipe " + id);
        JsonArray list = new JsonArray();
        ingredients.forEach(item -> list.add(ShapedRecipeBuilder.ingredient(item)));
        JsonObject json = new JsonObject();
        json.addProperty("type", "minecraft:crafting_shapeless");
        // The category's folder name goes in unchanged, for example "food" for FOOD. Minecraft
        // writes a crafting book category here, which would be "misc" for that recipe.
        json.addProperty("category", category.getFolderName());
        json.add("ingredients", list);
        json.add("result", ShapedRecipeBuilder.result(result, count));
        output.accept(id, json);
    }
}
