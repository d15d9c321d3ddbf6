// Stand-in for Applied Energistics 2's Grid: an ME network with its item storage and crafting service.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.storage.IStorageService;
import appeng.api.storage.MEStorage;
import appeng.me.service.CraftingService;
import appeng.me.storage.NetworkStorage;

public class Grid implements IGrid, IStorageService {
    private final NetworkStorage storage = new NetworkStorage();
    private final CraftingService crafting = new CraftingService(storage);

    /** Finished crafting jobs deliver their items before the storage is read. */
    @Override
    public IStorageService getStorageService() {
        crafting.update();
        return this;
    }

    @Override
    public MEStorage getInventory() {
        crafting.update();
        return storage;
    }

    @Override
    public CraftingService getCraftingService() {
        crafting.update();
        return crafting;
    }
}
