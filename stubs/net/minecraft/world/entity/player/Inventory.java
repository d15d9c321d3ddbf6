// Stand-in for Minecraft's Inventory: 36 main slots (0-8 the hotbar), 4 armour slots and the offhand, only what this mod calls.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    private static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;

    public final List<ItemStack> items = emptyList(INVENTORY_SIZE);
    public final List<ItemStack> armor = emptyList(4);
    public final List<ItemStack> offhand = emptyList(1);
    private final List<List<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    /**
     * Unlike Minecraft's NonNullList, these lists accept null in set, so a null stack is stored
     * here rather than rejected.
     */
    private static List<ItemStack> emptyList(int size) {
        ItemStack[] stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.EMPTY);
        // Fixed size: slots are set, never added or removed.
        return Arrays.asList(stacks);
    }

    public static int getSelectionSize() {
        return SELECTION_SIZE;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < SELECTION_SIZE;
    }

    public ItemStack getSelected() {
        return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY;
    }

    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    public ItemStack getItem(int slot) {
        for (List<ItemStack> compartment : compartments) {
            if (slot < compartment.size()) return compartment.get(slot);
            slot -= compartment.size();
        }
        return ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        for (List<ItemStack> compartment : compartments) {
            if (slot < compartment.size()) {
                compartment.set(slot, stack);
                return;
            }
            slot -= compartment.size();
        }
    }

    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(count);
        if (stack.isEmpty()) setItem(slot, ItemStack.EMPTY);
        setChanged();
        return taken;
    }

    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    public boolean isEmpty() {
        for (List<ItemStack> compartment : compartments) {
            for (ItemStack stack : compartment) {
                if (!stack.isEmpty()) return false;
            }
        }
        return true;
    }

    public void clearContent() {
        for (List<ItemStack> compartment : compartments) {
            for (int i = 0; i < compartment.size(); i++) compartment.set(i, ItemStack.EMPTY);
        }
    }

    public boolean contains(ItemStack stack) {
        for (List<ItemStack> compartment : compartments) {
            for (ItemStack held : compartment) {
                if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)) return true;
            }
        }
        return false;
    }

    /** The first empty main slot, or -1. */
    public int getFreeSlot() {
        for (int slot = 0; slot < items.size(); slot++) {
            if (items.get(slot).isEmpty()) return slot;
        }
        return -1;
    }

    public int findSlotMatchingItem(ItemStack stack) {
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack held = items.get(slot);
            if (!held.isEmpty() && ItemStack.isSameItemSameComponents(stack, held)) return slot;
        }
        return -1;
    }

    /** A slot whose stack can take more of this item: the selected slot, then the offhand, then the main slots; -1 if none. */
    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int slot = 0; slot < items.size(); slot++) {
            if (hasRemainingSpaceForItem(items.get(slot), stack)) return slot;
        }
        return -1;
    }

    private static boolean hasRemainingSpaceForItem(ItemStack held, ItemStack stack) {
        return !held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack) && held.isStackable()
                && held.getCount() < held.getMaxStackSize();
    }

    /**
     * Moves as much of the stack as fits into the inventory, filling matching stacks before empty
     * slots; the stack shrinks by what was taken. True when anything was taken, or everything for a
     * player with infinite materials.
     */
    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.isDamaged()) {
            if (slot == -1) slot = getFreeSlot();
            if (slot >= 0) {
                items.set(slot, stack.copy());
                stack.setCount(0);
                setChanged();
                return true;
            }
            if (player.hasInfiniteMaterials()) {
                stack.setCount(0);
                return true;
            }
            return false;
        }
        // Success is measured against the count before the loop. Minecraft instead compares with
        // the count at the start of the last pass. So a stack that only partly fits gives true
        // here and keeps its rest. In Minecraft it gives false, and for a player with infinite
        // materials the rest is cleared.
        int before = stack.getCount();
        int remaining;
        do {
            remaining = stack.getCount();
            if (slot == -1) {
                stack.setCount(addResource(stack));
            } else {
                stack.setCount(addResource(slot, stack));
            }
        } while (!stack.isEmpty() && stack.getCount() < remaining);
        if (stack.getCount() == before && player.hasInfiniteMaterials()) {
            stack.setCount(0);
            return true;
        }
        return stack.getCount() < before;
    }

    private int addResource(ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        if (slot == -1) slot = getFreeSlot();
        return slot == -1 ? stack.getCount() : addResource(slot, stack);
    }

    private int addResource(int slot, ItemStack stack) {
        int count = stack.getCount();
        ItemStack held = getItem(slot);
        if (held.isEmpty()) {
            held = stack.copyWithCount(0);
            setItem(slot, held);
        }
        int room = Math.min(held.getMaxStackSize() - held.getCount(), count);
        if (room <= 0) return count;
        held.grow(room);
        setChanged();
        return count - room;
    }

    public void placeItemBackInInventory(ItemStack stack) {
        placeItemBackInInventory(stack, true);
    }

    /** Puts the stack into matching stacks and free slots; whatever does not fit is dropped at the player. */
    public void placeItemBackInInventory(ItemStack stack, boolean sendPacket) {
        while (!stack.isEmpty()) {
            int slot = getSlotWithRemainingSpace(stack);
            if (slot == -1) slot = getFreeSlot();
            if (slot == -1) {
                player.drop(stack, false);
                break;
            }
            int room = stack.getMaxStackSize() - getItem(slot).getCount();
            // No slot packet is sent here: a successful add with sendPacket only raises the change
            // counter. Minecraft instead sends the new slot contents to a server player.
            if (add(slot, stack.split(room)) && sendPacket) {
                setChanged();
            }
        }
    }

    public void setChanged() {
        timesChanged++;
    }

    public int getTimesChanged() {
        return timesChanged;
    }
}
