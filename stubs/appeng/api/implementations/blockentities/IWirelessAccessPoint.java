// Stand-in for Applied Energistics 2's IWirelessAccessPoint: only what this mod calls.
package appeng.api.implementations.blockentities;

import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionHost;

import org.jetbrains.annotations.Nullable;

public interface IWirelessAccessPoint extends IActionHost {
    /** Reach in blocks. */
    double getRange();

    boolean isActive();

    @Nullable
    IGrid getGrid();
}
