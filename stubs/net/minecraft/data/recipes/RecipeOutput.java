// Stand-in for Minecraft's RecipeOutput: takes each finished recipe, here as its JSON.
package net.minecraft.data.recipes;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface RecipeOutput {
    void accept(ResourceLocation id, JsonObject recipe);
}
