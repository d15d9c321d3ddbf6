// Stand-in for Minecraft's ShapedRecipeBuilder: builds a shaped crafting recipe as JSON.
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

public class ShapedRecipeBuilder {
    private final RecipeCategory category;
    private final Item result;
    private final int count;
    private final List<String> rows = new ArrayList<>();
    private final Map<Character, Item> key = new LinkedHashMap<>();
    private final Map<String, Criterion> criteria = new LinkedHashMap<>();

    private ShapedRecipeBuilder(RecipeCategory category, ItemLike result, int count) {
        this.category = category;
        this.result = result.asItem();
        this.count = count;
    }

    public static ShapedRecipeBuilder shaped(RecipeCategory category, ItemLike result) {
        return new ShapedRecipeBuilder(category, result, 1);
    }

    public ShapedRecipeBuilder pattern(String row) {
        if (!rows.isEmpty() && row.length() != rows.get(0).length()) throw new IllegalArgumentException("Pattern must be the same width on every line!");
        rows.add(row);
        return this;
    }

    public ShapedRecipeBuilder define(Character symbol, ItemLike item) {
        if (key.containsKey(symbol)) throw new IllegalArgumentException("Symbol '" + symbol + "' is already defined!");
        if (symbol == ' ') throw new IllegalArgumentException("Symbol ' ' (whitespace) is reserved and cannot be defined");
        key.put(symbol, item.asItem());
        return this;
    }

    public ShapedRecipeBuilder unlockedBy(String name, Criterion criterion) {
        // The criteria are only checked for being non-empty in save and never reach the JSON;
        // Minecraft turns them into the recipe's advancement.
        criteria.put(name, criterion);
        return this;
    }

    public void save(RecipeOutput output) {
        save(output, BuiltInRegistries.ITEM.getKey(result));
    }

    /** Checks that every symbol is defined and used and that the recipe can be unlocked, then hands over the JSON. */
    public void save(RecipeOutput output, ResourceLocation id) {
        if (rows.isEmpty()) throw new IllegalStateException("No pattern is defined for shaped recipe " + id + "!");
        if (criteria.isEmpty()) throw new IllegalStateException("No way of obtaining recipe " + id);
        JsonObject keys = new JsonObject();
        for (var entry : key.entrySet()) {
            if (rows.stream().noneMatch(row -> row.indexOf(entry.getKey()) >= 0))
                throw new IllegalStateException("Ingredient '" + entry.getKey() + "' is defined but not used in pattern for recipe " + id);
            keys.add(String.valueOf(entry.getKey()), ingredient(entry.getValue()));
        }
        JsonArray pattern = new JsonArray();
        for (String row : rows) {
            for (char symbol : row.toCharArray()) {
                if (symbol != ' ' && !key.containsKey(symbol))
                    throw new IllegalStateException("Pattern in recipe " + id + " uses undefined symbol '" + symbol + "'");
            }
            pattern.add(row);
        }
        JsonObject json = new JsonObject();
        json.addProperty("type", "minecraft:crafting_shaped");
        // The category's folder name goes in unchanged, so DECORATIONS writes "decorations".
        // Minecraft maps the category to a crafting book category instead, where DECORATIONS,
        // FOOD, TRANSPORTATION and BREWING become "misc", TOOLS and COMBAT become "equipment",
        // BUILDING_BLOCKS becomes "building" and REDSTONE becomes "redstone".
        json.addProperty("category", category.getFolderName());
        json.add("key", keys);
        json.add("pattern", pattern);
        json.add("result", result(result, count));
        output.accept(id, json);
    }

    static JsonObject ingredient(Item item) {
        JsonObject json = new JsonObject();
        json.addProperty("item", BuiltInRegistries.ITEM.getKey(item).toString());
        return json;
    }

    static JsonObject result(Item item, int count) {
        JsonObject json = new JsonObject();
        json.addProperty("count", count);
        json.addProperty("id", BuiltInRegistries.ITEM.getKey(item).toString());
        return json;
    }
}
