/*
 * Carries one slice of a byte stream from a player to the server. Like the download packet, each
 * slice has a transfer id, a slice index and the total count, and this packet adds an optional
 * hand. On arrival the slice is passed to BlueprintServerCache.receive on the main thread, but
 * only when the sender is a server player.
 */
package lu.zendarix.matter_manipulator.common.network;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.common.blueprint.BlueprintServerCache;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

public record BlueprintUploadPacket(int transferId, int index, int count, @Nullable InteractionHand hand, byte[] chunk)
        implements CustomPacketPayload {

    public static final Type<BlueprintUploadPacket> TYPE = new Type<>(MatterManipulator.id("blueprint_upload"));
    public static final StreamCodec<FriendlyByteBuf, BlueprintUploadPacket> STREAM_CODEC =
            StreamCodec.ofMember(BlueprintUploadPacket::encode, BlueprintUploadPacket::decode);

    // Maximum payload bytes per packet; larger streams are split into several chunks.
    public static final int CHUNK_BYTES = 30000;

    @Override
    public Type<BlueprintUploadPacket> type() {
        return TYPE;
    }

    public static void encode(BlueprintUploadPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.transferId);
        buf.writeVarInt(p.index);
        buf.writeVarInt(p.count);
        // A presence flag comes before the hand because the hand may be null; decode reads the
        // same flag to decide whether an enum follows, so the field order here and in decode must
        // stay identical.
        buf.writeBoolean(p.hand != null);
        if (p.hand != null) buf.writeEnum(p.hand);
        buf.writeByteArray(p.chunk);
    }

    public static BlueprintUploadPacket decode(FriendlyByteBuf buf) {
        int transferId = buf.readVarInt();
        int index = buf.readVarInt();
        int count = buf.readVarInt();
        InteractionHand hand = buf.readBoolean() ? buf.readEnum(InteractionHand.class) : null;
        // The chunk is read last and limited to CHUNK_BYTES, so a sender must split larger streams
        // itself.
        return new BlueprintUploadPacket(transferId, index, count, hand, buf.readByteArray(CHUNK_BYTES));
    }

    public static void handle(BlueprintUploadPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only server players feed the server-side blueprint cache.
            if (context.player() instanceof ServerPlayer player) {
                BlueprintServerCache.receive(player, packet);
            }
        });
    }

}
