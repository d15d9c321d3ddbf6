/*
 * Implements the manipulator tool, whose behavior is set by a tier fixed at construction and by a
 * ToolState read from the stack. Sneaking while using it, on a block or in the air, starts a build
 * through BuildManager. A use on a block, or in the air with floating placement on, marks the next
 * coordinate. Any other air use opens the screen on the client. The marking path picks a point
 * with MarkTarget, ties the state to the current dimension, and then stores either a normal
 * coordinate or, in cable mode with edge routing, a validated waypoint. The first mark into an
 * empty volume slot also captures the clicked block. Every stored mark ends with a status message
 * and a sync packet for that hand. Stored energy drives the durability bar, and the tooltip
 * summarizes the tool state.
 */
package lu.zendarix.matter_manipulator.common.item;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import lu.zendarix.matter_manipulator.client.ClientMatterManipulator;
import lu.zendarix.matter_manipulator.common.build.BlockCapture;
import lu.zendarix.matter_manipulator.common.build.BuildManager;
import lu.zendarix.matter_manipulator.common.build.CableRoute;
import lu.zendarix.matter_manipulator.common.build.CapturePurpose;
import lu.zendarix.matter_manipulator.common.config.MMConfig;
import lu.zendarix.matter_manipulator.common.energy.StackEnergyStorage;
import lu.zendarix.matter_manipulator.common.localization.MMMessage;
import lu.zendarix.matter_manipulator.common.localization.MMScreen;
import lu.zendarix.matter_manipulator.common.localization.MMTooltip;
import lu.zendarix.matter_manipulator.common.manipulator.BlockSlot;
import lu.zendarix.matter_manipulator.common.manipulator.CableRouteMode;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorMode;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorTier;
import lu.zendarix.matter_manipulator.common.manipulator.MarkTarget;
import lu.zendarix.matter_manipulator.common.network.ToolStateSyncPacket;
import lu.zendarix.matter_manipulator.common.state.BlockStateSpec;
import lu.zendarix.matter_manipulator.common.state.ToolState;
import lu.zendarix.matter_manipulator.common.util.ChatUtil;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

public class ManipulatorItem extends Item {
    /**
     * Formats energy values as whole numbers grouped for the default locale; for example, 1234567
     * becomes 1,234,567 in an English locale.
     */
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getIntegerInstance();

    private final ManipulatorTier tier;

    public ManipulatorItem(ManipulatorTier tier, Properties properties) {
        // The MKIII tier is given epic rarity, and every other tier is given rare.
        super(properties.rarity(tier == ManipulatorTier.MKIII ? Rarity.EPIC : Rarity.RARE));
        this.tier = tier;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // A use with no player attached does nothing and lets other handlers act.
        if (player == null) return InteractionResult.PASS;
        ItemStack stack = context.getItemInHand();
        Level level = context.getLevel();

        // Sneak + use starts the build.
        if (player.isCrouching()) {
            if (!level.isClientSide && player instanceof ServerPlayer sp) {
                BuildManager.start(sp, context.getHand());
            }
            // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
            // server.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        // On a block: store its position as the next coordinate; the first one also captures the state.
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            // The click is rebuilt as a block hit so that storeCoordinate receives the same kind
            // of input for a block click as it does for a targeted mark; an air mark passes null
            // instead.
            storeCoordinate(sp, stack, context.getHand(), level,
                new BlockHitResult(
                    context.getClickLocation(),
                    context.getClickedFace(),
                    context.getClickedPos(),
                    context.isInside()
                )
            );
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // Sneak + use in the air starts the build.
        if (player.isCrouching()) {
            if (!level.isClientSide && player instanceof ServerPlayer sp) {
                BuildManager.start(sp, hand);
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }

        ToolState state = ToolState.get(stack);

        // With floating placement set, a use in midair stores a coordinate.
        if (state.floatingPlacement()) {
            if (!level.isClientSide && player instanceof ServerPlayer sp) {
                storeCoordinate(sp, stack, hand, level, null);
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }

        // Otherwise open the UI, on the client only.
        if (level.isClientSide && FMLEnvironment.dist == Dist.CLIENT) {
            ClientMatterManipulator.openScreen(hand);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    // --- Durability bar = stored energy ---

    @Override
    public boolean isBarVisible(ItemStack stack) {
        // The bar is hidden only when the stored energy has reached the tier's full capacity.
        return new StackEnergyStorage(stack, tier).getEnergyStored() < tier.energyCapacity();
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        StackEnergyStorage energy = new StackEnergyStorage(stack, tier);
        // The width runs from 0 to 13 pixels; for example, 250 of 1000 energy gives round(3.25) =
        // 3. Clamping the divisor to at least 1 avoids dividing by zero when capacity is zero.
        return Math.round(13f * energy.getEnergyStored() / Math.max(1f, energy.getMaxEnergyStored()));
    }

    @Override
    public int getBarColor(ItemStack stack) {
        StackEnergyStorage energy = new StackEnergyStorage(stack, tier);
        float fraction = (float) energy.getEnergyStored() / Math.max(1, energy.getMaxEnergyStored());
        // The hue runs from 0 to one third; a full charge gives 1/3, a half charge gives 1/6, and
        // an empty tool gives 0.
        return Mth.hsvToRgb(fraction / 3f, 1f, 1f); // green .. red
    }

    // --- Tooltip ---

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        StackEnergyStorage energy = new StackEnergyStorage(stack, tier);
        ToolState state = ToolState.get(stack);

        tooltip.add(MMTooltip.TIER.text(tier.displayName()).withStyle(ChatFormatting.GRAY));
        tooltip.add(MMTooltip.ENERGY.text(
            NUMBER_FORMAT.format(energy.getEnergyStored()),
            NUMBER_FORMAT.format(energy.getMaxEnergyStored())
        ).withStyle(ChatFormatting.GRAY));
        tooltip.add(MMTooltip.MODE.text(
            state.mode().displayName()).withStyle(ChatFormatting.GRAY));
        tooltip.add(MMTooltip.SHAPE.text(
            state.shape().displayName()).withStyle(ChatFormatting.GRAY));
        tooltip.add(MMTooltip.REMOVE_MODE.text(
            state.removeMode().displayName()).withStyle(ChatFormatting.GRAY));
        // The cable route line, with its routing mode and waypoint count, appears only in cable
        // mode.
        if (state.mode() == ManipulatorMode.CABLE) {
            tooltip.add(MMTooltip.CABLE_ROUTE.text(
                state.cableRouteMode().displayName(),
                state.cableWaypoints().size()).withStyle(ChatFormatting.GRAY));
        }
        tooltip.add(MMTooltip.FLOATING.text(
            (state.floatingPlacement() ? MMScreen.ON : MMScreen.OFF).text())
            .withStyle(ChatFormatting.GRAY));
        tooltip.add(MMTooltip.TRANSFORM.text(
            state.transform().summary()).withStyle(ChatFormatting.GRAY));
        // The AE link line is added only when the link tag records a dimension; its x, y and z
        // come from the same tag.
        CompoundTag link = state.aeLinkTag();
        if (link.contains("dimension")) {
            tooltip.add(MMTooltip.AE_LINK.text(
                link.getString("dimension"),
                link.getInt("x"), link.getInt("y"), link.getInt("z"))
                .withStyle(ChatFormatting.GRAY));
        }
        // A negative tier range is shown as unlimited instead of as a number.
        tooltip.add(MMTooltip.RANGE.text(
            tier.range() < 0
                ? MMTooltip.RANGE_UNLIMITED.text()
                : Component.literal(Integer.toString(tier.range()))
        ).withStyle(ChatFormatting.GRAY));

        // Per-slot block specs are listed only in advanced tooltips, and empty slots are skipped.
        if (flag.isAdvanced()) {
            for (BlockSlot slot : BlockSlot.values()) {
                state.slot(slot).ifPresent(spec ->
                    tooltip.add(MMTooltip.SLOT.text(
                        slot.displayName(), spec.displayName())
                        .withStyle(ChatFormatting.DARK_GRAY))
                );
            }
        }
    }

    private static String formatPos(BlockPos pos) {
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    /** Stores the next coordinate. If {@link BlockSlot#VOLUME} is still empty, the clicked block is
     *  captured into it under {@link CapturePurpose#COPY_TEMPLATE}. */
    private static void storeCoordinate(
        ServerPlayer player,
        ItemStack stack,
        InteractionHand hand,
        Level level,
        @Nullable BlockHitResult hit
    ) {
        ToolState state = ToolState.get(stack);
        // When MarkTarget finds no point, nothing is stored, no message is sent and no sync
        // happens.
        BlockPos point = MarkTarget.next(level, player, state, hit).orElse(null);
        if (point == null) {
            return;
        }
        // Only a block click has a position to capture from; floating marks leave this null.
        BlockPos capturedFrom = hit == null ? null : hit.getBlockPos();

        // Coordinates belong to the dimension they were marked in.
        state.enterDimension(level.dimension());

        // Edge routing in cable mode stores waypoints instead of normal coordinates; other cable
        // routing modes use the normal coordinate path.
        if (state.mode() == ManipulatorMode.CABLE
            && state.cableRouteMode() == CableRouteMode.EDGES) {
            storeCableWaypoint(player, stack, hand, level, state, point, capturedFrom);
            return;
        }

        // The returned marker labels which coordinate was filled and is shown in the status
        // message.
        String marker = state.storeNextCoord(level, point);

        // The first mark also captures the clicked block.
        if (capturedFrom != null && state.slot(BlockSlot.VOLUME).isEmpty()) {
            // On a server level the block is captured fully for copying; other levels fall back to
            // recording only its block state.
            if (level instanceof ServerLevel serverLevel) {
                state.setCapturedSlot(
                    BlockSlot.VOLUME,
                    BlockCapture.capture(serverLevel, capturedFrom, CapturePurpose.COPY_TEMPLATE)
                );
            } else {
                state.setSlot(
                    BlockSlot.VOLUME,
                    BlockStateSpec.fromState(level.getBlockState(capturedFrom))
                );
            }
        }
        // The sync is sent after the state changes, so the client sees the new coordinate and any
        // captured slot.
        ChatUtil.status(player, MMMessage.COORD.text(marker, formatPos(point)));
        ToolStateSyncPacket.send(player, hand);
    }

    /** Adds one cable waypoint. The point is only stored if the whole route still expands;
     *  otherwise the state is left untouched. */
    private static void storeCableWaypoint(
        ServerPlayer player,
        ItemStack stack,
        InteractionHand hand,
        Level level,
        ToolState state,
        BlockPos point,
        BlockPos capturedFrom
    ) {
        List<BlockPos> waypoints = state.cableWaypoints();
        // Only a repeat of the last waypoint is rejected; returning to an earlier waypoint is
        // allowed.
        if (!waypoints.isEmpty() && waypoints.get(waypoints.size() - 1).equals(point)) {
            ChatUtil.status(player, MMMessage.CABLE_ROUTE_SAME.text());
            return;
        }
        // The count limit is checked before expansion, so a full route refuses more points without
        // the cost of expanding it.
        if (waypoints.size() >= ToolState.MAX_CABLE_WAYPOINTS) {
            ChatUtil.error(
                player,
                MMMessage.CABLE_ROUTE_TOO_MANY_POINTS.text(ToolState.MAX_CABLE_WAYPOINTS)
            );
            return;
        }

        // The route is validated on a copy, so a rejected point leaves the stored waypoints
        // unchanged.
        List<BlockPos> candidate = new ArrayList<>(waypoints);
        candidate.add(point);
        // The whole route is expanded again with the new point, up to the configured queue limit.
        // A malformed segment is reported as not axis-aligned, and any other failure is reported
        // as too large.
        CableRoute.Result route = CableRoute.expand(candidate, MMConfig.maxQueuedBlocks());
        if (!route.complete()) {
            if (route.failure() == CableRoute.Failure.MALFORMED_SEGMENT) {
                ChatUtil.error(player, MMMessage.CABLE_ROUTE_NOT_AXIS_ALIGNED.text());
            } else {
                ChatUtil.error(
                    player,
                    MMMessage.CABLE_ROUTE_TOO_LARGE.text(MMConfig.maxQueuedBlocks())
                );
            }
            return;
        }

        // The waypoint is appended only after the expanded route has passed validation.
        state.appendCableWaypoint(level, point);
        // Only a point stored while the volume slot is empty captures the clicked block.
        if (capturedFrom != null && state.slot(BlockSlot.VOLUME).isEmpty()) {
            if (level instanceof ServerLevel serverLevel) {
                state.setCapturedSlot(
                    BlockSlot.VOLUME,
                    BlockCapture.capture(serverLevel, capturedFrom, CapturePurpose.COPY_TEMPLATE)
                );
            } else {
                state.setSlot(
                    BlockSlot.VOLUME,
                    BlockStateSpec.fromState(level.getBlockState(capturedFrom))
                );
            }
        }
        // The message shows the waypoint count, the new point and the total expanded positions;
        // for example, adding a third waypoint reports 3 and the size of the full route.
        ChatUtil.status(
            player,
            MMMessage.CABLE_ROUTE_POINT.text(
                candidate.size(),
                formatPos(point),
                route.positions().size()
            )
        );
        ToolStateSyncPacket.send(player, hand);
    }

    public ManipulatorTier tier() { return tier; }
}
