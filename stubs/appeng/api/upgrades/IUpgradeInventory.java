// Stand-in for Applied Energistics 2's IUpgradeInventory: the upgrade slots of a machine or item.
package appeng.api.upgrades;

import appeng.api.inventories.InternalInventory;

public interface IUpgradeInventory extends InternalInventory {
}
