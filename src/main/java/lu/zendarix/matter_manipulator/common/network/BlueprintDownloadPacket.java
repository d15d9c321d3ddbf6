/*
 * Carries one slice of a byte stream from the server to a player. send splits the stream into
 * CHUNK_BYTES-sized slices that share a transfer id, and each slice carries its index and the
 * total count so the receiver can put them back together. On arrival each slice is handed to
 * BlueprintLibrary.receive on the main thread.
 */
package lu.zendarix.matter_manipulator.common.network;

import java.util.Arrays;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.client.blueprint.BlueprintLibrary;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BlueprintDownloadPacket(int transferId, int index, int count, byte[] chunk) implements CustomPacketPayload {

    public static final Type<BlueprintDownloadPacket> TYPE = new Type<>(MatterManipulator.id("blueprint_download"));
    public static final StreamCodec<FriendlyByteBuf, BlueprintDownloadPacket> STREAM_CODEC =
            StreamCodec.ofMember(BlueprintDownloadPacket::encode, BlueprintDownloadPacket::decode);

    // Maximum payload bytes per packet; larger streams are split into several chunks.
    public static final int CHUNK_BYTES = 30000;
    /**
     * Static counter that gives each send call its own transfer id, shared across every player.
     */
    private static int nextTransfer;

    @Override
    public Type<BlueprintDownloadPacket> type() {
        return TYPE;
    }

    public static void encode(BlueprintDownloadPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.transferId);
        buf.writeVarInt(p.index);
        buf.writeVarInt(p.count);
        buf.writeByteArray(p.chunk);
    }

    public static BlueprintDownloadPacket decode(FriendlyByteBuf buf) {
        // Reads fields in the order encode writes them; the chunk read rejects arrays longer than
        // CHUNK_BYTES.
        return new BlueprintDownloadPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readByteArray(CHUNK_BYTES));
    }

    public static void handle(BlueprintDownloadPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> BlueprintLibrary.receive(packet));
    }

    public static void send(ServerPlayer player, byte[] stream) {
        int transferId = nextTransfer++;
        // Ceiling division: 65000 bytes gives (65000 + 29999) / 30000 = 3 slices of 30000, 30000
        // and 5000 bytes, while an empty stream still sends one empty slice.
        int count = Math.max(1, (stream.length + CHUNK_BYTES - 1) / CHUNK_BYTES);
        for (int i = 0; i < count; i++) {
            int from = i * CHUNK_BYTES;
            byte[] chunk = Arrays.copyOfRange(stream, from, Math.min(stream.length, from + CHUNK_BYTES));
            PacketDistributor.sendToPlayer(player, new BlueprintDownloadPacket(transferId, i, count, chunk));
        }
    }
}
