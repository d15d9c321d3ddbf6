// Stand-in for Applied Energistics 2's PatternContainer: only what this mod calls.
package appeng.helpers.patternprovider;

import appeng.api.inventories.InternalInventory;

public interface PatternContainer {
    InternalInventory getTerminalPatternInventory();
}
