/*
 * Handles the manipulator's client input. It declares the key mappings, drains their clicks once
 * per client tick, and turns them into ConfigActionPacket or PickBlockPacket messages sent to the
 * server for whichever hand holds a manipulator. Two keys toggle PreviewRenderer options locally,
 * and a debug command opens a gallery screen outside production. manipulatorHand() is the shared
 * gate: when neither hand holds a ManipulatorItem, presses are consumed without effect.
 */
package lu.zendarix.matter_manipulator.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import lu.zendarix.matter_manipulator.client.preview.PreviewRenderer;
import lu.zendarix.matter_manipulator.common.item.ManipulatorItem;
import lu.zendarix.matter_manipulator.common.localization.MMKey;
import lu.zendarix.matter_manipulator.common.localization.MMMessage;
import lu.zendarix.matter_manipulator.common.manipulator.BlockSlot;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorMode;
import lu.zendarix.matter_manipulator.common.network.ConfigActionPacket;
import lu.zendarix.matter_manipulator.common.network.PickBlockPacket;
import lu.zendarix.matter_manipulator.common.state.ToolState;
import lu.zendarix.oreui.OreGalleryScreen;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.Commands;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "matter_manipulator", value = Dist.CLIENT)
public final class ClientEvents {
    /**
     * Default bindings use GLFW key codes; InputConstants.UNKNOWN leaves a mapping unbound until
     * the player assigns one in the controls menu.
     */
    public static final KeyMapping OPEN_MENU = key(MMKey.OPEN_MENU, GLFW.GLFW_KEY_G);
    public static final KeyMapping PICK_BLOCK = key(MMKey.PICK_BLOCK, InputConstants.UNKNOWN.getValue());
    public static final KeyMapping COPY = key(MMKey.COPY, GLFW.GLFW_KEY_C);
    public static final KeyMapping CUT = key(MMKey.CUT, GLFW.GLFW_KEY_X);
    public static final KeyMapping PASTE = key(MMKey.PASTE, GLFW.GLFW_KEY_V);
    public static final KeyMapping NUDGE_MODIFIER = key(MMKey.NUDGE_MODIFIER, GLFW.GLFW_KEY_LEFT_CONTROL);
    public static final KeyMapping RESIZE_MODIFIER = key(MMKey.RESIZE_MODIFIER, GLFW.GLFW_KEY_LEFT_ALT);

    /**
     * Unbound by default and only read by this class, to toggle PreviewRenderer options.
     */
    private static final KeyMapping TOGGLE_CABLE_SEARCH_PROGRESS =
            unboundKey(MMKey.TOGGLE_CABLE_SEARCH_PROGRESS);
    private static final KeyMapping TOGGLE_CABLE_PATH_MESSAGES =
            unboundKey(MMKey.TOGGLE_CABLE_PATH_MESSAGES);

    private record ActionKey(KeyMapping mapping, ConfigActionPacket.Action action) {}

    /**
     * Each entry pairs an unbound mapping with the action it sends. START is the one entry that
     * onClientTick routes through start() instead of sendAction().
     */
    private static final List<ActionKey> ACTION_KEYS = List.of(
            actionKey(MMKey.CYCLE_MODE, ConfigActionPacket.Action.CYCLE_MODE),
            actionKey(MMKey.MODE_GEOMETRY, ConfigActionPacket.Action.MODE_GEOMETRY),
            actionKey(MMKey.MODE_CABLE, ConfigActionPacket.Action.MODE_CABLE),
            actionKey(MMKey.MODE_EXCHANGE, ConfigActionPacket.Action.MODE_EXCHANGE),
            actionKey(MMKey.MODE_COPY, ConfigActionPacket.Action.MODE_COPY),
            actionKey(MMKey.MODE_MOVE, ConfigActionPacket.Action.MODE_MOVE),
            actionKey(MMKey.MODE_BLUEPRINT, ConfigActionPacket.Action.MODE_BLUEPRINT),
            actionKey(MMKey.CYCLE_SHAPE, ConfigActionPacket.Action.CYCLE_SHAPE),
            actionKey(MMKey.CYCLE_REMOVE, ConfigActionPacket.Action.CYCLE_REMOVE),
            actionKey(MMKey.CYCLE_CABLE_ROUTE, ConfigActionPacket.Action.CYCLE_CABLE_ROUTE),
            actionKey(MMKey.CLEAR_SELECTION, ConfigActionPacket.Action.CLEAR_COORDS),
            actionKey(MMKey.TOGGLE_FLOATING_PLACEMENT, ConfigActionPacket.Action.TOGGLE_FLOATING_PLACEMENT),
            actionKey(MMKey.TOGGLE_AUTO_CRAFT_MISSING, ConfigActionPacket.Action.TOGGLE_AUTO_CRAFT_MISSING),
            actionKey(MMKey.ROTATE_X, ConfigActionPacket.Action.ROTATE_X),
            actionKey(MMKey.ROTATE_Y, ConfigActionPacket.Action.ROTATE_Y),
            actionKey(MMKey.ROTATE_Z, ConfigActionPacket.Action.ROTATE_Z),
            actionKey(MMKey.MIRROR_X, ConfigActionPacket.Action.MIRROR_X),
            actionKey(MMKey.MIRROR_Y, ConfigActionPacket.Action.MIRROR_Y),
            actionKey(MMKey.MIRROR_Z, ConfigActionPacket.Action.MIRROR_Z),
            actionKey(MMKey.STACK_MINUS, ConfigActionPacket.Action.STACK_MINUS),
            actionKey(MMKey.STACK_AXIS, ConfigActionPacket.Action.STACK_AXIS),
            actionKey(MMKey.STACK_PLUS, ConfigActionPacket.Action.STACK_PLUS),
            actionKey(MMKey.REQUEST_MISSING, ConfigActionPacket.Action.REQUEST_MISSING),
            actionKey(MMKey.START_OPERATION, ConfigActionPacket.Action.START));

    private ClientEvents() {}

    /**
     * A mapping must be registered here to appear in the controls menu and receive clicks;
     * ACTION_KEYS are registered in list order.
     */
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_MENU);
        event.register(PICK_BLOCK);
        event.register(COPY);
        event.register(CUT);
        event.register(PASTE);
        event.register(NUDGE_MODIFIER);
        event.register(RESIZE_MODIFIER);
        ACTION_KEYS.forEach(actionKey -> event.register(actionKey.mapping()));
        event.register(TOGGLE_CABLE_SEARCH_PROGRESS);
        event.register(TOGGLE_CABLE_PATH_MESSAGES);
    }

    @SubscribeEvent
    public static void registerClientCommands(RegisterClientCommandsEvent event) {
        // In production builds the oregallery command is never registered.
        if (FMLEnvironment.production) return;
        event.getDispatcher().register(Commands.literal("oregallery").executes(context -> {
            final var minecraft = Minecraft.getInstance();
            // tell() queues the screen change as a client task instead of switching screens inside
            // the command callback.
            minecraft.tell(() -> minecraft.setScreen(new OreGalleryScreen()));
            return 1;
        }));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        final var minecraft = Minecraft.getInstance();
        // Returning early leaves these clicks unconsumed while there is no player.
        if (minecraft.player == null) return;

        // Each while loop drains every click counted since the last tick, so two presses in one
        // tick act twice. Copy, cut and paste below act only while Control is held, mapping to
        // MODE_COPY, MODE_MOVE and start(). A bare press is consumed and ignored.
        while (OPEN_MENU.consumeClick()) {
            final var hand = manipulatorHand();
            if (hand != null) ClientMatterManipulator.openScreen(hand);
        }
        while (PICK_BLOCK.consumeClick()) pickLookedBlock(false);
        while (COPY.consumeClick()) if (Screen.hasControlDown()) sendAction(ConfigActionPacket.Action.MODE_COPY);
        while (CUT.consumeClick()) if (Screen.hasControlDown()) sendAction(ConfigActionPacket.Action.MODE_MOVE);
        while (PASTE.consumeClick()) if (Screen.hasControlDown()) start();
        for (var action : ACTION_KEYS) while (action.mapping().consumeClick()) {
            // START goes through start() so PasteFollow.commit gets the first chance to handle it.
            if (action.action() == ConfigActionPacket.Action.START) start();
            else sendAction(action.action());
        }
        // These toggles change only client-side preview state and do nothing unless a manipulator
        // is held.
        while (TOGGLE_CABLE_SEARCH_PROGRESS.consumeClick()) {
            if (manipulatorHand() != null) PreviewRenderer.toggleCableSearchProgress();
        }
        while (TOGGLE_CABLE_PATH_MESSAGES.consumeClick()) {
            if (manipulatorHand() != null) PreviewRenderer.toggleCableSearchMessages();
        }
    }

    public static void pickLookedBlock(boolean forceWhitelist) {
        final var minecraft = Minecraft.getInstance();
        // Anything other than a block hit, or no hit at all, shows the missing-pick message on the
        // action bar and sends nothing.
        if (minecraft.hitResult == null || minecraft.hitResult.getType() != HitResult.Type.BLOCK) {
            if (minecraft.player != null) {
                minecraft.player.displayClientMessage(MMMessage.PICK_MISSING.text(), true);
            }
            return;
        }

        final var hand = manipulatorHand();
        // With no manipulator in either hand the pick ends here without a message.
        if (hand == null || minecraft.player == null) return;
        final var stack = minecraft.player.getItemInHand(hand);
        final var slot = pickSlot(stack);
        // Holding Shift sets the whitelist flag just as forceWhitelist does.
        final var whitelist = forceWhitelist || Screen.hasShiftDown();
        // The cast relies on the BLOCK type check above.
        PacketDistributor.sendToServer(new PickBlockPacket(
                ((BlockHitResult) minecraft.hitResult).getBlockPos(), slot, whitelist));
    }

    /**
     * Chooses which BlockSlot the picked block fills from the tool's current mode. CABLE mode
     * picks into CABLE, EXCHANGE into EXCHANGE_TARGET, and every other mode into VOLUME.
     */
    private static BlockSlot pickSlot(ItemStack stack) {
        var mode = ToolState.get(stack).mode();
        if (mode == ManipulatorMode.CABLE) return BlockSlot.CABLE;
        if (mode == ManipulatorMode.EXCHANGE) return BlockSlot.EXCHANGE_TARGET;
        return BlockSlot.VOLUME;
    }

    /**
     * The main hand wins when both hands hold a manipulator; null means neither does or there is
     * no player.
     */
    public static InteractionHand manipulatorHand() {
        final var player = Minecraft.getInstance().player;
        if (player == null) return null;
        if (player.getMainHandItem().getItem() instanceof ManipulatorItem) return InteractionHand.MAIN_HAND;
        if (player.getOffhandItem().getItem() instanceof ManipulatorItem) return InteractionHand.OFF_HAND;
        return null;
    }

    private static void start() {
        final var hand = manipulatorHand();
        // When PasteFollow.commit(hand) reports true the START packet is skipped; otherwise the
        // server gets START for that hand.
        if (hand != null && !PasteFollow.commit(hand)) {
            PacketDistributor.sendToServer(new ConfigActionPacket(ConfigActionPacket.Action.START, hand));
        }
    }

    private static void sendAction(ConfigActionPacket.Action action) {
        final var hand = manipulatorHand();
        // Without a manipulator in hand the action is dropped, not sent.
        if (hand != null) PacketDistributor.sendToServer(new ConfigActionPacket(action, hand));
    }

    private static ActionKey actionKey(MMKey id, ConfigActionPacket.Action action) {
        return new ActionKey(unboundKey(id), action);
    }

    private static KeyMapping unboundKey(MMKey id) {
        return key(id, InputConstants.UNKNOWN.getValue());
    }

    private static KeyMapping key(MMKey id, int defaultKey) {
        // Every mapping is a keyboard keysym in the mod's own category, named by the MMKey
        // translation key.
        return new KeyMapping(id.getTranslationKey(), InputConstants.Type.KEYSYM,
                defaultKey, MMKey.CATEGORY.getTranslationKey());
    }
}
