// Stand-in for Applied Energistics 2's InternalInventory: only what this mod and the stand-ins call.
package appeng.api.inventories;

import net.minecraft.world.item.ItemStack;

public interface InternalInventory {
    int size();

    ItemStack getStackInSlot(int slot);

    /** Puts the stack into the slot as is, replacing what was there. */
    void setItemDirect(int slot, ItemStack stack);

    default boolean isEmpty() {
        for (int slot = 0; slot < size(); slot++) {
            if (!getStackInSlot(slot).isEmpty()) return false;
        }
        return true;
    }

    default void clear() {
        for (int slot = 0; slot < size(); slot++) setItemDirect(slot, ItemStack.EMPTY);
    }
}
