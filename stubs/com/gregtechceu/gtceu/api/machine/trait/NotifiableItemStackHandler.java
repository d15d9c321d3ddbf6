// Stand-in for GTCEu's NotifiableItemStackHandler: a machine's item slots, only what this mod calls.
package com.gregtechceu.gtceu.api.machine.trait;

import com.gregtechceu.gtceu.api.machine.MetaMachine;

import java.util.Arrays;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public class NotifiableItemStackHandler {
    public final MetaMachine machine;
    private final ItemStack[] stacks;

    public NotifiableItemStackHandler(MetaMachine machine, int slots) {
        this.machine = machine;
        this.stacks = new ItemStack[slots];
        Arrays.fill(stacks, ItemStack.EMPTY);
    }

    public int getSlots() {
        return stacks.length;
    }

    public ItemStack getStackInSlot(int slot) {
        return stacks[slot];
    }

    public void setStackInSlot(int slot, ItemStack stack) {
        stacks[slot] = stack;
        machine.markDirty();
    }

    public int getSlotLimit(int slot) {
        return 64;
    }

    /** Puts as much of {@code stack} as fits into {@code slot} and returns what is left. */
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack existing = stacks[slot];
        if (!existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, stack)) {
            return stack;
        }
        int limit = Math.min(getSlotLimit(slot), stack.getMaxStackSize());
        int moved = Math.min(stack.getCount(), limit - existing.getCount());
        if (moved <= 0) {
            return stack;
        }
        if (!simulate) {
            setStackInSlot(slot, stack.copyWithCount(existing.getCount() + moved));
        }
        return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }

    /** Saves the slots as a list of compounds, each with its "Slot" index. */
    public ListTag serializeNBT(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < stacks.length; slot++) {
            if (!stacks[slot].isEmpty()) {
                CompoundTag entry = (CompoundTag) stacks[slot].save(registries);
                entry.putInt("Slot", slot);
                list.add(entry);
            }
        }
        return list;
    }

    public void deserializeNBT(HolderLookup.Provider registries, ListTag list) {
        Arrays.fill(stacks, ItemStack.EMPTY);
        for (Tag value : list) {
            CompoundTag entry = (CompoundTag) value;
            int slot = entry.getInt("Slot");
            if (slot >= 0 && slot < stacks.length) {
                stacks[slot] = ItemStack.parseOptional(registries, entry);
            }
        }
    }
}
