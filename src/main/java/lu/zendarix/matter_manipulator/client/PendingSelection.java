/*
 * Builds a provisional selection box while only the first corner A is set, using the preview's
 * next mark as the second corner, and draws its size on the HUD. Each frame the registered overlay
 * calls renderHud, which reads the held stack's anchors and the mark and passes them to box.
 * Nothing is cached, so the box is rebuilt from the tool state every frame.
 */
package lu.zendarix.matter_manipulator.client;

import java.util.Optional;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.client.preview.PreviewRenderer;
import lu.zendarix.matter_manipulator.common.config.MMConfig;
import lu.zendarix.matter_manipulator.common.item.ManipulatorItem;
import lu.zendarix.matter_manipulator.common.localization.MMHud;
import lu.zendarix.matter_manipulator.common.manipulator.FloatingPlacement;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorMode;
import lu.zendarix.matter_manipulator.common.manipulator.SelectionBox;
import lu.zendarix.matter_manipulator.common.state.ToolState;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The selection still being drawn: anchor A is set, B is not, and the next mark stands in as the
 * second corner. The mark comes from {@link PreviewRenderer#nextMark}.
 */
public final class PendingSelection {

    private PendingSelection() {
    }

    /**
     * The box between anchor A and the next mark while B is unset; empty in cable mode, without a
     * mark or in another dimension. Geometry mode has no volume cap.
     */
    public static Optional<SelectionBox> box(
            Minecraft minecraft,
            ItemStack stack,
            FloatingPlacement.Anchors anchors,
            Optional<BlockPos> mark
    ) {
        ToolState state = ToolState.get(stack);
        // A set B ends the pending box even when a mark exists, so this readout shows only between
        // setting A and setting B.
        if (state.mode() == ManipulatorMode.CABLE
                || anchors.a().isEmpty()
                || anchors.b().isPresent()
                || mark.isEmpty()
                || !state.isSameDimension(minecraft.level)) {
            return Optional.empty();
        }
        // The stack is cast without a type check, so callers must pass a manipulator stack; its
        // tier supplies the range passed to SelectionBox.between.
        var tier = ((ManipulatorItem) stack.getItem()).tier();
        // Long.MAX_VALUE leaves geometry boxes uncapped by volume; other modes read the configured
        // maximum on every call, so a config change applies from the next frame.
        long cap = state.mode() == ManipulatorMode.GEOMETRY
                ? Long.MAX_VALUE
                : MMConfig.MAX_REGION_VOLUME.get();
        // The player position, range and cap go into the box so that it can carry a refusal, which
        // renderHud reads to pick the colour.
        return Optional.of(SelectionBox.between(
                anchors.a().get(),
                mark.get(),
                minecraft.player.blockPosition(),
                tier.range(),
                cap
        ));
    }

    static void registerOverlay(RegisterGuiLayersEvent event) {
        event.registerAbove(
                VanillaGuiLayers.HOTBAR,
                MatterManipulator.id("pending_selection"),
                PendingSelection::renderHud
        );
    }

    /** Size readout of the pending (unset-B) selection, red when it would be refused. */
    private static void renderHud(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        InteractionHand hand = ClientEvents.manipulatorHand();
        // There is no readout while the GUI is hidden, before a level is loaded, or when there is
        // no manipulator hand.
        if (minecraft.options.hideGui || player == null || minecraft.level == null || hand == null) {
            return;
        }

        ItemStack stack = player.getItemInHand(hand);
        ToolState state = ToolState.get(stack);
        // These anchors come straight from the tool state, not from PasteFollow.anchors, so no
        // paste coordinate is substituted.
        var anchors = FloatingPlacement.anchors(player, state);
        SelectionBox box = box(minecraft, stack, anchors, PreviewRenderer.nextMark(minecraft, state))
                .orElse(null);
        if (box == null) {
            return;
        }
        // The three sizes and the volume fill the message, and the style colour on the component
        // takes precedence over the white passed to drawString.
        MutableComponent text = MMHud.SELECTION_SIZE.text(box.sizeX(), box.sizeY(), box.sizeZ(), box.volume()).withStyle(
                box.refusal().isPresent() ? ChatFormatting.RED : ChatFormatting.WHITE
        );

        // The text is centred horizontally, 86 pixels above the bottom: with a 480-wide GUI and
        // 100-wide text, x is 190.
        graphics.drawString(
                minecraft.font,
                text,
                (graphics.guiWidth() - minecraft.font.width(text)) / 2,
                graphics.guiHeight() - 86,
                0xFFFFFF
        );
    }
}
