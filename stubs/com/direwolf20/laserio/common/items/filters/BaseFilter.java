// Stand-in for LaserIO's BaseFilter: only what this mod calls.
package com.direwolf20.laserio.common.items.filters;

import net.minecraft.world.item.Item;

public class BaseFilter extends Item {
    public BaseFilter(Item.Properties properties) {
        super(properties);
    }
}
