// Stand-in for LaserIO's CardFluid: only what this mod calls.
package com.direwolf20.laserio.common.items.cards;

import com.direwolf20.laserio.setup.LaserIODataComponents;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class CardFluid extends BaseCard {
    public static final int DEFAULT_EXTRACT_AMT = 1000;

    public CardFluid(Item.Properties properties) {
        super(properties);
    }

    /** Millibuckets moved per extraction. */
    public static int getFluidExtractAmt(ItemStack card) {
        return card.getOrDefault(LaserIODataComponents.FLUID_EXTRACT_AMT.get(), DEFAULT_EXTRACT_AMT);
    }

    public static void setFluidExtractAmt(ItemStack card, int amount) {
        card.set(LaserIODataComponents.FLUID_EXTRACT_AMT.get(), amount);
    }
}
