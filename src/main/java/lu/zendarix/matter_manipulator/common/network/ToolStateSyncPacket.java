package lu.zendarix.matter_manipulator.common.network;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.client.ClientToolStateSync;
import lu.zendarix.matter_manipulator.common.state.ToolState;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: install the manipulator's server-side state into that player's held copy.
 * {@code tag} is an empty compound when no tag was sent. */
public record ToolStateSyncPacket(InteractionHand hand, CompoundTag tag) implements CustomPacketPayload {

    public static final Type<ToolStateSyncPacket> TYPE = new Type<>(MatterManipulator.id("tool_state_sync"));

    public static final StreamCodec<FriendlyByteBuf, ToolStateSyncPacket> STREAM_CODEC = StreamCodec.ofMember(
            ToolStateSyncPacket::encode,
            ToolStateSyncPacket::decode
    );

    @Override
    public Type<ToolStateSyncPacket> type() {
        return TYPE;
    }

    public static void encode(ToolStateSyncPacket packet, FriendlyByteBuf buf) {
        buf.writeEnum(packet.hand);
        // The hand precedes the tag, matching the reading order in decode.
        buf.writeNbt(packet.tag);
    }

    public static ToolStateSyncPacket decode(FriendlyByteBuf buf) {
        InteractionHand hand = buf.readEnum(InteractionHand.class);
        CompoundTag tag = buf.readNbt();
        // readNbt can return null. An empty compound replaces it, so the client handler never
        // receives null.
        return new ToolStateSyncPacket(hand, tag != null ? tag : new CompoundTag());
    }

    public static void handle(ToolStateSyncPacket packet, IPayloadContext context) {
        // The work runs on the client game thread, where the held stack is updated.
        context.enqueueWork(() -> ClientToolStateSync.apply(packet.hand, packet.tag));
    }

    /** Sync whatever manipulator the player is holding, if any; for callers with no specific hand. */
    public static void syncHeld(ServerPlayer player) {
        // This does nothing when the player holds no manipulator.
        InteractionHand hand = NetworkUtil.heldManipulatorHand(player);
        if (hand != null) send(player, hand);
    }

    /** Push a copy of the manipulator's current state tag in {@code hand} to that player. */
    public static void send(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The copy detaches the payload from the live stack tag, so later server-side edits do not
        // change what the client receives.
        PacketDistributor.sendToPlayer(player, new ToolStateSyncPacket(hand, ToolState.stackTag(stack).copy()));
    }
}
