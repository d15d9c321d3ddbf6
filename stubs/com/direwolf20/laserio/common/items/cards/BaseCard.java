// Stand-in for LaserIO's BaseCard: only what this mod calls.
package com.direwolf20.laserio.common.items.cards;

import com.direwolf20.laserio.common.containers.customhandler.CardItemHandler;
import com.direwolf20.laserio.setup.LaserIODataComponents;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class BaseCard extends Item {
    public static final int DEFAULT_EXTRACT_SPEED = 20;

    public BaseCard(Item.Properties properties) {
        super(properties);
    }

    public static CardItemHandler getInventory(ItemStack card) {
        return new CardItemHandler(card);
    }

    /** Ticks between two extractions. */
    public static int getExtractSpeed(ItemStack card) {
        return card.getOrDefault(LaserIODataComponents.CARD_EXTRACT_SPEED.get(), DEFAULT_EXTRACT_SPEED);
    }

    public static void setExtractSpeed(ItemStack card, int ticks) {
        card.set(LaserIODataComponents.CARD_EXTRACT_SPEED.get(), ticks);
    }
}
