// Stand-in for NeoForge's PacketDistributor: sends payloads over the host's one connection.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToServer(payload);
        for (CustomPacketPayload other : payloads) NetworkRegistry.sendToServer(other);
    }

    /**
     * Payloads to any player other than the one joined by NetworkRegistry.connect are dropped,
     * whereas NeoForge sends to that player's own connection.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToPlayer(player, payload);
        for (CustomPacketPayload other : payloads) NetworkRegistry.sendToPlayer(player, other);
    }
}
