/*
 * Carries a hand and a blueprint name from client to server: encode writes the hand, then the
 * name, and decode reads them back in that order. handle then queues the save for the sending
 * player.
 */
package lu.zendarix.matter_manipulator.common.network;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.common.build.BuildManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: save the selection of the manipulator in {@code hand} as a blueprint named {@code name}. */
public record SaveBlueprintPacket(InteractionHand hand, String name) implements CustomPacketPayload {

    public static final Type<SaveBlueprintPacket> TYPE = new Type<>(MatterManipulator.id("save_blueprint"));

    /** The longest name, as the save prompt allows. */
    private static final int MAX_NAME = 64;

    public static final StreamCodec<FriendlyByteBuf, SaveBlueprintPacket> STREAM_CODEC = StreamCodec.ofMember(
            SaveBlueprintPacket::encode,
            SaveBlueprintPacket::decode
    );

    @Override
    public Type<SaveBlueprintPacket> type() {
        return TYPE;
    }

    public static void encode(SaveBlueprintPacket packet, FriendlyByteBuf buf) {
        buf.writeEnum(packet.hand);
        // The name is capped at MAX_NAME characters. decode applies the same cap, so a longer name
        // fails on one side or the other rather than being cut short.
        buf.writeUtf(packet.name, MAX_NAME);
    }

    /**
     * The fields are read in the order encode writes them, so a change to one method must be
     * matched in the other.
     */
    public static SaveBlueprintPacket decode(FriendlyByteBuf buf) {
        return new SaveBlueprintPacket(buf.readEnum(InteractionHand.class), buf.readUtf(MAX_NAME));
    }

    public static void handle(SaveBlueprintPacket packet, IPayloadContext context) {
        // Queued so that the save runs on the game thread rather than on the network thread.
        context.enqueueWork(() -> {
            // If the sender is not a server player, the packet is dropped.
            if (context.player() instanceof ServerPlayer player) {
                BuildManager.saveBlueprint(player, packet.hand, packet.name);
            }
        });
    }
}
