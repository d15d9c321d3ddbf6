// Stand-in for Rechiseled's ItemWithWorth: only what this mod calls.
package com.supermartijn642.rechiseled.api.chiseling;

import net.minecraft.world.item.Item;

/** An item of a chiseling entry and how much material it is worth. */
public record ItemWithWorth(Item item, int worth) {
}
