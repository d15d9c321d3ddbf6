// Stand-in for Applied Energistics 2's IGrid: only what this mod calls.
package appeng.api.networking;

import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.storage.IStorageService;

public interface IGrid {
    IStorageService getStorageService();

    ICraftingService getCraftingService();
}
