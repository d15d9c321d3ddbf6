package lu.zendarix.matter_manipulator.client;

import java.util.List;
import java.util.Optional;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.common.build.BuildPlanner;
import lu.zendarix.matter_manipulator.common.item.ManipulatorItem;
import lu.zendarix.matter_manipulator.common.localization.MMHud;
import lu.zendarix.matter_manipulator.common.localization.MMMessage;
import lu.zendarix.matter_manipulator.common.manipulator.FloatingPlacement;
import lu.zendarix.matter_manipulator.common.manipulator.PasteAnchor;
import lu.zendarix.matter_manipulator.common.network.PasteAnchorPacket;
import lu.zendarix.matter_manipulator.common.state.ToolState;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Paste-follow preview: while the paste anchor is following, the paste coordinate C tracks the aim,
 * either at the aimed block's face or, with floating placement, at a fixed distance along the view.
 *
 * @see PasteAnchor#place
 */
@EventBusSubscriber(modid = "matter_manipulator", value = Dist.CLIENT)
public final class PasteFollow {

    /** Aim distance override, adjusted with the wheel. */
    private static double floatingDistance;

    /** One paste per use gesture: the client tick clears it once the use key comes up. */
    private static boolean useLatched;

    private PasteFollow() {
    }

    /**
     * The aimed paste coordinate C and whether it is within range. Entry `hit` says the aim is on a
     * face rather than the floating fallback.
     */
    public record Target(BlockPos c, boolean hit, boolean inRange) {
    }

    /** Anchors for previewing {@code stack}; no follow preview off the {@code FOLLOWING} state. */
    public static FloatingPlacement.Anchors anchors(Minecraft minecraft, ItemStack stack, float partialTick) {
        // Off FOLLOWING, the stored anchors pass through unchanged. While following, A and B are
        // kept and the third entry is replaced by the aimed C.
        var anchors = FloatingPlacement.anchors(minecraft.player, ToolState.get(stack));
        Target target = target(minecraft, stack, partialTick);
        return target == null
                ? anchors
                : new FloatingPlacement.Anchors(anchors.a(), anchors.b(), Optional.of(target.c()));
    }

    /** The aimed paste target, or {@code null} off the {@link PasteAnchor.State#FOLLOWING} state. */
    public static @Nullable Target target(Minecraft minecraft, ItemStack stack, float partialTick) {
        // Non-manipulator stacks, and a missing player or level, give no target.
        if (minecraft.player == null || minecraft.level == null || !(stack.getItem() instanceof ManipulatorItem item)) {
            return null;
        }
        ToolState state = ToolState.get(stack);
        if (PasteAnchor.state(state, minecraft.level.dimension()) != PasteAnchor.State.FOLLOWING) {
            return null;
        }
        return aim(minecraft, minecraft.player, state, item, partialTick);
    }

    /**
     * Sends START for the aimed coordinate C while following, so the paste lands where the preview
     * shows it. Returns whether a target existed to commit.
     */
    public static boolean commit(InteractionHand hand) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return false;
        }
        ItemStack stack = minecraft.player.getItemInHand(hand);
        // A partial tick of 1 aims from the end-of-tick view, the same aim onInteraction uses, so
        // commit and pin agree.
        Target target = target(minecraft, stack, 1f);
        if (target == null) {
            return false;
        }
        send(minecraft.player, hand, PasteAnchorPacket.Action.START, target);
        return true;
    }

    /** C from the aim: floating distance, the hit face ({@code PasteAnchor.place}), or the ray's end. */
    private static Target aim(
            Minecraft minecraft,
            Player player,
            ToolState state,
            ManipulatorItem item,
            float partialTick
    ) {
        BlockPos size = PasteAnchor.transformedSize(state);
        double range = rayRange(minecraft, item);
        Vec3 eye = player.getEyePosition(partialTick);
        Vec3 look = player.getViewVector(partialTick);

        if (state.floatingPlacement()) {
            // The floating point is the eye plus the clamped distance along the view. It counts as
            // no hit, because nothing was struck.
            BlockPos point = BlockPos.containing(eye.add(look.scale(floatingDistance(player, range))));
            return target(player, item, PasteAnchor.coordC(point, size), false);
        }

        Vec3 end = eye.add(look.scale(range));
        BlockHitResult hit = minecraft.level.clip(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK) {
            // A miss still yields a target at the ray's end, flagged as no hit, so callers can
            // decide whether to act on it.
            return target(player, item, PasteAnchor.coordC(BlockPos.containing(end), size), false);
        }
        // The face hit is turned into the paste's bottom centre, then converted to C using the
        // transformed size.
        BlockPos bottomCentre = PasteAnchor.place(hit.getBlockPos(), hit.getDirection(), size);
        return target(player, item, PasteAnchor.coordC(bottomCentre, size), true);
    }

    private static Target target(Player player, ManipulatorItem item, BlockPos c, boolean hit) {
        return new Target(c, hit, inRange(player, item, c));
    }

    private static boolean inRange(Player player, ManipulatorItem item, BlockPos c) {
        // C is in range when checkRange reports nothing for it, measured from the player's block
        // position and the tier range.
        return BuildPlanner.checkRange(player.blockPosition(), item.tier().range(), List.of(c)).isEmpty();
    }

    /** Finite tiers cast to their range; unlimited ones (negative range) to the render distance. */
    private static double rayRange(Minecraft minecraft, ManipulatorItem item) {
        int range = item.tier().range();
        // Render distance is in chunks of 16 blocks, so 12 chunks cast 192 blocks.
        return range < 0 ? (double) (minecraft.options.getEffectiveRenderDistance() * 16) : range;
    }

    private static double floatingDistance(Player player, double range) {
        // Zero means unset. The first use seeds the distance from the player's block-interaction
        // reach.
        if (floatingDistance <= 0) {
            floatingDistance = player.blockInteractionRange();
        }
        // Only the returned value is clamped: with a reach of 4.5 and a range of 3, this returns 3
        // while the field keeps 4.5.
        return Mth.clamp(floatingDistance, 1, range);
    }

    private static void send(Player player, InteractionHand hand, PasteAnchorPacket.Action action, Target target) {
        // An out-of-range target is refused locally with a red chat message, and no packet is
        // sent.
        if (!target.inRange()) {
            int range = ((ManipulatorItem) player.getItemInHand(hand).getItem()).tier().range();
            player.displayClientMessage(MMMessage.OUT_OF_RANGE.text(range).withStyle(ChatFormatting.RED), false);
            return;
        }
        PacketDistributor.sendToServer(new PasteAnchorPacket(hand, action, target.c()));
    }

    /**
     * Use un-pins from {@code PINNED}; from {@code FOLLOWING} it pins at C, or with sneaking places
     * the paste at C. Out-of-range targets are refused in {@link #send}. Handled uses are cancelled.
     */
    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (!event.isUseItem() || player == null || minecraft.level == null) {
            return;
        }
        InteractionHand hand = event.getHand();
        ItemStack stack = player.getItemInHand(hand);
        if (!(stack.getItem() instanceof ManipulatorItem item)) {
            return;
        }

        ToolState state = ToolState.get(stack);
        PasteAnchor.State anchor = PasteAnchor.state(state, minecraft.level.dimension());
        // && binds tighter than ||: NONE is always ignored, and PINNED is ignored only while
        // sneaking.
        if (anchor == PasteAnchor.State.NONE || anchor == PasteAnchor.State.PINNED && player.isCrouching()) {
            return;
        }

        Target target = aim(minecraft, player, state, item, 1f);
        // Without sneaking, a miss outside floating placement falls through to normal use.
        if (!player.isCrouching() && !useLatched && !target.hit() && !state.floatingPlacement()) {
            return;
        }

        // This is cancelled even while latched, so holding use after a paste never falls through
        // to normal item use.
        event.setCanceled(true);
        event.setSwingHand(false);
        // The latch allows one packet per press; repeat triggers while the key is held send
        // nothing.
        if (useLatched) {
            return;
        }
        useLatched = true;

        if (anchor == PasteAnchor.State.PINNED) {
            // UNPIN needs no coordinate; BlockPos.ZERO only fills the field.
            PacketDistributor.sendToServer(new PasteAnchorPacket(hand, PasteAnchorPacket.Action.UNPIN, BlockPos.ZERO));
        } else {
            send(
                    player,
                    hand,
                    player.isCrouching() ? PasteAnchorPacket.Action.START : PasteAnchorPacket.Action.PIN,
                    target
            );
        }
    }

    /** Releases the use latch once the use key is up. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The latch is released only after a tick in which the use key is up.
        if (!Minecraft.getInstance().options.keyUse.isDown()) {
            useLatched = false;
        }
    }

    /** Adjusts the held distance, clamped to the range cap; returns the live distance. */
    static int changeFloatingDistance(Minecraft minecraft, Player player, ManipulatorItem item, int steps) {
        double range = rayRange(minecraft, item);
        // With a distance of 5, +1 step and a range of 64, the distance becomes 6. Zero steps just
        // reads the value, but it also stores the seeded and clamped distance.
        floatingDistance = Mth.clamp(floatingDistance(player, range) + steps, 1, range);
        return Mth.floor(floatingDistance);
    }

    static void registerOverlay(RegisterGuiLayersEvent event) {
        event.registerAbove(
                VanillaGuiLayers.HOTBAR,
                MatterManipulator.id("paste_anchor"),
                PasteFollow::renderHud
        );
    }

    /** Shows the anchor state with its paste coordinate, red when out of range. */
    private static void renderHud(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        InteractionHand hand = ClientEvents.manipulatorHand();
        if (minecraft.options.hideGui || player == null || minecraft.level == null || hand == null) {
            return;
        }

        ItemStack stack = player.getItemInHand(hand);
        ToolState state = ToolState.get(stack);
        PasteAnchor.State anchor = PasteAnchor.state(state, minecraft.level.dimension());
        if (anchor == PasteAnchor.State.NONE) {
            return;
        }
        ManipulatorItem item = (ManipulatorItem) stack.getItem();

        BlockPos c = anchor == PasteAnchor.State.PINNED
                ? state.coordC().orElseThrow()
                : aim(minecraft, player, state, item, deltaTracker.getGameTimeDeltaPartialTick(true)).c();

        Component text;
        // The range check comes first, so red overrides the pinned and following colours.
        if (!inRange(player, item, c)) {
            text = MMHud.ANCHOR_OUT_OF_RANGE.text(c.toShortString()).withStyle(ChatFormatting.RED);
        } else if (anchor == PasteAnchor.State.PINNED) {
            text = MMHud.ANCHOR_PINNED.text(c.toShortString()).withStyle(ChatFormatting.GREEN);
        } else {
            text = MMHud.ANCHOR_FOLLOWING.text(c.toShortString()).withStyle(ChatFormatting.WHITE);
        }

        graphics.drawString(
                minecraft.font,
                text,
                (graphics.guiWidth() - minecraft.font.width(text)) / 2,
                graphics.guiHeight() - 86,
                0xFFFFFF
        );
    }
}
