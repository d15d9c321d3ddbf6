/*
 * Asks the receiving side to upload the blueprint identified by a hash together with its block
 * dimensions; the handler passes both to BlueprintLibrary.uploadRequested.
 */
package lu.zendarix.matter_manipulator.common.network;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.client.blueprint.BlueprintLibrary;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BlueprintRequestPacket(String hash, BlockPos size) implements CustomPacketPayload {

    public static final Type<BlueprintRequestPacket> TYPE = new Type<>(MatterManipulator.id("blueprint_request"));
    public static final StreamCodec<FriendlyByteBuf, BlueprintRequestPacket> STREAM_CODEC =
            StreamCodec.ofMember(BlueprintRequestPacket::encode, BlueprintRequestPacket::decode);

    @Override
    public Type<BlueprintRequestPacket> type() {
        return TYPE;
    }

    public static void encode(BlueprintRequestPacket packet, FriendlyByteBuf buf) {
        // The hash is capped at 64 characters on both sides, so encode and decode must keep the
        // same limit; the size follows as three varints in X, Y, Z order.
        buf.writeUtf(packet.hash, 64);
        buf.writeVarInt(packet.size.getX());
        buf.writeVarInt(packet.size.getY());
        buf.writeVarInt(packet.size.getZ());
    }

    public static BlueprintRequestPacket decode(FriendlyByteBuf buf) {
        return new BlueprintRequestPacket(buf.readUtf(64), new BlockPos(buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
    }

    public static void handle(BlueprintRequestPacket packet, IPayloadContext ctx) {
        // Work is queued so that it runs on the main game thread rather than on the network thread
        // that delivered the payload.
        ctx.enqueueWork(() -> BlueprintLibrary.uploadRequested(packet.hash, packet.size));
    }
}
