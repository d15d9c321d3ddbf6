/*
 * Sends one manipulator control action, with an optional hand and an integer selection, to be
 * handled for a server player. handle finds the manipulator stack and routes START and
 * REQUEST_MISSING to BuildManager. For every other action it edits the stack's ToolState through
 * applyStateAction and then resyncs the tool state to the player. applySelection and select turn a
 * SET_SHAPE or SET_REMOVE index into the matching constant.
 */
package lu.zendarix.matter_manipulator.common.network;

import java.util.function.Consumer;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.common.build.BuildManager;
import lu.zendarix.matter_manipulator.common.item.ManipulatorItem;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorMode;
import lu.zendarix.matter_manipulator.common.manipulator.RemoveMode;
import lu.zendarix.matter_manipulator.common.manipulator.ShapeType;
import lu.zendarix.matter_manipulator.common.state.ToolState;

import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

public record ConfigActionPacket(Action action, @Nullable InteractionHand hand, int selection) implements CustomPacketPayload {

    /** Sentinel for actions that don't carry a selection. */
    public static final int NO_SELECTION = -1;

    /**
     * Encoded by ordinal through writeEnum, so reordering or inserting constants changes what an
     * already-encoded number means; both ends must share this order.
     */
    public enum Action {
        CYCLE_MODE, CYCLE_SHAPE, CYCLE_REMOVE, CYCLE_CABLE_ROUTE,
        SET_SHAPE, SET_REMOVE, TOGGLE_FLOATING_PLACEMENT, TOGGLE_AUTO_CRAFT_MISSING, CLEAR_COORDS, CLEAR_BLUEPRINT,
        MODE_GEOMETRY, MODE_CABLE, MODE_EXCHANGE, MODE_COPY, MODE_MOVE, MODE_BLUEPRINT,
        ROTATE_X, ROTATE_Y, ROTATE_Z,
        MIRROR_X, MIRROR_Y, MIRROR_Z,
        STACK_PLUS, STACK_MINUS, STACK_AXIS,
        /** {@code selection} carries the chosen blocks-per-second rate, clamped to the item's tier. */
        SET_PLACEMENT_SPEED,
        REQUEST_MISSING,
        START;
    }

    public static final Type<ConfigActionPacket> TYPE = new Type<>(MatterManipulator.id("config_action"));
    public static final StreamCodec<FriendlyByteBuf, ConfigActionPacket> STREAM_CODEC =
            StreamCodec.ofMember(ConfigActionPacket::encode, ConfigActionPacket::decode);

    /**
     * For actions without a target hand or selection; if NO_SELECTION ever reaches a SET action,
     * select rejects it.
     */
    public ConfigActionPacket(Action action) {
        this(action, null, NO_SELECTION);
    }

    public ConfigActionPacket(Action action, @Nullable InteractionHand hand) {
        this(action, hand, NO_SELECTION);
    }

    @Override
    public Type<ConfigActionPacket> type() {
        return TYPE;
    }

    public static void encode(ConfigActionPacket packet, FriendlyByteBuf buf) {
        // The field order here is the wire format that decode reads back: action, hand flag,
        // optional hand, selection.
        buf.writeEnum(packet.action);
        buf.writeBoolean(packet.hand != null);
        if (packet.hand != null) buf.writeEnum(packet.hand);
        buf.writeVarInt(packet.selection);
    }

    public static ConfigActionPacket decode(FriendlyByteBuf buf) {
        Action action = buf.readEnum(Action.class);
        InteractionHand hand = buf.readBoolean() ? buf.readEnum(InteractionHand.class) : null;
        int selection = buf.readVarInt();
        return new ConfigActionPacket(action, hand, selection);
    }

    public static void handle(ConfigActionPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // With no hand given, the held manipulator is looked up through NetworkUtil; any
                // stack that isn't a ManipulatorItem ends handling without effect.
                ItemStack stack = packet.hand != null ? player.getItemInHand(packet.hand) : NetworkUtil.heldManipulator(player);
                if (!(stack.getItem() instanceof ManipulatorItem)) return;
                // Build controls go to the build manager; everything else edits the tool state and resyncs it.
                switch (packet.action) {
                    // These two act on the build rather than on the stored settings, so they skip
                    // the resync below.
                    case START              -> BuildManager.start(player, packet.hand);
                    case REQUEST_MISSING    -> BuildManager.requestMissing(player, packet.hand);
                    default -> {
                        applyStateAction(stack, packet.action, packet.selection);
                        // The resync runs even when applyStateAction returns false, and it follows
                        // the hand choice: syncHeld when no hand was given, send with the explicit
                        // hand otherwise.
                        if (packet.hand == null) ToolStateSyncPacket.syncHeld(player);
                        else ToolStateSyncPacket.send(player, packet.hand);
                    }
                }
            }
        });
    }

    public static boolean applyStateAction(ItemStack stack, Action action, int selection) {
        // Returns false without touching state when the stack isn't a manipulator, for the two
        // build actions, and for a non-positive placement speed. Every other action returns true,
        // including a SET_SHAPE or SET_REMOVE whose index select ignored.
        if (!(stack.getItem() instanceof ManipulatorItem item)) return false;
        // Build controls are handled in handle(), never against the ToolState.
        if (action == Action.START || action == Action.REQUEST_MISSING) return false;

        ToolState state = ToolState.get(stack);
        switch (action) {
            case CYCLE_MODE -> state.setMode(state.mode().next());
            case CYCLE_SHAPE -> state.setShape(state.shape().next());
            case CYCLE_REMOVE -> state.setRemoveMode(state.removeMode().next());
            case CYCLE_CABLE_ROUTE -> state.cycleCableRouteMode();
            case SET_SHAPE, SET_REMOVE -> applySelection(state, action, selection);
            case TOGGLE_FLOATING_PLACEMENT -> state.toggleFloatingPlacement();
            case TOGGLE_AUTO_CRAFT_MISSING -> state.toggleAutoCraftMissing();
            case CLEAR_COORDS -> state.clearSelection();
            case CLEAR_BLUEPRINT -> {
                state.clearBlueprintRef();
                // Clearing the blueprint also clears the "C" coordinate in the same step.
                state.clearCoord("C");
            }
            case MODE_GEOMETRY -> state.setMode(ManipulatorMode.GEOMETRY);
            case MODE_CABLE -> state.setMode(ManipulatorMode.CABLE);
            case MODE_EXCHANGE -> state.setMode(ManipulatorMode.EXCHANGE);
            case MODE_COPY -> state.setMode(ManipulatorMode.COPY);
            case MODE_MOVE -> state.setMode(ManipulatorMode.MOVE);
            case MODE_BLUEPRINT -> state.setMode(ManipulatorMode.BLUEPRINT);
            case ROTATE_X -> state.rotateTransform(Direction.Axis.X);
            case ROTATE_Y -> state.rotateTransform(Direction.Axis.Y);
            case ROTATE_Z -> state.rotateTransform(Direction.Axis.Z);
            case MIRROR_X -> state.toggleMirrorX();
            case MIRROR_Y -> state.toggleMirrorY();
            case MIRROR_Z -> state.toggleMirrorZ();
            case STACK_PLUS -> state.changeStackCount(1);
            case STACK_MINUS -> state.changeStackCount(-1);
            case STACK_AXIS -> state.cycleStackAxis();
            case SET_PLACEMENT_SPEED -> {
                // Zero or negative rates, including NO_SELECTION, are rejected, and larger ones
                // are capped at the tier rate: 50 with a tier of 20 blocks per second stores 20.
                if (selection <= 0) return false;
                ToolState.setPlacementSpeed(stack, Math.min(selection, item.tier().blocksPerSecond()));
            }
            default -> { return false; }
        }
        return true;
    }

    public static boolean applySelection(ToolState state, Action action, int selection) {
        // Only SET_SHAPE and SET_REMOVE carry an index; any other action returns false.
        return switch (action) {
            // The index is the constant's ordinal: for ShapeType, 2 selects ELLIPSOID, while 4 is
            // out of range and is ignored.
            case SET_SHAPE -> select(ShapeType.values(), selection, state::setShape);
            case SET_REMOVE -> select(RemoveMode.values(), selection, state::setRemoveMode);
            default -> false;
        };
    }

    /** Applies {@code selection} when it indexes an existing constant; ignores it otherwise. */
    private static <T> boolean select(T[] values, int selection, Consumer<T> setter) {
        // Negative indices such as NO_SELECTION fail the first check.
        if (selection < 0 || selection >= values.length) return false;
        setter.accept(values[selection]);
        return true;
    }
}
