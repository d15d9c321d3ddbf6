// Stand-in for LaserIO's CardEnergy: only what this mod calls.
package com.direwolf20.laserio.common.items.cards;

import com.direwolf20.laserio.setup.LaserIODataComponents;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class CardEnergy extends BaseCard {
    public static final int DEFAULT_EXTRACT_AMT = 1000;

    public CardEnergy(Item.Properties properties) {
        super(properties);
    }

    /** FE moved per extraction. */
    public static int getEnergyExtractAmt(ItemStack card) {
        return card.getOrDefault(LaserIODataComponents.ENERGY_EXTRACT_AMT.get(), DEFAULT_EXTRACT_AMT);
    }

    public static void setEnergyExtractAmt(ItemStack card, int amount) {
        card.set(LaserIODataComponents.ENERGY_EXTRACT_AMT.get(), amount);
    }
}
