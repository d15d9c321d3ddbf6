/*
 * Implements a blueprint item that records which server-stored blueprint it refers to as a
 * compound under custom data. A blank item is written by using it while the other hand holds a
 * manipulator in blueprint mode that has a blueprint selected. The blueprint is saved to the world
 * store, and the reference is stamped onto the stack. Sneak-using a written item reads the stored
 * file back and sends it to the player as a download. Both paths go through
 * BlueprintServerCache.submitItemUse. That call takes a job that returns a follow-up acting on the
 * target player, plus a failure handler. Each follow-up re-checks that the player still holds the
 * same stack before it changes or sends anything.
 */
package lu.zendarix.matter_manipulator.common.item;

import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.common.blueprint.Blueprint;
import lu.zendarix.matter_manipulator.common.blueprint.BlueprintRef;
import lu.zendarix.matter_manipulator.common.blueprint.BlueprintServerCache;
import lu.zendarix.matter_manipulator.common.blueprint.BlueprintWorldStore;
import lu.zendarix.matter_manipulator.common.config.MMConfig;
import lu.zendarix.matter_manipulator.common.localization.MMMessage;
import lu.zendarix.matter_manipulator.common.localization.MMTooltip;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorMode;
import lu.zendarix.matter_manipulator.common.network.BlueprintDownloadPacket;
import lu.zendarix.matter_manipulator.common.state.ToolState;
import lu.zendarix.matter_manipulator.common.util.ChatUtil;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public class BlueprintItem extends Item {
    /**
     * Key of the reference compound inside the stack's custom data.
     */
    public static final String TAG_BLUEPRINT = "Blueprint";

    public BlueprintItem(Properties properties) {
        super(properties);
    }

    /**
     * Reads from a copy of the custom data tag. A missing or non-compound entry gives empty, and
     * otherwise the result is whatever BlueprintRef.fromTag makes of the compound.
     */
    public static Optional<BlueprintRef> ref(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.contains(TAG_BLUEPRINT, Tag.TAG_COMPOUND)
            ? BlueprintRef.fromTag(tag.getCompound(TAG_BLUEPRINT))
            : Optional.empty();
    }

    /**
     * Puts the saved reference under the key, replacing any reference already there.
     */
    public static void setRef(ItemStack stack, BlueprintRef ref) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag ->
            tag.put(TAG_BLUEPRINT, ref.save()));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // All the work happens on the server; the client just returns the sided success result.
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            Optional<BlueprintRef> itemRef = ref(stack);
            // The other hand is checked for a manipulator, whose tool state can supply the
            // blueprint to write.
            ItemStack other = player.getItemInHand(hand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
            ToolState tool = other.getItem() instanceof ManipulatorItem ? ToolState.get(other) : null;
            // The branches are checked in order. Sneaking on a written item reads it, and a plain
            // use of a written item only reports its name. So a written item is not overwritten
            // here; only a blank one can be written.
            if (itemRef.isPresent() && player.isSecondaryUseActive()) {
                read(sp, hand, stack, itemRef.get());
            } else if (itemRef.isPresent()) {
                ChatUtil.status(sp, MMMessage.BLUEPRINT_ITEM_WRITTEN.text(itemRef.get().name()));
            } else if (tool != null
                    && tool.mode() == ManipulatorMode.BLUEPRINT
                    && tool.blueprintRef().isPresent()) {
                write(sp, hand, stack, tool.blueprintRef().get());
            } else {
                ChatUtil.status(sp, MMMessage.BLUEPRINT_ITEM_BLANK.text());
            }
        }

        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    private static void write(ServerPlayer player, InteractionHand hand, ItemStack stack, BlueprintRef toolRef) {
        // A null result means the server cache does not have the blueprint yet; the player is told
        // it is being fetched and nothing is submitted.
        Blueprint blueprint = BlueprintServerCache.require(player, toolRef.hash(), toolRef.size());
        if (blueprint == null) {
            ChatUtil.status(player, MMMessage.BLUEPRINT_ITEM_FETCHING.text());
            return;
        }
        // Item uses are gated by the cache's admission check; a refused use only sends the
        // too-soon status.
        if (!BlueprintServerCache.admitItemUse(player)) {
            ChatUtil.status(player, MMMessage.BLUEPRINT_ITEM_TOO_SOON.text());
            return;
        }

        Blueprint.Header header = blueprint.header();
        // The stored reference is built from the blueprint's own header, not from the tool's
        // reference, so the hash, name and size match the content written.
        BlueprintRef ref = new BlueprintRef(header.hash(), header.name(), header.size());
        Path file = BlueprintWorldStore.path(player.server, ref);
        // The size limits are read from config before submission, so the job uses the values in
        // force when the item was used.
        int maxBytes = MMConfig.maxBlueprintBytes();
        Integer maximumVolume = MMConfig.MAX_REGION_VOLUME.get();
        BlueprintServerCache.submitItemUse(player, "item write",
            mainThreadDrop -> {
                BlueprintWorldStore.put(file, blueprint, maxBytes, maximumVolume, mainThreadDrop);
                // The stack may have changed while the store ran; only mark the same, still blank stack.
                return target -> {
                    if (target == player
                            && player.getItemInHand(hand) == stack
                            && ref(stack).isEmpty()) {
                        setRef(stack, ref);
                        ChatUtil.info(player, MMMessage.BLUEPRINT_WRITTEN.text(header.name()));
                    }
                };
            },
            (target, failure) -> {
                // String.valueOf turns a null exception message into the text "null" instead of
                // failing inside the handler.
                MatterManipulator.LOGGER.warn("Could not store the blueprint {}", toolRef.hash(), failure);
                ChatUtil.error(target, MMMessage.BLUEPRINT_STORE_FAILED.text(String.valueOf(failure.getMessage())));
            });
    }

    private static void read(ServerPlayer player, InteractionHand hand, ItemStack stack, BlueprintRef ref) {
        if (!BlueprintServerCache.admitItemUse(player)) {
            ChatUtil.status(player, MMMessage.BLUEPRINT_ITEM_TOO_SOON.text());
            return;
        }
        Path file = BlueprintWorldStore.path(player.server, ref);
        int maxBytes = MMConfig.maxBlueprintBytes();
        Integer maximumVolume = MMConfig.MAX_REGION_VOLUME.get();
        BlueprintServerCache.submitItemUse(player, "item read",
            mainThreadDrop -> {
                // The stream read back is renamed to the reference's name, so the download carries
                // the name the item shows.
                byte[] stream = Blueprint.renamed(
                    BlueprintWorldStore.read(file, ref, maxBytes, maximumVolume),
                    ref.name());
                // Only send the download if the player still holds the same item with the same blueprint.
                return target -> {
                    if (target == player
                            && player.getItemInHand(hand) == stack
                            && ref(stack).equals(Optional.of(ref))) {
                        BlueprintDownloadPacket.send(player, stream);
                        ChatUtil.info(player, MMMessage.BLUEPRINT_READ.text(ref.name()));
                    }
                };
            },
            (target, failure) -> {
                // A missing file is reported by name without a log entry; any other failure is
                // logged and reported with its message.
                if (failure instanceof NoSuchFileException) {
                    ChatUtil.error(target, MMMessage.BLUEPRINT_STORE_MISSING.text(ref.name()));
                } else {
                    MatterManipulator.LOGGER.warn("Could not read the stored blueprint {}", ref.hash(), failure);
                    ChatUtil.error(target, MMMessage.BLUEPRINT_STORE_UNREADABLE.text(
                        ref.name(), String.valueOf(failure.getMessage())));
                }
            });
    }

    @Override
    public Component getName(ItemStack stack) {
        // A written item is named after its blueprint; a blank one keeps the normal item name.
        return ref(stack).map(ref -> (Component) MMTooltip.BLUEPRINT_WRITTEN.text(ref.name()))
            .orElseGet(() -> super.getName(stack));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        Optional<BlueprintRef> ref = ref(stack);
        if (ref.isEmpty()) {
            tooltip.add(MMTooltip.BLUEPRINT_BLANK.text().withStyle(ChatFormatting.GRAY));
            return;
        }
        // The size is shown as x by y by z, for example 5x3x7.
        BlockPos size = ref.get().size();
        tooltip.add(MMTooltip.BLUEPRINT_SIZE.text(size.getX() + "x" + size.getY() + "x" + size.getZ())
            .withStyle(ChatFormatting.GRAY));
        // Only the first eight characters of the hash are shown, so the stored hash must be at
        // least eight characters long.
        tooltip.add(MMTooltip.BLUEPRINT_HASH.text(ref.get().hash().substring(0, 8))
            .withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(MMTooltip.BLUEPRINT_READ.text().withStyle(ChatFormatting.GRAY));
    }
}
