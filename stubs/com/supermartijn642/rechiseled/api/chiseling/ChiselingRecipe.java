// Stand-in for Rechiseled's ChiselingRecipe: only what this mod calls.
package com.supermartijn642.rechiseled.api.chiseling;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** A group of variants that can be chiseled into each other. */
public record ChiselingRecipe(ResourceLocation id, List<ChiselingEntry> entries) {
    public ChiselingRecipe {
        entries = List.copyOf(entries);
    }
}
