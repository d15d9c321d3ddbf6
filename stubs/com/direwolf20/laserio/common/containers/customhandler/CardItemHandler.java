// Stand-in for LaserIO's CardItemHandler: only what this mod calls.
package com.direwolf20.laserio.common.containers.customhandler;

import com.direwolf20.laserio.setup.LaserIODataComponents;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/** A card's own inventory, kept in the card's ITEMSTACK_HANDLER component: filter in slot 0, overclockers in slot 1. */
public class CardItemHandler {
    public static final int SLOTS = 2;

    private final ItemStack card;
    private final NonNullList<ItemStack> stacks = NonNullList.withSize(SLOTS, ItemStack.EMPTY);

    public CardItemHandler(ItemStack card) {
        this.card = card;
        card.getOrDefault(LaserIODataComponents.ITEMSTACK_HANDLER.get(), ItemContainerContents.EMPTY).copyInto(stacks);
    }

    public int getSlots() {
        return SLOTS;
    }

    public ItemStack getStackInSlot(int slot) {
        return stacks.get(slot);
    }

    /** Writes through to the card. */
    public void setStackInSlot(int slot, ItemStack stack) {
        stacks.set(slot, stack);
        card.set(LaserIODataComponents.ITEMSTACK_HANDLER.get(), ItemContainerContents.fromItems(stacks));
    }
}
