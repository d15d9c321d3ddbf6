/*
 * Moves an already pinned paste anchor by a signed number of blocks along one axis, on request
 * from the client. The payload carries the hand, the axis and the amount. Handling is deferred to
 * the server's game thread, where apply checks the held item, the amount and the anchor state for
 * the player's current dimension. It then tests the shifted position with the same BuildPlanner
 * check used for pinning, stores it, reports it in chat and sends the updated tool state back with
 * ToolStateSyncPacket.
 */
package lu.zendarix.matter_manipulator.common.network;

import java.util.Optional;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.common.build.BuildPlanner;
import lu.zendarix.matter_manipulator.common.item.ManipulatorItem;
import lu.zendarix.matter_manipulator.common.localization.MMMessage;
import lu.zendarix.matter_manipulator.common.manipulator.PasteAnchor;
import lu.zendarix.matter_manipulator.common.state.ToolState;
import lu.zendarix.matter_manipulator.common.util.ChatUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: move the pinned paste anchor by {@code amount} blocks along an axis. */
public record NudgeAnchorPacket(InteractionHand hand, Direction.Axis axis, int amount) implements CustomPacketPayload {

    public static final Type<NudgeAnchorPacket> TYPE = new Type<>(MatterManipulator.id("nudge_anchor"));

    /**
     * Encode and decode must keep the same field order (hand, axis, amount), or the server reads
     * mismatched values.
     */
    public static final StreamCodec<FriendlyByteBuf, NudgeAnchorPacket> STREAM_CODEC = StreamCodec.ofMember(
            NudgeAnchorPacket::encode,
            NudgeAnchorPacket::decode
    );

    @Override
    public Type<NudgeAnchorPacket> type() {
        return TYPE;
    }

    public static void encode(NudgeAnchorPacket packet, FriendlyByteBuf buf) {
        buf.writeEnum(packet.hand);
        buf.writeEnum(packet.axis);
        // A VarInt keeps the sign, so negative amounts move the anchor the other way; a negative
        // VarInt takes five bytes.
        buf.writeVarInt(packet.amount);
    }

    public static NudgeAnchorPacket decode(FriendlyByteBuf buf) {
        return new NudgeAnchorPacket(buf.readEnum(InteractionHand.class), buf.readEnum(Direction.Axis.class), buf.readVarInt());
    }

    public static void handle(NudgeAnchorPacket packet, IPayloadContext context) {
        // The lambda runs later on the game thread, because the player's items and tool state must
        // not be changed from the network thread.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                apply(player, packet.hand, packet.axis, packet.amount);
            }
        });
    }

    /** Moves the player's pinned anchor by {@code amount} along {@code axis}, checking it like a normal
     * pin; on success syncs the tool state back to the player. Returns whether the move applied: false
     * when the hand holds no manipulator, {@code amount} is zero, or the anchor is not pinned. */
    public static boolean apply(ServerPlayer player, InteractionHand hand, Direction.Axis axis, int amount) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(stack.getItem() instanceof ManipulatorItem item)) return false;
        // A zero move returns before any chat message or sync is sent.
        if (amount == 0) return false;

        ToolState state = ToolState.get(stack);
        if (PasteAnchor.state(state, player.level().dimension()) != PasteAnchor.State.PINNED) return false;

        // orElseThrow throws on an empty coordC, so this relies on the PINNED check above.
        // Example: anchor (10, 64, -3), axis X, amount -2 gives (8, 64, -3).
        BlockPos moved = state.coordC().orElseThrow().relative(axis, amount);
        java.util.Optional<net.minecraft.network.chat.Component> problem =
                BuildPlanner.checkPasteAnchor(player, item.tier(), state, moved);
        // A rejected move leaves the stored anchor unchanged and sends no sync.
        if (problem.isPresent()) {
            ChatUtil.error(player, problem.get());
            return false;
        }

        // The state is written only after the check passes; the sync that follows carries the new
        // anchor to the client.
        PasteAnchor.setAnchor(state, player.level().dimension(), moved);
        ChatUtil.status(player, MMMessage.ANCHOR_PINNED.text(moved.toShortString()));
        ToolStateSyncPacket.send(player, hand);
        return true;
    }
}
