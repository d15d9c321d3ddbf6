// Stand-in for Applied Energistics 2's ICraftingSimulationRequester: only what this mod calls.
package appeng.api.networking.crafting;

import appeng.api.networking.security.IActionSource;

import org.jetbrains.annotations.Nullable;

public interface ICraftingSimulationRequester {
    @Nullable
    IActionSource getActionSource();
}
