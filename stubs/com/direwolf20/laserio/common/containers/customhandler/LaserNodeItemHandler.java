// Stand-in for LaserIO's LaserNodeItemHandler: only what this mod calls.
package com.direwolf20.laserio.common.containers.customhandler;

import java.util.Arrays;

import com.direwolf20.laserio.common.items.cards.BaseCard;
import com.direwolf20.laserio.common.items.upgrades.OverclockerNode;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/** One side of a laser node: card slots 0 to 8 and the node overclocker slot 9. */
public class LaserNodeItemHandler {
    public static final int SLOTS = 10;
    public static final int OVERCLOCKER_SLOT = 9;
    public static final int MAX_OVERCLOCKERS = 4;

    private final ItemStack[] stacks = new ItemStack[SLOTS];
    private final Runnable onChanged;

    public LaserNodeItemHandler(Runnable onChanged) {
        this.onChanged = onChanged;
        Arrays.fill(stacks, ItemStack.EMPTY);
    }

    public int getSlots() {
        return SLOTS;
    }

    public ItemStack getStackInSlot(int slot) {
        return stacks[slot];
    }

    public void setStackInSlot(int slot, ItemStack stack) {
        stacks[slot] = stack;
        onChanged.run();
    }

    public boolean isItemValid(int slot, ItemStack stack) {
        return slot == OVERCLOCKER_SLOT ? stack.getItem() instanceof OverclockerNode : stack.getItem() instanceof BaseCard;
    }

    public int getSlotLimit(int slot) {
        return slot == OVERCLOCKER_SLOT ? MAX_OVERCLOCKERS : 1;
    }

    /** Returns what did not fit; with {@code simulate} nothing changes. */
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        if (!isItemValid(slot, stack)) return stack;
        var existing = stacks[slot];
        int room = Math.min(getSlotLimit(slot), stack.getMaxStackSize());
        if (!existing.isEmpty()) {
            if (!ItemStack.isSameItemSameComponents(stack, existing)) return stack;
            room -= existing.getCount();
        }
        if (room <= 0) return stack;
        int moved = Math.min(room, stack.getCount());
        if (!simulate) {
            stacks[slot] = existing.isEmpty() ? stack.copyWithCount(moved) : existing.copyWithCount(existing.getCount() + moved);
            onChanged.run();
        }
        return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }

    public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        var items = new ListTag();
        for (int slot = 0; slot < SLOTS; slot++) {
            if (stacks[slot].isEmpty()) continue;
            var entry = new CompoundTag();
            entry.putInt("Slot", slot);
            items.add(stacks[slot].save(registries, entry));
        }
        var tag = new CompoundTag();
        tag.put("Items", items);
        tag.putInt("Size", SLOTS);
        return tag;
    }

    /**
     * The saved "Size" is ignored, so there are always 10 slots and entries outside slots 0 to 9
     * are dropped, whereas NeoForge's ItemStackHandler, which LaserIO's handler extends, resizes
     * itself to "Size" when loading.
     */
    public void deserializeNBT(HolderLookup.Provider registries, CompoundTag tag) {
        Arrays.fill(stacks, ItemStack.EMPTY);
        var items = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) {
            var entry = items.getCompound(i);
            int slot = entry.getInt("Slot");
            if (slot >= 0 && slot < SLOTS) stacks[slot] = ItemStack.parseOptional(registries, entry);
        }
    }
}
