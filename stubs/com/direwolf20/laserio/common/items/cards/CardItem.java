// Stand-in for LaserIO's CardItem: only what this mod calls.
package com.direwolf20.laserio.common.items.cards;

import com.direwolf20.laserio.setup.LaserIODataComponents;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class CardItem extends BaseCard {
    public static final byte DEFAULT_EXTRACT_AMT = 1;

    public CardItem(Item.Properties properties) {
        super(properties);
    }

    public static byte getItemExtractAmt(ItemStack card) {
        return card.getOrDefault(LaserIODataComponents.ITEM_EXTRACT_AMT.get(), DEFAULT_EXTRACT_AMT);
    }

    public static void setItemExtractAmt(ItemStack card, byte amount) {
        card.set(LaserIODataComponents.ITEM_EXTRACT_AMT.get(), amount);
    }
}
