/*
 * Carries the server's materials-panel answer back to the client. The compact constructor turns a
 * null error into an empty component and a null materials list into an empty one, copying any
 * other list, so neither is null when encoded. invalid and compiling build answers without a plan,
 * withRequestId reuses an answer under a new request id, and matches lets the client tell whether
 * an answer belongs to its current hand, request and state hash. encode and decode share one field
 * order, and handle passes the decoded packet to ClientGuiStatus.apply on the client's main
 * thread.
 */
package lu.zendarix.matter_manipulator.common.network;

import java.util.ArrayList;
import java.util.List;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.client.ClientGuiStatus;
import lu.zendarix.matter_manipulator.common.build.ItemRequirementStatus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The server's answer to {@link GuiStatusRequestPacket}: the materials panel's readout for the
 * configuration it was asked about.
 */
public record GuiStatusPacket(
        InteractionHand hand,
        int requestId,
        int stateHash,
        // Whether a plan was produced; an invalid answer carries no materials and no operation count.
        boolean valid,
        // The reason when invalid, the notice when valid. Never null.
        Component error,
        int totalOperations,
        List<ItemRequirementStatus> materials,
        // The plan is still being computed; the error above then describes the progress.
        boolean compiling
) implements CustomPacketPayload {

    /**
     * Payload id under which MMNetwork registers this client-bound packet.
     */
    public static final CustomPacketPayload.Type<GuiStatusPacket> TYPE =
            new CustomPacketPayload.Type<>(MatterManipulator.id("gui_status"));

    /**
     * Uses a RegistryFriendlyByteBuf because the ItemStack codecs in encode and decode need
     * registry access.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GuiStatusPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> encode(packet, buf),
            GuiStatusPacket::decode
    );

    public GuiStatusPacket {
        error = error == null ? Component.empty() : error;
        // List.copyOf gives an unmodifiable copy and throws if any element is null.
        materials = materials == null ? List.of() : List.copyOf(materials);
    }

    /** An answer without a plan, carrying the reason there is none. */
    public static GuiStatusPacket invalid(InteractionHand hand, int requestId, int stateHash, Component error) {
        return new GuiStatusPacket(hand, requestId, stateHash, false, error, 0, List.of(), false);
    }

    /** The answer given while the plan is still being computed, carrying its progress. */
    public static GuiStatusPacket compiling(InteractionHand hand, int requestId, int stateHash, Component progress) {
        // Reported as not valid with compiling set; the progress text travels in the error field.
        return new GuiStatusPacket(hand, requestId, stateHash, false, progress, 0, List.of(), true);
    }

    /** The notice of a valid answer; empty otherwise. */
    public Component notice() {
        // Invalid answers carry their reason in error, yet notice stays empty for them.
        return valid ? error : Component.empty();
    }

    public GuiStatusPacket withRequestId(int newRequestId) {
        return new GuiStatusPacket(hand, newRequestId, stateHash, valid, error, totalOperations, materials, compiling);
    }

    /** Whether this answers the given hand, request and state hash. */
    public boolean matches(InteractionHand expectedHand, int expectedRequestId, int expectedStateHash) {
        // All three must agree; an answer to an older request id or an older state hash does not
        // match.
        return hand == expectedHand && requestId == expectedRequestId && stateHash == expectedStateHash;
    }

    @Override
    public CustomPacketPayload.Type<GuiStatusPacket> type() {
        return TYPE;
    }

    public static void encode(GuiStatusPacket packet, RegistryFriendlyByteBuf buf) {
        buf.writeEnum(packet.hand);
        buf.writeVarInt(packet.requestId);
        // The state hash is a fixed four-byte int, while the request id is a varint; decode reads
        // each the same way.
        buf.writeInt(packet.stateHash);
        buf.writeBoolean(packet.valid);
        ComponentSerialization.STREAM_CODEC.encode(buf, packet.error);
        buf.writeVarInt(packet.totalOperations);
        // Count prefix that decode loops over; each material then takes seven fields in a fixed
        // order.
        buf.writeVarInt(packet.materials.size());
        for (ItemRequirementStatus material : packet.materials) {
            // The OPTIONAL codecs also accept empty stacks, for both the stack and its fallback.
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, material.stack());
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, material.fallback());
            buf.writeUtf(material.description());
            buf.writeLong(material.available());
            buf.writeLong(material.required());
            ItemStack.OPTIONAL_LIST_STREAM_CODEC.encode(buf, material.alternatives());
            buf.writeBoolean(material.variants());
        }
        // Written after the materials, so decode reads it last as well.
        buf.writeBoolean(packet.compiling);
    }

    public static GuiStatusPacket decode(RegistryFriendlyByteBuf buf) {
        var hand = buf.readEnum(InteractionHand.class);
        int requestId = buf.readVarInt();
        int stateHash = buf.readInt();
        boolean valid = buf.readBoolean();
        Component error = ComponentSerialization.STREAM_CODEC.decode(buf);
        int totalOperations = buf.readVarInt();
        int materialCount = buf.readVarInt();
        var materials = new ArrayList<ItemRequirementStatus>(materialCount);
        for (int i = 0; i < materialCount; i++) {
            ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
            ItemStack fallback = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
            String description = buf.readUtf();
            long available = buf.readLong();
            long required = buf.readLong();
            List<ItemStack> alternatives = ItemStack.OPTIONAL_LIST_STREAM_CODEC.decode(buf);
            boolean variants = buf.readBoolean();
            materials.add(new ItemRequirementStatus(stack, fallback, description, available, required, alternatives, variants));
        }
        boolean compiling = buf.readBoolean();
        // The decoded list passes through the compact constructor and is copied there.
        return new GuiStatusPacket(hand, requestId, stateHash, valid, error, totalOperations, materials, compiling);
    }

    public static void handle(GuiStatusPacket packet, IPayloadContext context) {
        // ClientGuiStatus.apply runs on the client's main thread rather than the network thread.
        context.enqueueWork(() -> ClientGuiStatus.apply(packet));
    }
}
