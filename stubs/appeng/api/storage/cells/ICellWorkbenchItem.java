// Stand-in for Applied Energistics 2's ICellWorkbenchItem: only what this mod calls.
package appeng.api.storage.cells;

import appeng.api.config.FuzzyMode;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.util.ConfigInventory;

import net.minecraft.world.item.ItemStack;

public interface ICellWorkbenchItem {
    /** The cell's filter slots; changes are written back to the stack. */
    ConfigInventory getConfigInventory(ItemStack stack);

    /** The cell's upgrade slots; changes are written back to the stack. */
    IUpgradeInventory getUpgrades(ItemStack stack);

    FuzzyMode getFuzzyMode(ItemStack stack);

    void setFuzzyMode(ItemStack stack, FuzzyMode mode);
}
