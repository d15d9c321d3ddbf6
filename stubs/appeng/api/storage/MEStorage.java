// Stand-in for Applied Energistics 2's MEStorage: only what this mod and the stand-ins call.
package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

public interface MEStorage {
    /** Returns the amount inserted. */
    long insert(AEKey what, long amount, Actionable mode, IActionSource source);

    /** Returns the amount extracted. */
    long extract(AEKey what, long amount, Actionable mode, IActionSource source);

    void getAvailableStacks(KeyCounter out);

    default KeyCounter getAvailableStacks() {
        var result = new KeyCounter();
        getAvailableStacks(result);
        return result;
    }
}
