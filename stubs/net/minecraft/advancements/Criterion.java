// Stand-in for Minecraft's Criterion: an advancement trigger, here the item whose pick-up unlocks a recipe.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

public record Criterion(String trigger, ResourceLocation item) {
}
