// Stand-in for NeoForge's ServerLifecycleHooks: the running server, set by the host as it starts and stops one.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public class ServerLifecycleHooks {
    private static @Nullable MinecraftServer currentServer;

    public static @Nullable MinecraftServer getCurrentServer() {
        return currentServer;
    }

    public static void handleServerAboutToStart(MinecraftServer server) {
        currentServer = server;
    }

    public static void handleServerStopped(MinecraftServer server) {
        if (currentServer == server) currentServer = null;
    }
}
