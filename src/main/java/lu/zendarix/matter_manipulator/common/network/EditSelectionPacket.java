/*
 * Carries a client's request to move the selection, resize its A/B region or change the
 * free-floating build distance, sent as the hand, the kind of edit, a direction and a signed step
 * count. handle queues the work on the server's main thread and passes only server players on to
 * apply. apply reads the tool state from the stack in that hand and drops the edit unless the
 * tool's current scroll action equals the edit's own. It then clamps the step count and dispatches
 * to move, resize or changeFloatingDistance. Each of these validates before it changes the state
 * and reports in chat; any change is then synced back to the client for that hand.
 */
package lu.zendarix.matter_manipulator.common.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.common.build.BuildPlanner;
import lu.zendarix.matter_manipulator.common.item.ManipulatorItem;
import lu.zendarix.matter_manipulator.common.localization.MMMessage;
import lu.zendarix.matter_manipulator.common.manipulator.FloatingPlacement;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorMode;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorTier;
import lu.zendarix.matter_manipulator.common.manipulator.SelectionEdit;
import lu.zendarix.matter_manipulator.common.state.ToolState;
import lu.zendarix.matter_manipulator.common.util.ChatUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client request to edit the current selection: move it, resize it, or change the distance of the
 * free-floating build. The edit is applied on the server against the tool state actually in hand.
 */
public record EditSelectionPacket(InteractionHand hand, Edit edit, Direction direction, int amount)
        implements CustomPacketPayload {

    /**
     * Sent by ordinal through writeEnum and readEnum, so the order of these constants is part of
     * the wire format.
     */
    public enum Edit {
        /** The whole selection: all three corners, and a cable run's waypoints. */
        MOVE(SelectionEdit.Scroll.MOVE_SELECTION),
        /** Grow or shrink the A/B region on one face. */
        RESIZE(SelectionEdit.Scroll.RESIZE),
        /** Distance of the free-floating build. */
        FLOATING_DISTANCE(SelectionEdit.Scroll.FLOATING_DISTANCE);

        // Scroll action that must be active for this edit to apply.
        private final SelectionEdit.Scroll scroll;

        Edit(SelectionEdit.Scroll scroll) {
            this.scroll = scroll;
        }
    }

    /**
     * Payload id under which MMNetwork registers this packet's codec and handler.
     */
    public static final CustomPacketPayload.Type<EditSelectionPacket> TYPE =
            new CustomPacketPayload.Type<>(MatterManipulator.id("edit_selection"));

    /**
     * Adapts encode's (packet, buf) parameter order to the (buf, packet) order that StreamCodec.of
     * expects.
     */
    public static final StreamCodec<FriendlyByteBuf, EditSelectionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> encode(packet, buf),
            EditSelectionPacket::decode
    );

    /** Largest number of steps applied per packet, in either direction. */
    private static final int MAX_STEPS = 64;

    @Override
    public CustomPacketPayload.Type<EditSelectionPacket> type() {
        return TYPE;
    }

    /**
     * Writes the fields in the order decode reads them: hand, edit, direction, amount. The varint
     * amount may be negative, which costs five bytes on the wire.
     */
    public static void encode(EditSelectionPacket packet, FriendlyByteBuf buf) {
        buf.writeEnum(packet.hand);
        buf.writeEnum(packet.edit);
        buf.writeEnum(packet.direction);
        buf.writeVarInt(packet.amount);
    }

    /**
     * Must read the fields in exactly the order encode writes them.
     */
    public static EditSelectionPacket decode(FriendlyByteBuf buf) {
        return new EditSelectionPacket(buf.readEnum(InteractionHand.class), buf.readEnum(Edit.class),
                buf.readEnum(Direction.class), buf.readVarInt());
    }

    public static void handle(EditSelectionPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Also binds the server player; for any other player the packet is ignored.
            if (!(context.player() instanceof ServerPlayer player)) return;
            apply(player, packet.hand, packet.edit, packet.direction, packet.amount);
        });
    }

    /** Returns whether the tool state changed. Refusals from range or size checks are reported in chat. */
    public static boolean apply(ServerPlayer player, InteractionHand hand, Edit edit, Direction direction,
                                int amount) {
        ItemStack stack = player.getItemInHand(hand);
        // A non-manipulator item or a zero amount returns false without sending any chat message.
        if (!(stack.getItem() instanceof ManipulatorItem manipulator) || amount == 0) return false;

        ToolState state = ToolState.get(stack);
        // Only applies while the tool's current scroll action matches this edit.
        if (SelectionEdit.scrollAction(state, player.level().dimension(), edit == Edit.RESIZE)
                != edit.scroll) {
            return false;
        }

        ManipulatorTier tier = manipulator.tier();
        // Bounds the client's count, for example 200 becomes 64 and -1000 becomes -64, before it
        // is used as a block offset.
        amount = Mth.clamp(amount, -MAX_STEPS, MAX_STEPS);
        // Exhaustive switch over Edit, so a new constant needs its own case here.
        boolean changed = switch (edit) {
            case MOVE -> move(player, tier, state, direction, amount);
            case RESIZE -> resize(player, tier, state, direction, amount);
            case FLOATING_DISTANCE -> changeFloatingDistance(player, tier, state, amount);
        };
        if (changed) {
            // Syncs only on success; refused edits already reported their reason in chat and send
            // no state.
            ToolStateSyncPacket.send(player, hand);
        }
        return changed;
    }

    private static boolean move(ServerPlayer player, ManipulatorTier tier, ToolState state,
                                Direction direction, int steps) {
        boolean cable = state.mode() == ManipulatorMode.CABLE;
        // Gathers every corner that is present, plus the cable waypoints in cable mode, at their
        // shifted positions so they can be validated before anything changes.
        var moved = new ArrayList<BlockPos>();
        for (String key : List.of("A", "B", "C")) {
            state.coord(key).ifPresent(position -> moved.add(position.relative(direction, steps)));
        }
        if (cable) {
            for (BlockPos waypoint : state.cableWaypoints()) {
                moved.add(waypoint.relative(direction, steps));
            }
        }

        // Corners read before the move; checkSelection receives these unmoved corners along with
        // the moved positions.
        Optional<BlockPos> a = state.coordA();
        Optional<BlockPos> b = state.coordB();
        // Cables, and selections without both corners, are only range-checked from the player's position.
        Optional<Component> error = !cable && !a.isEmpty() && !b.isEmpty()
                ? BuildPlanner.checkSelection(player, tier, a.get(), b.get(), moved)
                : BuildPlanner.checkRange(player.blockPosition(), tier.range(), moved);
        // A refusal returns before any corner or waypoint changes, so a move either applies whole
        // or not at all.
        if (error.isPresent()) {
            ChatUtil.error(player, error.get());
            return false;
        }

        // Applies the same offset to each stored corner; corners that were absent stay absent.
        for (String key : List.of("A", "B", "C")) {
            state.coord(key)
                    .ifPresent(position -> state.setCoord(key, position.relative(direction, steps)));
        }
        // Cable waypoints move along with the corners.
        if (cable) state.moveCableWaypoints(direction, steps);

        // Reports the step count as positive and flips the direction for negative steps, so -3
        // toward up reads as 3 toward down.
        ChatUtil.status(player, MMMessage.SELECTION_MOVED.text(Math.abs(steps),
                (steps > 0 ? direction : direction.getOpposite()).getName()));
        return true;
    }

    private static boolean resize(ServerPlayer player, ManipulatorTier tier, ToolState state,
                                  Direction face, int delta) {
        // Needs both A and B; orElseThrow throws if either is missing. An empty result from
        // SelectionEdit.resize is reported as the minimum-size error.
        var resized = SelectionEdit.resize(
                state.coordA().orElseThrow(), state.coordB().orElseThrow(), face, delta).orElse(null);
        if (resized == null) {
            ChatUtil.error(player, MMMessage.SELECTION_MIN_SIZE.text());
            return false;
        }
        // Checks the new region and both of its new corners against this tier.
        Optional<Component> error = BuildPlanner.checkSelection(
                player, tier, resized.a(), resized.b(), List.of(resized.a(), resized.b()));
        if (error.isPresent()) {
            ChatUtil.error(player, error.get());
            return false;
        }

        // Corners are overwritten only after both checks pass.
        state.setCoord("A", resized.a());
        state.setCoord("B", resized.b());
        // Sizes are inclusive per axis: corners at x 2 and x 5 give a width of 4.
        ChatUtil.status(player, MMMessage.SELECTION_RESIZED.text(
                Math.abs(resized.a().getX() - resized.b().getX()) + 1,
                Math.abs(resized.a().getY() - resized.b().getY()) + 1,
                Math.abs(resized.a().getZ() - resized.b().getZ()) + 1));
        return true;
    }

    private static boolean changeFloatingDistance(ServerPlayer player, ManipulatorTier tier, ToolState state,
                                                  int delta) {
        // A negative tier range makes FloatingPlacement.MAX_DISTANCE the cap instead.
        int max = tier.range() < 0 ? FloatingPlacement.MAX_DISTANCE : tier.range();
        // Starts from the current effective distance rather than the stored one.
        int current = (int) Math.floor(FloatingPlacement.distance(player, state));
        // An effective distance of 5.7 floors to 5; a delta of -10 gives -5, which clamps to 1.
        // With a range of 32, 5 + 40 = 45 clamps to 32.
        int distance = Mth.clamp(current + delta, 1, max);
        // Compares with the stored distance rather than the effective one it started from, so a
        // clamped result equal to the stored value counts as no change.
        if (distance == state.floatingDistance()) return false;

        state.setFloatingDistance(distance);
        ChatUtil.status(player, MMMessage.FLOATING_DISTANCE.text(distance));
        return true;
    }
}
