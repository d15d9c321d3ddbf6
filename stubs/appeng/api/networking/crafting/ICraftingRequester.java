// Stand-in for Applied Energistics 2's ICraftingRequester: a machine waiting for crafted items.
package appeng.api.networking.crafting;

import appeng.api.networking.security.IActionHost;

public interface ICraftingRequester extends IActionHost {
}
