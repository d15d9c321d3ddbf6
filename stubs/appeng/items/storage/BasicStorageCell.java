// Stand-in for Applied Energistics 2's BasicStorageCell: filter slots, upgrades and fuzzy mode kept on the stack.
package appeng.items.storage;

import java.util.ArrayList;

import appeng.api.config.FuzzyMode;
import appeng.api.ids.AEComponents;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.storage.cells.ICellWorkbenchItem;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.util.ConfigInventory;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

public class BasicStorageCell extends Item implements ICellWorkbenchItem {
    private static final int CONFIG_SLOTS = 63;
    private static final int UPGRADE_SLOTS = 4;

    public BasicStorageCell(Item.Properties properties) {
        super(properties);
    }

    /** Item filters are stored as item templates; the amount is kept as the template's count. */
    @Override
    public ConfigInventory getConfigInventory(ItemStack stack) {
        // Unlike AE2, whose cell config only admits the cell's own key type, this inventory takes
        // any key; a non-item filter stays in memory but is saved as an empty slot.
        var inventory = new ConfigInventory(CONFIG_SLOTS, changed -> {
            var items = new ArrayList<ItemStack>();
            for (int slot = 0; slot < changed.size(); slot++) {
                var generic = changed.getStack(slot);
                items.add(generic != null && generic.what() instanceof AEItemKey key
                        ? key.toStack((int) Math.max(1, Math.min(generic.amount(), Integer.MAX_VALUE))) : ItemStack.EMPTY);
            }
            stack.set(AEComponents.CELL_CONFIG, ItemContainerContents.fromItems(items));
        });
        var contents = stack.getOrDefault(AEComponents.CELL_CONFIG, ItemContainerContents.EMPTY);
        for (int slot = 0; slot < Math.min(contents.getSlots(), CONFIG_SLOTS); slot++) {
            var item = contents.getStackInSlot(slot);
            if (!item.isEmpty()) inventory.load(slot, new GenericStack(AEItemKey.of(item), item.getCount()));
        }
        return inventory;
    }

    @Override
    public IUpgradeInventory getUpgrades(ItemStack stack) {
        return new StackUpgrades(stack);
    }

    @Override
    public FuzzyMode getFuzzyMode(ItemStack stack) {
        return stack.getOrDefault(AEComponents.FUZZY_MODE, FuzzyMode.IGNORE_ALL);
    }

    @Override
    public void setFuzzyMode(ItemStack stack, FuzzyMode mode) {
        stack.set(AEComponents.FUZZY_MODE, mode);
    }

    /** Upgrade slots read from and written straight to the stack's upgrades component. */
    private record StackUpgrades(ItemStack stack) implements IUpgradeInventory {
        @Override
        public int size() {
            return UPGRADE_SLOTS;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            var contents = stack.getOrDefault(AEComponents.UPGRADES, ItemContainerContents.EMPTY);
            return slot < contents.getSlots() ? contents.getStackInSlot(slot) : ItemStack.EMPTY;
        }

        @Override
        public void setItemDirect(int slot, ItemStack item) {
            var items = new ArrayList<ItemStack>();
            for (int i = 0; i < UPGRADE_SLOTS; i++) items.add(i == slot ? item.copy() : getStackInSlot(i));
            stack.set(AEComponents.UPGRADES, ItemContainerContents.fromItems(items));
        }
    }
}
