// Stand-in for Applied Energistics 2's IActionSource: only what this mod calls.
package appeng.api.networking.security;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public interface IActionSource {
    static IActionSource ofPlayer(Player player) {
        return new Source(player, null);
    }

    static IActionSource ofPlayer(Player player, IActionHost host) {
        return new Source(player, host);
    }

    static IActionSource ofMachine(IActionHost host) {
        return new Source(null, host);
    }

    /** Who acts: a player, a machine, or a player through a machine. */
    record Source(@Nullable Player player, @Nullable IActionHost machine) implements IActionSource {
    }
}
