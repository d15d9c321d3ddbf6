package lu.zendarix.matter_manipulator.common.network;

import java.util.Optional;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.common.build.BuildManager;
import lu.zendarix.matter_manipulator.common.build.BuildPlanner;
import lu.zendarix.matter_manipulator.common.item.ManipulatorItem;
import lu.zendarix.matter_manipulator.common.localization.MMMessage;
import lu.zendarix.matter_manipulator.common.manipulator.PasteAnchor;
import lu.zendarix.matter_manipulator.common.state.ToolState;
import lu.zendarix.matter_manipulator.common.util.ChatUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server anchor update. {@link Action#PIN} pins the paste anchor at {@code anchor}
 * (server revalidates {@link BuildPlanner#checkPasteAnchor}); {@link Action#UNPIN} returns it to
 * follow-mode. Syncs the tool state back to the player on success. */
public record PasteAnchorPacket(InteractionHand hand, Action action, BlockPos anchor) implements CustomPacketPayload {

    /** {@code PIN} pins without building; {@code UNPIN} returns to follow-mode; {@code START} pins AND
     * begins building in one step. */
    public enum Action { PIN, UNPIN, START }

    public static final Type<PasteAnchorPacket> TYPE = new Type<>(MatterManipulator.id("paste_anchor"));

    /**
     * Encode and decode must keep the same field order: hand, action, BlockPos. The anchor is
     * written and read for every action, UNPIN included.
     */
    public static final StreamCodec<FriendlyByteBuf, PasteAnchorPacket> STREAM_CODEC = StreamCodec.ofMember(
            PasteAnchorPacket::encode,
            PasteAnchorPacket::decode
    );

    @Override
    public Type<PasteAnchorPacket> type() {
        return TYPE;
    }

    public static void encode(PasteAnchorPacket packet, FriendlyByteBuf buf) {
        buf.writeEnum(packet.hand);
        buf.writeEnum(packet.action);
        buf.writeBlockPos(packet.anchor);
    }

    public static PasteAnchorPacket decode(FriendlyByteBuf buf) {
        return new PasteAnchorPacket(buf.readEnum(InteractionHand.class), buf.readEnum(Action.class), buf.readBlockPos());
    }

    public static void handle(PasteAnchorPacket packet, IPayloadContext context) {
        // The work runs on the game thread, not the network thread. Payloads without a server
        // player are ignored.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                apply(player, packet.hand, packet.action, packet.anchor);
            }
        });
    }

    /** Validate + apply an anchor action, then sync the tool state to the player; returns whether it
     * applied. The server re-validates {@code anchor} here rather than trusting it. On
     * {@link Action#START} it also kicks {@link BuildManager#start}. */
    public static boolean apply(ServerPlayer player, InteractionHand hand, Action action, BlockPos anchor) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(stack.getItem() instanceof ManipulatorItem item)) return false;

        ToolState state = ToolState.get(stack);
        // Anchor state is looked up per dimension. Every call below uses the player's current
        // dimension.
        ResourceKey<Level> dimension = player.level().dimension();

        // UNPIN is handled first and ignores the sent anchor entirely. It returns false, with no
        // message or sync, when unpin reports no change.
        if (action == Action.UNPIN) {
            if (!PasteAnchor.unpin(state, dimension)) return false;
            ChatUtil.status(player, MMMessage.ANCHOR_FOLLOWING.text());
            ToolStateSyncPacket.send(player, hand);
            return true;
        }

        // PIN / START only make sense from follow-mode.
        if (PasteAnchor.state(state, dimension) != PasteAnchor.State.FOLLOWING) return false;

        // The anchor comes from the client, so it is checked here whatever the client already
        // checked. A refused anchor leaves the state untouched and sends only a chat error.
        java.util.Optional<Component> problem = BuildPlanner.checkPasteAnchor(player, item.tier(), state, anchor);
        if (problem.isPresent()) {
            ChatUtil.error(player, problem.get());
            return false;
        }

        // Pinning and syncing happen before BuildManager.start for both PIN and START. START shows
        // no pinned message because the build takes its place.
        PasteAnchor.pin(state, dimension, anchor);
        ToolStateSyncPacket.send(player, hand);
        if (action == Action.START) {
            BuildManager.start(player, hand); // begins the build; no separate pinned message
        } else {
            ChatUtil.status(player, MMMessage.ANCHOR_PINNED.text(anchor.toShortString()));
        }
        return true;
    }
}
