// Stand-in for Applied Energistics 2's NetworkStorage: the network's stored items, up to a total capacity.
package appeng.me.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

/**
 * Items live in this object under a single total capacity, unlike AE2, where network storage
 * passes inserts and extracts on to mounted storage by priority.
 */
public class NetworkStorage implements MEStorage {
    private final KeyCounter stored = new KeyCounter();
    private long capacity = Long.MAX_VALUE;
    private long total;

    /** The most items (of all kinds together) the network holds. */
    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        long inserted = Math.max(0, Math.min(amount, capacity - total));
        if (inserted > 0 && mode == Actionable.MODULATE) {
            stored.add(what, inserted);
            total += inserted;
        }
        return inserted;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        long extracted = Math.max(0, Math.min(amount, stored.get(what)));
        if (extracted > 0 && mode == Actionable.MODULATE) {
            stored.remove(what, extracted);
            total -= extracted;
        }
        return extracted;
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        out.addAll(stored);
    }
}
