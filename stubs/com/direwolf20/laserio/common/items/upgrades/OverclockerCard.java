// Stand-in for LaserIO's OverclockerCard: only what this mod calls.
package com.direwolf20.laserio.common.items.upgrades;

import net.minecraft.world.item.Item;

public class OverclockerCard extends Item {
    public OverclockerCard(Item.Properties properties) {
        super(properties);
    }
}
