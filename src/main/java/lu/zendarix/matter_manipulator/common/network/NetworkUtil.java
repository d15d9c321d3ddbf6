package lu.zendarix.matter_manipulator.common.network;

import lu.zendarix.matter_manipulator.common.item.ManipulatorItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** Packet-handler helpers. */
public final class NetworkUtil {

    /**
     * Static helpers only; never instantiated.
     */
    private NetworkUtil() {}

    /** The manipulator the player is currently holding, or {@link ItemStack#EMPTY} if none.
     * Prefers the main hand, then the off-hand. */
    public static ItemStack heldManipulator(ServerPlayer player) {
        InteractionHand hand = heldManipulatorHand(player);
        return hand == null ? ItemStack.EMPTY : player.getItemInHand(hand);
    }

    /**
     * Returns the hand holding a manipulator, checking the main hand first. Returns null when
     * neither hand does, so callers must check for null.
     */
    public static InteractionHand heldManipulatorHand(ServerPlayer player) {
        if (player.getMainHandItem().getItem() instanceof ManipulatorItem) return InteractionHand.MAIN_HAND;
        if (player.getOffhandItem().getItem() instanceof ManipulatorItem) return InteractionHand.OFF_HAND;
        return null;
    }
}
