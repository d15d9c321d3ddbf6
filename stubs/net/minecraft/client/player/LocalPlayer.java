// Stand-in for Minecraft's LocalPlayer: the client's own player, a separate entity holding its own copies of the stacks.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
        this.minecraft = minecraft;
    }
}
