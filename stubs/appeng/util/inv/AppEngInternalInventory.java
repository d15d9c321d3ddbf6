// Stand-in for Applied Energistics 2's AppEngInternalInventory: fixed slots held in memory, saved to NBT.
package appeng.util.inv;

import java.util.Arrays;
import java.util.List;

import appeng.api.upgrades.IUpgradeInventory;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public class AppEngInternalInventory implements IUpgradeInventory {
    private final ItemStack[] stacks;

    public AppEngInternalInventory(int size) {
        stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.EMPTY);
    }

    @Override
    public int size() {
        return stacks.length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks[slot];
    }

    @Override
    public void setItemDirect(int slot, ItemStack stack) {
        stacks[slot] = stack;
    }

    /** Adds every non-empty stack to the list. */
    public void addDrops(List<ItemStack> drops) {
        for (var stack : stacks) {
            if (!stack.isEmpty()) drops.add(stack.copy());
        }
    }

    /** Writes the non-empty slots as a list of stacks carrying their Slot index. */
    public void writeToNBT(CompoundTag data, String name, HolderLookup.Provider registries) {
        var items = new ListTag();
        for (int slot = 0; slot < stacks.length; slot++) {
            if (stacks[slot].isEmpty()) continue;
            var item = (CompoundTag) stacks[slot].save(registries);
            item.putInt("Slot", slot);
            items.add(item);
        }
        if (!items.isEmpty()) data.put(name, items);
    }

    /** Replaces the contents with the list under name; slots absent from it end up empty. */
    public void readFromNBT(CompoundTag data, String name, HolderLookup.Provider registries) {
        clear();
        for (var raw : data.getList(name, Tag.TAG_COMPOUND)) {
            var item = (CompoundTag) raw;
            int slot = item.getInt("Slot");
            if (slot >= 0 && slot < stacks.length) stacks[slot] = ItemStack.parseOptional(registries, item);
        }
    }
}
