// Stand-in for Minecraft's ServerPlayer: the server's player; messages sent to it are kept, only what this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;

    /** A player standing at the level's origin, looking south; the host places it with moveTo. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, net.minecraft.core.BlockPos.ZERO, 0.0F, gameProfile);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public void setServerLevel(ServerLevel level) {
        setLevel(level);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        if (overlay) {
            displayClientMessage(message, true);
        } else {
            sendSystemMessage(message);
        }
    }

    @Override
    public boolean isSpectator() {
        return false;
    }
}
