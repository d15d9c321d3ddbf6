/*
 * Handles the client's middle-click pick on the server. It copies the block at a position either
 * into a template slot or into the replace whitelist. handle finds the held manipulator, main hand
 * first, and requires a server level. It then rejects positions the player may not touch or cannot
 * reach. pickError rejects air and any block BlockPolicy will not manipulate. After a block
 * passes, the tool state is updated, a chat status is sent, and syncHeld pushes the changed state
 * back to that player's client.
 */
package lu.zendarix.matter_manipulator.common.network;

import java.util.Optional;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.common.build.BlockCapture;
import lu.zendarix.matter_manipulator.common.build.BlockPolicy;
import lu.zendarix.matter_manipulator.common.build.CapturePurpose;
import lu.zendarix.matter_manipulator.common.build.WorldOperations;
import lu.zendarix.matter_manipulator.common.localization.MMMessage;
import lu.zendarix.matter_manipulator.common.manipulator.BlockSlot;
import lu.zendarix.matter_manipulator.common.state.BlockStateSpec;
import lu.zendarix.matter_manipulator.common.state.ToolState;
import lu.zendarix.matter_manipulator.common.util.ChatUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server middle-click pick: capture the block at {@code pos} into a slot, or into the
 * replace whitelist when {@code replaceWhitelist} is set. The server checks access, reach and the
 * pick rules before capturing. */
public record PickBlockPacket(BlockPos pos, BlockSlot slot, boolean replaceWhitelist) implements CustomPacketPayload {

    public static final Type<PickBlockPacket> TYPE = new Type<>(MatterManipulator.id("pick_block"));

    /**
     * Fields are written and read in the same order: position, slot, whitelist flag.
     */
    public static final StreamCodec<FriendlyByteBuf, PickBlockPacket> STREAM_CODEC = StreamCodec.ofMember(
            PickBlockPacket::encode,
            PickBlockPacket::decode
    );

    @Override
    public Type<PickBlockPacket> type() {
        return TYPE;
    }

    public static void encode(PickBlockPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.pos);
        buf.writeEnum(packet.slot);
        buf.writeBoolean(packet.replaceWhitelist);
    }

    public static PickBlockPacket decode(FriendlyByteBuf buf) {
        return new PickBlockPacket(buf.readBlockPos(), buf.readEnum(BlockSlot.class), buf.readBoolean());
    }

    public static void handle(PickBlockPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Every failed precondition returns silently, with no message to the player.
            if (!(context.player() instanceof ServerPlayer player)) return;

            ItemStack stack = NetworkUtil.heldManipulator(player);
            // heldManipulator returns an empty stack when neither hand holds a manipulator.
            if (stack.isEmpty()) return;

            Level level = player.level();
            if (!(level instanceof ServerLevel serverLevel)) return;

            // The limit is the player's interaction range plus one block, compared squared to
            // avoid a square root. Example: range 4.5 gives reach 5.5 and a limit of 30.25.
            double reach = player.blockInteractionRange() + 1.0;
            if (!WorldOperations.canTouch(player, serverLevel, packet.pos)) return;
            // Distance runs from the eye to the block's center, not to its nearest face.
            if (player.getEyePosition().distanceToSqr(Vec3.atCenterOf(packet.pos)) > reach * reach) return;

            Optional<Component> problem = pickError(serverLevel, packet.pos);
            if (problem.isPresent()) {
                ChatUtil.error(player, problem.get());
                return;
            }

            // The spec comes from the block state the server reads now, not from anything the
            // client sent.
            BlockStateSpec spec = BlockStateSpec.fromState(serverLevel.getBlockState(packet.pos));
            ToolState state = ToolState.get(stack);
            // In whitelist mode the decoded slot is not used.
            if (packet.replaceWhitelist) {
                state.setReplaceWhitelist(spec);
                ChatUtil.status(player, MMMessage.SLOT.text("Replace", spec.displayName()));
            } else {
                // The slot receives a full BlockCapture made for COPY_TEMPLATE, while the
                // whitelist only gets the block state spec.
                state.setCapturedSlot(packet.slot, BlockCapture.capture(serverLevel, packet.pos, CapturePurpose.COPY_TEMPLATE));
                ChatUtil.status(player, MMMessage.SLOT.text(packet.slot.displayName(), spec.displayName()));
            }
            // syncHeld picks the hand with the same main-then-off-hand order as heldManipulator,
            // so it syncs the stack that was just changed.
            ToolStateSyncPacket.syncHeld(player);
        });
    }

    /**
     * Takes a BlockGetter, so it needs only block reads. Air is checked first, so air never
     * reaches BlockPolicy.canManipulate.
     */
    static Optional<Component> pickError(BlockGetter level, BlockPos pos) {
        BlockState picked = level.getBlockState(pos);
        if (picked.isAir()) {
            return Optional.of(MMMessage.PICK_AIR.text());
        }
        if (!BlockPolicy.canManipulate(level, pos, picked)) {
            return Optional.of(MMMessage.IMMOVABLE_BLOCK.text(BlockStateSpec.fromState(picked).displayName()));
        }
        return Optional.empty();
    }
}
