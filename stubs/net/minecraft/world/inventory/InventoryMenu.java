// Stand-in for Minecraft's InventoryMenu: the player's own menu, open when no other is, only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(0);
        this.owner = owner;
    }

    public Player getOwner() {
        return owner;
    }
}
