package lu.zendarix.matter_manipulator.common.network;

import java.util.Optional;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.common.build.BuildManager;
import lu.zendarix.matter_manipulator.common.build.BuildPlanner;
import lu.zendarix.matter_manipulator.common.build.BuildRequirements;
import lu.zendarix.matter_manipulator.common.item.ManipulatorItem;
import lu.zendarix.matter_manipulator.common.localization.MMMessage;
import lu.zendarix.matter_manipulator.common.localization.MMScreen;
import lu.zendarix.matter_manipulator.common.manipulator.FloatingPlacement;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorMode;
import lu.zendarix.matter_manipulator.common.manipulator.PasteAnchor;
import lu.zendarix.matter_manipulator.common.manipulator.RemoveMode;
import lu.zendarix.matter_manipulator.common.state.ToolState;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * Client asks the server to plan the build and report the materials panel
 * for the outline it is currently showing.
 *
 * <p>{@code stateHash} is compared against the server's own hash of the tool state; a mismatch is
 * answered with the server's hash instead of a plan. {@code followAnchor} is only used while the
 * paste anchor is in the following state.
 */
public record GuiStatusRequestPacket(
        InteractionHand hand,
        int requestId,
        int stateHash,
        @Nullable BlockPos followAnchor
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<GuiStatusRequestPacket> TYPE =
            new CustomPacketPayload.Type<>(MatterManipulator.id("gui_status_request"));

    public static final StreamCodec<FriendlyByteBuf, GuiStatusRequestPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> encode(packet, buf),
            GuiStatusRequestPacket::decode
    );

    @Override
    public CustomPacketPayload.Type<GuiStatusRequestPacket> type() {
        return TYPE;
    }

    public static void encode(GuiStatusRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeEnum(packet.hand);
        buf.writeVarInt(packet.requestId);
        buf.writeInt(packet.stateHash);
        // A presence flag comes first, so a null anchor round-trips as null.
        buf.writeNullable(packet.followAnchor, BlockPos.STREAM_CODEC);
    }

    public static GuiStatusRequestPacket decode(FriendlyByteBuf buf) {
        return new GuiStatusRequestPacket(
                buf.readEnum(InteractionHand.class),
                buf.readVarInt(),
                buf.readInt(),
                buf.readNullable(BlockPos.STREAM_CODEC)
        );
    }

    public static void handle(GuiStatusRequestPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            respond(player, packet);
        });
    }

    /**
     * Answers one request from the server's own copy of the tool state
     * rather than trusting the client's.
     */
    private static void respond(ServerPlayer player, GuiStatusRequestPacket packet) {
        ItemStack tool = player.getItemInHand(packet.hand);
        if (!(tool.getItem() instanceof ManipulatorItem manipulator)) {
            send(player, GuiStatusPacket.invalid(packet.hand, packet.requestId, packet.stateHash,
                    MMScreen.STATUS_TOOL_MISSING.text()));
            return;
        }

        var state = ToolState.get(tool);
        // Hashed from the server's copy of the state in the current hand.
        int actualStateHash = state.previewHash();
        if (actualStateHash != packet.stateHash) {
            // The tool state changed since the request was sent: answer with the current hash
            // instead of planning for a selection the client isn't showing.
            send(player, GuiStatusPacket.invalid(packet.hand, packet.requestId, actualStateHash,
                    MMScreen.STATUS_REFRESHING.text()));
            return;
        }

        // Re-checked here because the client decides whether to ask.
        if (!manipulator.tier().canUse(state.mode())) {
            send(player, GuiStatusPacket.invalid(packet.hand, packet.requestId, actualStateHash,
                    MMMessage.UNSUPPORTED_TIER.text(state.mode().displayName())));
            return;
        }
        // A tier that can't remove refuses any remove mode. The message names the geometry mode.
        if (state.removeMode() != RemoveMode.NONE && !manipulator.tier().canRemove()) {
            send(player, GuiStatusPacket.invalid(packet.hand, packet.requestId, actualStateHash,
                    MMMessage.UNSUPPORTED_TIER.text(ManipulatorMode.GEOMETRY.displayName())));
            return;
        }

        var anchors = FloatingPlacement.anchors(player, state);
        // The client's anchor is used only while the paste anchor is following. It replaces only
        // the third anchor, and only when one was sent.
        if (packet.followAnchor != null
                && PasteAnchor.state(state, player.level().dimension()) == PasteAnchor.State.FOLLOWING) {
            anchors = new FloatingPlacement.Anchors(anchors.a(), anchors.b(), Optional.of(packet.followAnchor));
        }

        // Identical requests are answered from the planning cache instead of being re-planned.
        var key = new StatusKey(packet.hand, actualStateHash, player.level().dimension(),
                player.blockPosition(), anchors);
        // Server tick count, passed so the planning cache can judge how old an entry is.
        int now = player.server.getTickCount();
        GuiStatusPacket recalled = BuildManager.PLANNING.recall(player.getUUID(), key, now);
        if (recalled != null) {
            // Sent under this request's id so that matches() accepts it on the client.
            send(player, recalled.withRequestId(packet.requestId));
            return;
        }

        // A request the build manager doesn't admit now is retried by it later, or dropped.
        boolean admitted = BuildManager.admitStatus(player, delayed -> respond(delayed, packet));
        if (!admitted) {
            return;
        }

        var status = status(player, tool, anchors, packet.hand, packet.requestId);
        // Progress answers aren't cached, so a later identical request plans again and can get the
        // finished result.
        if (!status.compiling()) {
            BuildManager.PLANNING.remember(player.getUUID(), now, key, status);
        }
        send(player, status);
    }

    /**
     * The panel for these anchors, from this tool. {@code anchors} is the caller's to
     * choose, so it should match what the outline is showing.
     */
    public static GuiStatusPacket status(
            ServerPlayer player,
            ItemStack tool,
            FloatingPlacement.Anchors anchors,
            InteractionHand hand,
            int requestId
    ) {
        // Throws ClassCastException unless the caller has checked that the tool is a
        // ManipulatorItem.
        var manipulator = (ManipulatorItem) tool.getItem();
        var state = ToolState.get(tool);
        // The hash comes from the tool passed in, not from any request.
        int stateHash = state.previewHash();
        var result = BuildPlanner.plan(player, tool, anchors, BuildPlanner.Use.STATUS);
        if (result.compiling()) {
            return GuiStatusPacket.compiling(hand, requestId, stateHash, result.error());
        }
        if (result.plan().isEmpty()) {
            return GuiStatusPacket.invalid(hand, requestId, stateHash, result.error());
        }
        var plan = result.plan().get();

        var applicable = BuildRequirements.collectApplicable(
                player, manipulator.tier(), state.removeMode(), plan);
        var requirements = applicable.requirements();
        // Creative ignores the inventory when building, so a panel that still reported
        // shortfalls would claim the creative player "needed" materials he never had to have.
        var materials = player.getAbilities().instabuild
                ? BuildRequirements.creativeStatuses(requirements)
                : BuildRequirements.statuses(player, tool, requirements);

        // Copied so appending doesn't change the planner's own notice.
        MutableComponent error = result.notice().copy();
        Component skipped = applicable.notice();
        // The skipped-entries notice is added only when it has parts. The space is added only when
        // there is a notice before it.
        if (!skipped.getSiblings().isEmpty()) {
            if (result.hasNotice()) error.append(" ");
            error.append(skipped);
        }

        return new GuiStatusPacket(hand, requestId, stateHash, /*valid*/ true, error, plan.totalOperations(), materials, false);
    }

    private static void send(ServerPlayer player, GuiStatusPacket packet) {
        PacketDistributor.sendToPlayer(player, packet);
    }

    /**
     * Everything that decides what a status is answering: the state hash alone doesn't include
     * the dimension, the player's position or the anchors.
     */
    private record StatusKey(
            InteractionHand hand,
            int stateHash,
            ResourceKey<Level> dimension,
            BlockPos origin,
            FloatingPlacement.Anchors anchors
    ) {}
}
