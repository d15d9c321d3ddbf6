// Stand-in for LaserIO's OverclockerNode: only what this mod calls.
package com.direwolf20.laserio.common.items.upgrades;

import net.minecraft.world.item.Item;

public class OverclockerNode extends Item {
    public OverclockerNode(Item.Properties properties) {
        super(properties);
    }
}
