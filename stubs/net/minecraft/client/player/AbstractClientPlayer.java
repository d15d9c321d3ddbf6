// Stand-in for Minecraft's AbstractClientPlayer: a player living in a client level.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    /** A player at the level's origin; the host places it with moveTo. */
    public AbstractClientPlayer(ClientLevel level, GameProfile gameProfile) {
        super(level, BlockPos.ZERO, 0.0F, gameProfile);
    }
}
