/*
 * Turns mouse-wheel ticks into edits of the held manipulator while the nudge or resize modifier is
 * down: moving the paste anchor, moving or resizing the selection, or changing the floating
 * distance. onScroll picks the action, cancels the wheel event and parks the steps in the shared
 * PENDING accumulator. A tick for a different edit flushes the parked batch at once, and
 * onClientTick flushes whatever remains, so each batch becomes one packet to the server. A
 * distance change while the paste anchor is following stays client-side in PasteFollow.
 */
package lu.zendarix.matter_manipulator.client;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.common.item.ManipulatorItem;
import lu.zendarix.matter_manipulator.common.localization.MMHud;
import lu.zendarix.matter_manipulator.common.manipulator.FloatingPlacement;
import lu.zendarix.matter_manipulator.common.manipulator.PasteAnchor;
import lu.zendarix.matter_manipulator.common.manipulator.SelectionEdit;
import lu.zendarix.matter_manipulator.common.network.EditSelectionPacket;
import lu.zendarix.matter_manipulator.common.network.NudgeAnchorPacket;
import lu.zendarix.matter_manipulator.common.state.ToolState;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Scroll-wheel anchor, selection and floating-distance edits while a modifier key is held. */
@EventBusSubscriber(modid = "matter_manipulator", value = Dist.CLIENT)
public final class ScrollEdit {

    /** Wheel ticks coalesce client-side, flushed once per client tick. */
    private static final ScrollSteps<Edit> PENDING = new ScrollSteps<>();

    private ScrollEdit() {
    }

    /** A pending wheel edit; the direction is the side it moves along, null for distance edits. */
    private record Edit(InteractionHand hand, SelectionEdit.Scroll action, @Nullable Direction direction) {
    }

    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // Signum reduces any delta to -1, 0 or 1, so a delta of 3.0 still counts as one step, and
        // a zero vertical delta ends handling.
        int steps = (int) Math.signum(event.getScrollDeltaY());
        InteractionHand hand = ClientEvents.manipulatorHand();
        if (player == null || minecraft.level == null || steps == 0 || hand == null) {
            return;
        }

        ItemStack stack = player.getItemInHand(hand);
        ToolState state = ToolState.get(stack);
        SelectionEdit.Scroll action = heldAction(state, minecraft);
        if (action == SelectionEdit.Scroll.NONE) {
            // Nothing to edit: the wheel keeps its normal hotbar scrolling.
            return;
        }

        // Cancelling only after a real action is found keeps normal hotbar scrolling whenever no
        // edit applies.
        event.setCanceled(true);
        if (action == SelectionEdit.Scroll.FLOATING_DISTANCE) {
            // While following, the distance lives in PasteFollow's static field, so it changes
            // locally and no packet is sent.
            if (PasteAnchor.state(state, minecraft.level.dimension()) == PasteAnchor.State.FOLLOWING) {
                PasteFollow.changeFloatingDistance(minecraft, player, (ManipulatorItem) stack.getItem(), steps);
            } else {
                // With a null direction, equality rests on the hand and action alone, so all
                // distance ticks for one hand sum into one batch.
                send(PENDING.add(new Edit(hand, action, null), steps));
            }
            return;
        }

        // The direction is taken from the aim when the steps are added; a negative scroll flips the side.
        send(PENDING.add(new Edit(hand, action, PasteAnchor.nudgeDirection(player.getViewVector(1f))), steps));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // take returns null when nothing is parked and clears the park, so each tick sends at most
        // one batch.
        send(PENDING.take());
    }

    /** The scroll action selected by the held modifier, or NONE when neither is down. */
    private static SelectionEdit.Scroll heldAction(ToolState state, Minecraft minecraft) {
        // When both modifiers are down, nudge wins: the resize flag passed on is true only with
        // resize held and nudge up.
        boolean move = ClientEvents.NUDGE_MODIFIER.isDown();
        if (!move && !ClientEvents.RESIZE_MODIFIER.isDown()) {
            return SelectionEdit.Scroll.NONE;
        }
        return SelectionEdit.scrollAction(state, minecraft.level.dimension(), !move);
    }

    private static void send(@Nullable ScrollSteps.Batch<Edit> batch) {
        // Null comes from an empty park, or from add when the edit did not change.
        if (batch == null) {
            return;
        }
        Edit edit = batch.edit();
        Direction direction = edit.direction();
        switch (edit.action()) {
            // The signed step count is the steps times the axis sign, so a batch of 3 facing west
            // sends axis X with -3. The direction is non-null here because onScroll sets it for
            // every edit other than distance.
            case MOVE_ANCHOR ->
                PacketDistributor.sendToServer(new NudgeAnchorPacket(
                        edit.hand(),
                        direction.getAxis(),
                        batch.steps() * direction.getAxisDirection().getStep()
                ));
            // Selection edits carry the side and the raw step count without folding in the sign.
            case MOVE_SELECTION, RESIZE -> PacketDistributor.sendToServer(new EditSelectionPacket(
                    edit.hand(),
                    edit.action() == SelectionEdit.Scroll.MOVE_SELECTION
                            ? EditSelectionPacket.Edit.MOVE
                            : EditSelectionPacket.Edit.RESIZE,
                    direction,
                    batch.steps()
            ));
            // Distance edits always send UP as the side; only the step count varies.
            case FLOATING_DISTANCE -> PacketDistributor.sendToServer(new EditSelectionPacket(
                    edit.hand(),
                    EditSelectionPacket.Edit.FLOATING_DISTANCE,
                    Direction.UP,
                    batch.steps()
            ));
            // NONE is never parked, since onScroll returns before adding it.
            default -> {
            }
        }
    }

    static void registerOverlay(RegisterGuiLayersEvent event) {
        event.registerAbove(
                VanillaGuiLayers.HOTBAR,
                MatterManipulator.id("scroll_edit"),
                ScrollEdit::renderHud
        );
    }

    /** Names what the wheel will do, and along which side, as soon as the modifier is down. */
    private static void renderHud(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        InteractionHand hand = ClientEvents.manipulatorHand();
        if (minecraft.options.hideGui || player == null || minecraft.level == null || hand == null) {
            return;
        }

        ItemStack stack = player.getItemInHand(hand);
        ToolState state = ToolState.get(stack);
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        // The side comes from the view interpolated for this frame, while onScroll reads it at
        // partial tick 1.
        String direction = PasteAnchor.nudgeDirection(player.getViewVector(partialTick)).getName();

        Component text;
        SelectionEdit.Scroll action = heldAction(state, minecraft);
        text = switch (action) {
            case MOVE_ANCHOR -> MMHud.SCROLL_MOVE_ANCHOR.text(direction);
            case MOVE_SELECTION -> MMHud.SCROLL_MOVE_SELECTION.text(direction);
            case RESIZE -> MMHud.SCROLL_RESIZE.text(direction);
            case FLOATING_DISTANCE -> {
                boolean following = PasteAnchor.state(state, minecraft.level.dimension()) == PasteAnchor.State.FOLLOWING;
                // Zero steps makes changeFloatingDistance a read that still seeds the distance
                // from the interaction range and applies its clamp.
                int distance = following
                        ? PasteFollow.changeFloatingDistance(minecraft, player, (ManipulatorItem) stack.getItem(), 0)
                        : Mth.floor(FloatingPlacement.distance(player, state));
                yield MMHud.SCROLL_DISTANCE.text(distance);
            }
            // NONE draws nothing.
            default -> {
                yield null;
            }
        };
        if (text == null) {
            return;
        }

        // The text is drawn 98 pixels above the bottom, 12 above the line used by the anchor and
        // selection readouts.
        graphics.drawString(
                minecraft.font,
                text,
                (graphics.guiWidth() - minecraft.font.width(text)) / 2,
                graphics.guiHeight() - 98,
                0xFFFFFF
        );
    }
}
