/*
 * Connects the manipulator to AE2 by registering block, cable, item-storage and crafting
 * integrations with the registrar. The block integrations capture AE2 memory-card settings,
 * config, installables (upgrades and cells) and pattern lists into NBT payloads. Before placement
 * they turn every owned item in a payload into a funding requirement, and after placement they
 * write the funded result back. Storage and crafting both reach the ME network through the link
 * tag stored on the tool, which must resolve to an active wireless access point in range and in
 * the player's level. Crafting requests start AE2 calculations and are then polled every tick from
 * a per-player queue map, which server stop and player logout clear. commonSetup must run before
 * any link tag can be written, since it registers the manipulator items as linkable.
 */
package lu.zendarix.matter_manipulator.common.integration.ae2;

import appeng.api.config.Actionable;
import appeng.api.config.FuzzyMode;
import appeng.api.features.GridLinkables;
import appeng.api.features.IGridLinkableHandler;
import appeng.api.ids.AEComponents;
import appeng.api.implementations.blockentities.IWirelessAccessPoint;
import appeng.api.implementations.items.IFacadeItem;
import appeng.api.implementations.parts.ICablePart;
import appeng.api.inventories.ISegmentedInventory;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.CraftingSubmitErrorCode;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.UnsuitableCpus;
import appeng.api.networking.security.IActionSource;
import appeng.api.orientation.BlockOrientation;
import appeng.api.orientation.IOrientationStrategy;
import appeng.api.orientation.RelativeSide;
import appeng.api.parts.IFacadeContainer;
import appeng.api.parts.IFacadePart;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartItem;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.MEStorage;
import appeng.api.storage.cells.ICellWorkbenchItem;
import appeng.api.util.IConfigurableObject;
import appeng.block.crafting.PatternProviderBlock;
import appeng.block.networking.CableBusBlock;
import appeng.blockentity.AEBaseBlockEntity;
import appeng.blockentity.networking.CableBusBlockEntity;
import appeng.core.definitions.AEItems;
import appeng.helpers.patternprovider.PatternContainer;
import appeng.util.SettingsFrom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.Function;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.api.BlockIntegration;
import lu.zendarix.matter_manipulator.api.CableIntegration;
import lu.zendarix.matter_manipulator.api.CraftingIntegration;
import lu.zendarix.matter_manipulator.api.DirectionTransform;
import lu.zendarix.matter_manipulator.api.IntegrationContext;
import lu.zendarix.matter_manipulator.api.IntegrationRegistrar;
import lu.zendarix.matter_manipulator.api.ItemDemand;
import lu.zendarix.matter_manipulator.api.ItemRequirement;
import lu.zendarix.matter_manipulator.api.ItemStorageIntegration;
import lu.zendarix.matter_manipulator.api.PlacementPreparationPlan;
import lu.zendarix.matter_manipulator.api.PlacementPurpose;
import lu.zendarix.matter_manipulator.api.PlacementRequirements;
import lu.zendarix.matter_manipulator.api.StorageUnchangedException;
import lu.zendarix.matter_manipulator.common.item.ManipulatorItem;
import lu.zendarix.matter_manipulator.common.localization.MMMessage;
import lu.zendarix.matter_manipulator.common.registry.ModItems;
import lu.zendarix.matter_manipulator.common.state.ToolState;
import lu.zendarix.matter_manipulator.common.util.InventoryUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/// AE2 block state, item-storage, network-crafting, manipulator-link, and cable-bus support.
public final class Ae2Integration {
    /**
     * Ids the integrations are registered under. CABLE_ID is used for both the block and the cable
     * registration of the same instance, and prepare also uses it to read the payload already
     * installed.
     */
    public static final ResourceLocation SETTINGS_ID = ResourceLocation.fromNamespaceAndPath("ae2", "block_entity");
    public static final ResourceLocation CABLE_ID = ResourceLocation.fromNamespaceAndPath("ae2", "cable_bus");
    public static final ResourceLocation ORIENTATION_ID = ResourceLocation.fromNamespaceAndPath("ae2", "orientation");
    public static final ResourceLocation STORAGE_ID = ResourceLocation.fromNamespaceAndPath("ae2", "storage");
    public static final ResourceLocation CRAFTING_ID = ResourceLocation.fromNamespaceAndPath("ae2", "crafting");
    /**
     * NBT keys of the payloads. MEMORY_CARD holds a block entity's encoded memory-card settings,
     * and SETTINGS holds the same encoding for a cable-bus part.
     */
    private static final String MEMORY_CARD = "memory_card";
    private static final String CONFIG = "config";
    private static final String CABLE_ITEM = "cable_item";
    /**
     * Payloads captured here carry format 1. A tag without the key reads as 0, so such a payload
     * takes the legacy paths, which skip funding.
     */
    private static final String FORMAT_VERSION = "format_version";
    private static final String PARTS = "parts";
    private static final String FACADES = "facades";
    private static final String ITEM = "item";
    private static final String SETTINGS = "settings";
    private static final String INSTALLABLES = "installables";
    private static final String PATTERNS = "patterns";
    private static final String CENTER = "center";
    private static final String UPGRADES = "upgrades";
    private static final String CELLS = "cells";
    /**
     * Stored next to a template entry and holds the stack the plan actually supplied.
     * applyInventory places it in preference to the template, and refundFunded hands it back when
     * placement fails.
     */
    private static final String FUNDED_ITEM = "_funded_item";
    private static final String LINK_DIMENSION = "dimension";
    private static final String LINK_X = "x";
    private static final String LINK_Y = "y";
    private static final String LINK_Z = "z";
    /**
     * Component key stripped from the encoded settings map, because encodeSettings writes the
     * patterns separately under PATTERNS as slot-tagged stacks.
     */
    private static final String EXPORTED_PATTERNS = "ae2:exported_patterns";
    /**
     * One pending crafting request per player UUID. requestCrafting refuses a second request while
     * an entry exists, and tickCrafting removes an entry once its queue finishes.
     */
    public static final Map<UUID, CraftingQueue> CRAFTING_QUEUES = new LinkedHashMap<>();

    private Ae2Integration() {
    }

    /**
     * A cable bus also lives in the ae2 namespace, so it matches both the settings and the
     * cable-bus block integrations. The same CableBusIntegration instance serves as both block and
     * cable integration. Orientation handling applies only to states that have a spin property or
     * a pattern provider push direction.
     */
    public static void register(IntegrationRegistrar registrar) {
        var settings = new SettingsIntegration();
        var cable = new CableBusIntegration();
        registrar.block(SETTINGS_ID, settings, Ae2Integration::isAe2Block);
        registrar.block(CABLE_ID, cable, state -> state.getBlock() instanceof CableBusBlock);
        registrar.block(ORIENTATION_ID, new OrientationIntegration(), Ae2Integration::hasAe2Orientation);
        registrar.cable(CABLE_ID, cable, state -> state.getBlock() instanceof CableBusBlock);
        registrar.storage(STORAGE_ID, new StorageIntegration());
        // Adapter that forwards the crafting lifecycle to the static methods. Server stop cancels
        // every queue, and logout cancels only that player's queue.
        registrar.crafting(CRAFTING_ID, new CraftingIntegration() {
            @Override
            public boolean request(IntegrationContext.Crafting context) {
                return requestCrafting(context.player(), context.tool(), context.demands());
            }

            @Override
            public void tick() {
                tickCrafting();
            }

            @Override
            public void serverStopping() {
                cancelCrafting();
            }

            @Override
            public void playerLoggedOut(UUID player) {
                cancelCrafting(player);
            }
        });
    }

    /**
     * Returns true only when a new queue was stored. It returns false for an empty demand list,
     * when the player already has a queue, when no grid can be reached through the linked access
     * point, or when no demand yields an AE2 item key.
     */
    public static boolean requestCrafting(ServerPlayer player, ItemStack tool, List<ItemDemand> demands) {
        if (demands.isEmpty()) return false;
        if (CRAFTING_QUEUES.containsKey(player.getUUID())) {
            player.displayClientMessage(MMMessage.CRAFT_REQUEST_ACTIVE.text(), false);
            return false;
        }
        var context = new IntegrationContext.Storage(player, tool);
        var node = linkedAccessPoint(context);
        var grid = node == null ? null : node.getGrid();
        if (grid == null) {
            player.displayClientMessage(MMMessage.CRAFT_NO_NETWORK.text(), false);
            return false;
        }

        // Merges demands that share an AEItemKey while keeping first-seen order. For example,
        // demands of 16 and 48 for the same item become one demand of 64 that carries the later
        // demand's stack. Math.addExact throws on long overflow instead of wrapping.
        var combined = new LinkedHashMap<AEItemKey, ItemDemand>();
        for (var demand : demands) {
            var key = AEItemKey.of(demand.stack());
            if (key == null) continue;
            combined.compute(key, (ignored, previous) -> previous == null ? demand
                    : new ItemDemand(demand.stack(), Math.addExact(previous.amount(), demand.amount())));
        }
        if (combined.isEmpty()) return false;
        // The action source ties each calculation and each later submission to this player and the
        // access point, and the queue reuses it for submitJob.
        var source = IActionSource.ofPlayer(player, node);
        var craftingService = grid.getCraftingService();
        var entries = new ArrayList<CraftingEntry>();
        for (var entry : combined.entrySet()) {
            var demand = entry.getValue();
            // Calculations start here and run asynchronously. With REPORT_MISSING_ITEMS a
            // calculation that lacks ingredients still completes, but as a simulation plan, which
            // tick reports as an incomplete plan.
            Future<ICraftingPlan> future = craftingService.beginCraftingCalculation(
                    player.level(), () -> source, entry.getKey(), demand.amount(), CalculationStrategy.REPORT_MISSING_ITEMS);
            entries.add(new CraftingEntry(entry.getKey(), demand, future));
        }
        CRAFTING_QUEUES.put(player.getUUID(), new CraftingQueue(player, tool, grid, source, entries));
        player.displayClientMessage(MMMessage.CRAFT_REQUEST_STARTED.text(entries.size()), false);
        return true;
    }

    /**
     * One requested item: its key, the merged demand used in player messages, and the pending
     * calculation.
     */
    public record CraftingEntry(AEItemKey key, ItemDemand demand,
                                Future<ICraftingPlan> future) {
    }

    /// Tracks futures without blocking the server thread.
    public static final class CraftingQueue {
        private final ServerPlayer player;
        private final ItemStack tool;
        private final IGrid grid;
        private final IActionSource source;
        private final List<CraftingEntry> entries;
        /**
         * index is the next entry to resolve, and every entry before it has been submitted or
         * counted as failed. submitted and failed feed the final summary message.
         */
        private int index;
        private int submitted;
        private int failed;

        public CraftingQueue(ServerPlayer player, ItemStack tool, IGrid grid, IActionSource source, List<CraftingEntry> entries) {
            this.player = player;
            this.tool = tool;
            this.grid = grid;
            this.source = source;
            // Keeps an unmodifiable copy, so changes to the caller's list cannot shift the
            // positions that index refers to.
            this.entries = List.copyOf(entries);
        }

        /**
         * Returns true when the queue is finished and tickCrafting should drop it. The identity
         * check against the player list catches a reconnect, because the player list then holds a
         * different ServerPlayer object for the same UUID.
         */
        private boolean tick() {
            if (player.isRemoved() || player.getServer() == null
                    || player.getServer().getPlayerList().getPlayer(player.getUUID()) != player) {
                cancelPending();
                return true;
            }
            // The link is resolved again on every tick. If the player leaves range, the access
            // point goes inactive, or the tool now reaches a different grid, the remaining
            // calculations are cancelled.
            var currentGrid = linkedGrid(new IntegrationContext.Storage(player, tool));
            if (currentGrid == null || currentGrid != grid) {
                cancelPending();
                player.displayClientMessage(MMMessage.CRAFT_NO_NETWORK.text(), false);
                return true;
            }

            // Entries are resolved strictly in order. An unfinished future ends this tick's work
            // even when later futures are already done, so jobs are submitted in request order.
            while (index < entries.size()) {
                var entry = entries.get(index);
                if (!entry.future().isDone()) return false;
                ICraftingPlan plan;
                try {
                    plan = entry.future().get();
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    cancelPending();
                    return true;
                } catch (ExecutionException | RuntimeException exception) {
                    MatterManipulator.LOGGER.warn("AE2 crafting calculation failed for {}", entry.demand(), exception);
                    reportFailure(entry, MMMessage.CRAFT_FAILURE_CALCULATION.text());
                    index++;
                    failed++;
                    continue;
                }
                // A simulation plan is one that could not be fully satisfied, so it is reported
                // and never submitted.
                if (plan.simulation()) {
                    reportFailure(entry, MMMessage.CRAFT_FAILURE_INCOMPLETE_PLAN.text());
                    index++;
                    failed++;
                    continue;
                }
                var result = grid.getCraftingService().submitJob(plan, null, null, true, source);
                if (result.successful()) {
                    player.displayClientMessage(MMMessage.CRAFT_JOB_SUBMITTED.text(
                            entry.demand().amount(), entry.demand().stack().getHoverName()), false);
                    index++;
                    submitted++;
                    continue;
                }
                // When every CPU is merely busy, index stays put and the same entry is retried on
                // the next tick. Any other error is reported and counted as a failure.
                if (isBusy(result.errorCode(), result.errorDetail())) return false;
                reportFailure(entry, failureReason(result.errorCode()));
                index++;
                failed++;
            }

            // Every entry has been resolved. For example, 3 submitted and 1 failed produces a
            // single summary that carries both counts.
            player.displayClientMessage(MMMessage.CRAFT_REQUEST_COMPLETE.text(submitted, failed), false);
            return true;
        }

        /**
         * Counts as busy on CPU_BUSY, or on NO_SUITABLE_CPU_FOUND when the only reason is
         * busyness. For example, busy=2 with offline, tooSmall and excluded all at 0 gives true.
         * busy=1 with tooSmall=1 gives false, so that entry fails as "no suitable CPU".
         */
        private static boolean isBusy(CraftingSubmitErrorCode code, Object detail) {
            if (code == CraftingSubmitErrorCode.CPU_BUSY) return true;
            return code == CraftingSubmitErrorCode.NO_SUITABLE_CPU_FOUND
                    && detail instanceof UnsuitableCpus cpus
                    && cpus.busy() > 0 && cpus.offline() == 0 && cpus.tooSmall() == 0 && cpus.excluded() == 0;
        }

        /**
         * Turns a submit error code into the failure text shown to the player. A null code falls
         * back to the generic unknown message.
         */
        private static Component failureReason(CraftingSubmitErrorCode code) {
            if (code == null) return MMMessage.CRAFT_FAILURE_UNKNOWN.text();
            return switch (code) {
                case NO_CPU_FOUND -> MMMessage.CRAFT_FAILURE_NO_CPU.text();
                case NO_SUITABLE_CPU_FOUND -> MMMessage.CRAFT_FAILURE_NO_SUITABLE_CPU.text();
                case CPU_BUSY -> MMMessage.CRAFT_FAILURE_CPU_BUSY.text();
                case CPU_OFFLINE -> MMMessage.CRAFT_FAILURE_CPU_OFFLINE.text();
                case CPU_TOO_SMALL -> MMMessage.CRAFT_FAILURE_CPU_TOO_SMALL.text();
                case MISSING_INGREDIENT -> MMMessage.CRAFT_FAILURE_MISSING_INGREDIENT.text();
                case INCOMPLETE_PLAN -> MMMessage.CRAFT_FAILURE_INCOMPLETE_PLAN.text();
            };
        }

        private void reportFailure(CraftingEntry entry, Component reason) {
            player.displayClientMessage(MMMessage.CRAFT_JOB_FAILED.text(
                    entry.demand().amount(), entry.demand().stack().getHoverName(), reason), false);
        }

        /**
         * Cancels only the futures from index onward, because earlier ones have already been
         * consumed. Each cancel is wrapped separately, so one exception is logged and does not
         * stop the rest from being cancelled.
         */
        private void cancelPending() {
            for (int i = index; i < entries.size(); i++) {
                try {
                    entries.get(i).future().cancel(true);
                } catch (RuntimeException exception) {
                    MatterManipulator.LOGGER.warn("Could not cancel AE2 crafting calculation for {}", entries.get(i).demand(), exception);
                }
            }
        }
    }

    /**
     * removeIf calls tick on every queue, and each queue that reports completion is removed in the
     * same pass.
     */
    public static void tickCrafting() {
        CRAFTING_QUEUES.values().removeIf(CraftingQueue::tick);
    }

    /**
     * Works on a snapshot so the shared map is emptied first. The cancellations then run over the
     * copied queues.
     */
    static void cancelCrafting() {
        var queues = List.copyOf(CRAFTING_QUEUES.values());
        CRAFTING_QUEUES.clear();
        queues.forEach(CraftingQueue::cancelPending);
    }

    static void cancelCrafting(UUID player) {
        var queue = CRAFTING_QUEUES.remove(player);
        if (queue != null) queue.cancelPending();
    }

    /**
     * The handler accepts only manipulator items. unlink stores an empty tag, and
     * linkedAccessPoint treats that as no link because the coordinate keys are missing.
     */
    public static void commonSetup() {
        var handler = new IGridLinkableHandler() {
            @Override
            public boolean canLink(ItemStack stack) {
                return stack.getItem() instanceof ManipulatorItem;
            }

            @Override
            public void link(ItemStack itemStack, GlobalPos pos) {
                writeLink(itemStack, pos);
            }

            @Override
            public void unlink(ItemStack itemStack) {
                ToolState.get(itemStack).setAeLinkTag(new CompoundTag());
            }
        };

        // A handler is registered only for items that have none yet, so a handler already present
        // for the same item is left in place.
        for (Item item : List.of(
                ModItems.PROTOTYPE.get(), ModItems.MKI.get(), ModItems.MKII.get(), ModItems.MKIII.get())) {
            if (GridLinkables.get(item) == null) {
                GridLinkables.register(item, handler);
            }
        }

        MatterManipulator.LOGGER.info("Registered Matter Manipulators as AE2 wireless linkable items");
    }

    /**
     * Matches any block whose registry id is in the ae2 namespace.
     */
    private static boolean isAe2Block(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("ae2");
    }

    private static boolean hasAe2Orientation(BlockState state) {
        return state.hasProperty(PatternProviderBlock.PUSH_DIRECTION)
                || IOrientationStrategy.get(state).getProperties().contains(IOrientationStrategy.SPIN);
    }

    /**
     * Changes only the block state. Block entity data is left to the other integrations.
     */
    private static final class OrientationIntegration implements BlockIntegration {
        @Override
        public boolean transformsBlockEntity(BlockState state) {
            return false;
        }

        @Override
        public @Nullable BlockState transformState(IntegrationContext.Transform context, @Nullable BlockState transformed) {
            // A state already rejected by an earlier transform stays null.
            if (transformed == null) return null;
            var original = context.state();
            var state = transformed;
            // The orientation is read from the original state and then written onto the already
            // transformed state, so property changes made by earlier transforms are kept. Only the
            // front side and spin of the transformed orientation are applied.
            var strategy = IOrientationStrategy.get(original);
            if (strategy.getProperties().contains(IOrientationStrategy.SPIN)) {
                var orientation = BlockOrientation.get(strategy, original);
                orientation = Ae2OrientationTransform.transform(orientation, context.transform());
                state = strategy.setOrientation(state, orientation.getSide(RelativeSide.FRONT), orientation.getSpin());
            }
            // Pattern providers keep a separate push direction, which is rotated with the same
            // transform.
            if (original.hasProperty(PatternProviderBlock.PUSH_DIRECTION)) {
                var push = original.getValue(PatternProviderBlock.PUSH_DIRECTION);
                state = state.setValue(PatternProviderBlock.PUSH_DIRECTION,
                        Ae2OrientationTransform.transform(push, context.transform()));
            }
            return state;
        }
    }

    /**
     * Handles settings, config, installables and patterns for AE2 block entities. The payload
     * carries MEMORY_CARD, CONFIG and INSTALLABLES sections, and any section with nothing in it is
     * omitted.
     */
    private static final class SettingsIntegration implements BlockIntegration {
        @Override
        public boolean transformsBlockEntity(BlockState state) {
            return false;
        }

        @Override
        public CompoundTag capture(IntegrationContext.Capture context) {
            var tag = new CompoundTag();
            var blockEntity = context.blockEntity();
            var registries = context.level().registryAccess();
            if (blockEntity instanceof AEBaseBlockEntity base) {
                // encodeSettings pulls exported patterns out into a slot-indexed PATTERNS list
                // inside the memory-card tag, which is the list the funding and ownership checks
                // work with.
                var memoryCard = encodeSettings(base.exportSettings(SettingsFrom.MEMORY_CARD, null), registries);
                if (!memoryCard.isEmpty()) tag.put(MEMORY_CARD, memoryCard);
            }
            if (blockEntity instanceof IConfigurableObject configurable) {
                var config = new CompoundTag();
                configurable.getConfigManager().writeToNBT(config, registries);
                if (!config.isEmpty()) tag.put(CONFIG, config);
            }
            var installables = captureInstallables(blockEntity, registries);
            if (!installables.isEmpty()) tag.put(INSTALLABLES, installables);
            // The version is written even when every section is empty, so a capture from any block
            // entity takes the funded path.
            tag.putInt(FORMAT_VERSION, 1);
            return tag;
        }

        @Override
        public PlacementPreparationPlan preparation(IntegrationContext.Preparation context, CompoundTag payload) {
            if (payload.getInt(FORMAT_VERSION) < 1) {
                payload.remove(INSTALLABLES);
                payload.getCompound(MEMORY_CARD).remove(PATTERNS);
                return PlacementPreparationPlan.unchanged(payload);
            }

            // The initial payload keeps settings and config but has its pattern list and
            // installables emptied. Component callbacks append back only the entries that were
            // actually funded, and each target function locates the section to append to inside
            // the prepared payload.
            var initial = payload.copy();
            clearFundedContents(initial, MEMORY_CARD);
            // Falls back to RegistryAccess.EMPTY when no server is running, so item parsing still
            // has a provider to use.
            var registries = serverRegistries();
            var plan = PlacementPreparationPlan.builder(initial);
            planPatterns(plan, null, payload.getCompound(MEMORY_CARD), tag -> tag.getCompound(MEMORY_CARD), registries);
            planInstallables(plan, null, payload.getCompound(INSTALLABLES), tag -> tag.getCompound(INSTALLABLES), registries);
            return plan.build();
        }

        @Override
        public BlockIntegration.ApplyResult apply(IntegrationContext.Apply context, CompoundTag payload) {
            var blockEntity = context.blockEntity();
            if (context.purpose() == PlacementPurpose.MOVE_TRANSFER) {
                if (blockEntity != null && sameOwnedResources(
                        capture(new IntegrationContext.Capture(context.level(), context.pos(), context.state())),
                        payload, MEMORY_CARD)) {
                    markChanged(blockEntity);
                    return BlockIntegration.ApplyResult.APPLIED;
                }
                return BlockIntegration.ApplyResult.REJECTED_UNCHANGED;
            }
            // A reconfigure requires the owned resources already in the block to match the
            // payload. It then rewrites only settings and config, and never reapplies patterns or
            // installables.
            var reconfigure = context.purpose() == PlacementPurpose.RECONFIGURE;
            if (reconfigure && (blockEntity == null || !sameOwnedResources(
                    capture(new IntegrationContext.Capture(context.level(), context.pos(), context.state())),
                    payload, MEMORY_CARD))) {
                return BlockIntegration.ApplyResult.REJECTED_UNCHANGED;
            }
            var registries = context.level().registryAccess();
            // The pattern list is removed before the memory card is imported, so the import sees
            // only settings. On a full placement the patterns then go straight into the pattern
            // inventory by slot.
            if (payload.contains(MEMORY_CARD, Tag.TAG_COMPOUND) && blockEntity instanceof AEBaseBlockEntity base) {
                var memoryCard = payload.getCompound(MEMORY_CARD).copy();
                var patterns = memoryCard.getList(PATTERNS, Tag.TAG_COMPOUND).copy();
                memoryCard.remove(PATTERNS);
                base.importSettings(SettingsFrom.MEMORY_CARD, decodeSettings(memoryCard, registries), null);
                if (!reconfigure) applyPatterns(blockEntity, patterns, registries);
            }
            if (payload.contains(CONFIG, Tag.TAG_COMPOUND) && blockEntity instanceof IConfigurableObject configurable) {
                configurable.getConfigManager().readFromNBT(payload.getCompound(CONFIG), registries);
            }
            // With a null block entity the instanceof test inside applyInstallables fails, so
            // nothing is applied, and the result below is REJECTED_UNCHANGED.
            if (!reconfigure) applyInstallables(blockEntity, payload.getCompound(INSTALLABLES), registries);
            markChanged(blockEntity);
            return blockEntity == null ? BlockIntegration.ApplyResult.REJECTED_UNCHANGED : BlockIntegration.ApplyResult.APPLIED;
        }

        @Override
        public boolean canReconfigure(IntegrationContext.Placement context, CompoundTag existing, CompoundTag desired) {
            return existing.getInt(FORMAT_VERSION) >= 1 && desired.getInt(FORMAT_VERSION) >= 1
                    && sameOwnedResources(existing, desired, MEMORY_CARD);
        }

        @Override
        public CompoundTag transform(IntegrationContext.Transform context, CompoundTag payload) {
            var transformed = payload.copy();
            if (transformed.contains(MEMORY_CARD, Tag.TAG_COMPOUND)) {
                transformed.put(MEMORY_CARD, Ae2OrientationTransform.transformPushDirection(
                        transformAeTag(transformed.getCompound(MEMORY_CARD), context.transform()),
                        context.transform()));
            }
            if (transformed.contains(CONFIG, Tag.TAG_COMPOUND)) {
                transformed.put(CONFIG, transformAeTag(transformed.getCompound(CONFIG), context.transform()));
            }
            return transformed;
        }

        @Override
        public void beforeRemove(IntegrationContext.Removal context) {
            if (!(context.blockEntity() instanceof AEBaseBlockEntity base)) return;
            if (context.collectDrops()) {
                var drops = new ArrayList<ItemStack>();
                base.addAdditionalDrops(context.level(), context.pos(), drops);
                drops.forEach(context.dropSink());
            }
            base.clearContent();
        }
    }

    /**
     * Captures a cable bus as per-side parts (with CENTER for the cable itself) plus facades.
     * Payloads are placed part by part with funding, and any part or facade that cannot be added
     * is refunded.
     */
    private static final class CableBusIntegration implements BlockIntegration, CableIntegration {
        @Override
        public CompoundTag capture(IntegrationContext.Capture context) {
            return captureCable(context.blockEntity());
        }

        @Override
        public PlacementPreparationPlan preparation(IntegrationContext.Preparation context, CompoundTag payload) {
            if (payload.getInt(FORMAT_VERSION) < 1) return PlacementPreparationPlan.unchanged(payload);

            var initial = payload.copy();
            var parts = payload.getCompound(PARTS);
            var initialParts = new CompoundTag();
            if (parts.contains(CENTER, Tag.TAG_COMPOUND)) {
                var center = parts.getCompound(CENTER).copy();
                clearFundedContents(center, SETTINGS);
                initialParts.put(CENTER, center);
            }
            initial.put(PARTS, initialParts);
            initial.put(FACADES, new CompoundTag());
            var registries = serverRegistries();
            var plan = PlacementPreparationPlan.builder(initial);

            for (var sideName : parts.getAllKeys()) {
                var part = parts.getCompound(sideName).copy();
                // Side parts become parent components, so their patterns and installables are
                // planned beneath the part. Those nested entries write into the part copy that the
                // parent callback put under PARTS.
                PlacementPreparationPlan.Component parent = null;
                if (!CENTER.equals(sideName)) {
                    var item = ItemStack.parseOptional(registries, part.getCompound(ITEM));
                    // When the part item is funded, a copy of the part with its patterns and
                    // installables emptied is stored under its side. The supplied stack is
                    // recorded as FUNDED_ITEM so it can be refunded.
                    parent = plan.component(ItemRequirement.exact(item), (prepared, funded) -> {
                        if (funded.isEmpty()) return;
                        var fundedPart = part.copy();
                        clearFundedContents(fundedPart, SETTINGS);
                        fundedPart.put(FUNDED_ITEM, funded.save(registries));
                        prepared.getCompound(PARTS).put(sideName, fundedPart);
                    });
                }
                planPatterns(plan, parent, part.getCompound(SETTINGS),
                        tag -> tag.getCompound(PARTS).getCompound(sideName).getCompound(SETTINGS), registries);
                planInstallables(plan, parent, part.getCompound(INSTALLABLES),
                        tag -> tag.getCompound(PARTS).getCompound(sideName).getCompound(INSTALLABLES), registries);
            }

            // Each facade is one exact-item requirement. A funded facade is stored with its
            // supplied stack so that a failed add can return it.
            var facades = payload.getCompound(FACADES);
            for (var sideName : facades.getAllKeys()) {
                var facade = facades.getCompound(sideName).copy();
                plan.component(ItemRequirement.exact(ItemStack.parseOptional(registries, facade)), (prepared, funded) -> {
                    if (funded.isEmpty()) return;
                    var fundedFacade = facade.copy();
                    fundedFacade.put(FUNDED_ITEM, funded.save(registries));
                    prepared.getCompound(FACADES).put(sideName, fundedFacade);
                });
            }
            return plan.build();
        }

        @Override
        public BlockIntegration.ApplyResult apply(IntegrationContext.Apply context, CompoundTag payload) {
            if (!(context.blockEntity() instanceof CableBusBlockEntity blockEntity)) {
                return BlockIntegration.ApplyResult.REJECTED_UNCHANGED;
            }
            if (context.purpose() == PlacementPurpose.RECONFIGURE) {
                return reconfigureCable(blockEntity, payload);
            }
            if (payload.getInt(FORMAT_VERSION) < 1) {
                return applyLegacyCable(blockEntity, context, payload)
                        ? BlockIntegration.ApplyResult.APPLIED : BlockIntegration.ApplyResult.REJECTED_UNCHANGED;
            }
            if (context.purpose() == PlacementPurpose.MOVE_TRANSFER) {
                if (!matchesTransferred(blockEntity, payload)) return BlockIntegration.ApplyResult.REJECTED_UNCHANGED;
                markChanged(blockEntity);
                return BlockIntegration.ApplyResult.APPLIED;
            }
            // A full placement walks center first, then each direction. An existing part on a side
            // is reused, and otherwise the part item is added. A non-part item or a failed add
            // refunds everything funded in that part tag and marks the result partial.
            var partiallyRefunded = false;
            var registries = context.level().registryAccess();
            var parts = payload.getCompound(PARTS);
            for (var sideName : orderedPartSides()) {
                if (!parts.contains(sideName, Tag.TAG_COMPOUND)) continue;
                var side = sideFromKey(sideName);
                var partTag = parts.getCompound(sideName);
                var item = ItemStack.parseOptional(registries, partTag.getCompound(ITEM));
                if (!(item.getItem() instanceof IPartItem<?> partItem)) {
                    refundFunded(context, partTag);
                    partiallyRefunded = true;
                    continue;
                }
                var part = blockEntity.getCableBus().getPart(side);
                if (part == null) part = blockEntity.getCableBus().addPart(partItem, side, context.player());
                if (part == null) {
                    refundFunded(context, partTag);
                    partiallyRefunded = true;
                    continue;
                }
                applyPartContents(part, partTag, registries);
            }

            // A facade whose material already matches is skipped. Otherwise it is built from its
            // item and added, and a failure refunds its funded stack and marks the result partial.
            var facades = payload.getCompound(FACADES);
            for (var side : Direction.values()) {
                if (!facades.contains(side.getName(), Tag.TAG_COMPOUND)) continue;
                var item = ItemStack.parseOptional(registries, facades.getCompound(side.getName()));
                var existing = blockEntity.getFacadeContainer().getFacade(side);
                if (existing != null && InventoryUtil.isSameMaterial(existing.getItemStack(), item)) continue;
                IFacadePart facade = item.getItem() instanceof IFacadeItem facadeItem
                        ? facadeItem.createPartFromItemStack(item, side) : null;
                if (facade == null || !blockEntity.getFacadeContainer().addFacade(facade)) {
                    refundFunded(context, facades.getCompound(side.getName()));
                    partiallyRefunded = true;
                }
            }
            markChanged(blockEntity);
            return partiallyRefunded ? BlockIntegration.ApplyResult.PARTIAL_RESOURCES_SETTLED : BlockIntegration.ApplyResult.APPLIED;
        }

        @Override
        public PlacementRequirements placementRequirements(IntegrationContext.Placement context, CompoundTag payload) {
            if (payload.getInt(FORMAT_VERSION) >= 1) {
                var itemId = payload.getCompound(PARTS).getCompound(CENTER).getCompound(ITEM).getString("id");
                var item = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(itemId));
                return item instanceof IPartItem<?> ? PlacementRequirements.replaceWith(new ItemStack(item)) : PlacementRequirements.defaults();
            }
            var itemId = cableItemId(payload);
            if (itemId == null) return PlacementRequirements.defaults();
            var item = BuiltInRegistries.ITEM.get(itemId);
            return item instanceof IPartItem<?> ? PlacementRequirements.replaceWith(new ItemStack(item))
                    : PlacementRequirements.defaults();
        }

        @Override
        public boolean canReconfigure(IntegrationContext.Placement context, CompoundTag existing, CompoundTag desired) {
            if (existing.getInt(FORMAT_VERSION) < 1 || desired.getInt(FORMAT_VERSION) < 1
                    || !existing.getCompound(FACADES).equals(desired.getCompound(FACADES))) return false;
            var existingParts = existing.getCompound(PARTS);
            var desiredParts = desired.getCompound(PARTS);
            if (!existingParts.getAllKeys().equals(desiredParts.getAllKeys())) return false;
            for (var sideName : desiredParts.getAllKeys()) {
                var existingPart = existingParts.getCompound(sideName);
                var desiredPart = desiredParts.getCompound(sideName);
                if (!existingPart.getCompound(ITEM).equals(desiredPart.getCompound(ITEM))
                        || !sameOwnedResources(existingPart, desiredPart, SETTINGS)) return false;
            }
            return true;
        }

        @Override
        public CablePlacementData prepare(IntegrationContext.Cable context) {
            var payload = captureCable(context.blockEntity());
            if (!payload.getCompound(PARTS).contains(CENTER, Tag.TAG_COMPOUND)) {
                var installed = context.payload(CABLE_ID);
                if (!installed.isEmpty()) payload = installed;
            }
            return CablePlacementData.duringPlacement(centerCableOnly(payload));
        }

        @Override
        public boolean canReuse(IntegrationContext.CableReuse context) {
            return context.existing().getBlock() == context.target().getBlock();
        }

        @Override
        public CompoundTag transform(IntegrationContext.Transform context, CompoundTag payload) {
            if (payload.getInt(FORMAT_VERSION) < 1) return payload.copy();
            var result = payload.copy();
            var transformedParts = new CompoundTag();
            var parts = payload.getCompound(PARTS);
            for (var sideName : parts.getAllKeys()) {
                var side = sideFromKey(sideName);
                var newSide = side == null ? CENTER : context.transform().transform(side).getName();
                var part = parts.getCompound(sideName).copy();
                transformPartContents(part, context.transform());
                transformedParts.put(newSide, part);
            }
            result.put(PARTS, transformedParts);

            var transformedFacades = new CompoundTag();
            var facades = payload.getCompound(FACADES);
            for (var sideName : facades.getAllKeys()) {
                var side = Direction.byName(sideName);
                if (side != null) transformedFacades.put(context.transform().transform(side).getName(),
                        facades.getCompound(sideName).copy());
            }
            result.put(FACADES, transformedFacades);
            return result;
        }

        @Override
        public CompoundTag transformBlockEntity(IntegrationContext.Transform context, CompoundTag blockEntity) {
            return Ae2NbtTransform.transformCableBusDirections(blockEntity, context.transform());
        }
    }

    /**
     * Reads from and writes to the storage of the grid reached through the tool's link. Every
     * operation acts as the player.
     */
    private static final class StorageIntegration implements ItemStorageIntegration {
        @Override
        public long available(IntegrationContext.Storage context, ItemStack stack) {
            var storage = linkedStorage(context);
            var key = AEItemKey.of(stack);
            return storage == null || key == null ? 0L : storage.extract(key, Long.MAX_VALUE, Actionable.SIMULATE,
                    IActionSource.ofPlayer(context.player()));
        }

        @Override
        public List<ItemStack> variants(IntegrationContext.Storage context, ItemStack like) {
            var storage = linkedStorage(context);
            var key = AEItemKey.of(like);
            if (storage == null || key == null) return List.of();
            var result = new ArrayList<ItemStack>();
            for (var entry : storage.getAvailableStacks().findFuzzy(key, FuzzyMode.IGNORE_ALL)) {
                if (entry.getKey() instanceof AEItemKey stored && stored.getItem() == like.getItem() && entry.getLongValue() > 0) {
                    result.add(stored.toStack());
                }
            }
            return result;
        }

        @Override
        public ItemStack extract(IntegrationContext.Storage context, ItemStack required) {
            if (required.isEmpty()) return ItemStack.EMPTY;
            var target = resolve(context, required);
            if (target == null) return required;
            long extracted = target.storage().extract(target.key(), required.getCount(), Actionable.MODULATE, target.source());
            var remainder = required.copy();
            remainder.shrink((int) Math.min(extracted, required.getCount()));
            return remainder;
        }

        @Override
        public ItemStack insert(IntegrationContext.Storage context, ItemStack stack) {
            if (stack.isEmpty()) return ItemStack.EMPTY;
            var target = resolve(context, stack);
            if (target == null) return stack;
            long inserted = target.storage().insert(target.key(), stack.getCount(), Actionable.MODULATE, target.source());
            if (inserted <= 0) return stack;
            var remainder = stack.copy();
            remainder.shrink((int) Math.min(inserted, Integer.MAX_VALUE));
            return remainder;
        }

        /**
         * Returns null when there is no linked storage or the stack has no key. Exceptions and
         * linkage errors from AE2 are rethrown as StorageUnchangedException, telling callers that
         * nothing moved.
         */
        private static @Nullable StorageTarget resolve(IntegrationContext.Storage context, ItemStack stack) {
            try {
                var storage = linkedStorage(context);
                var key = storage == null ? null : AEItemKey.of(stack);
                return key == null ? null : new StorageTarget(storage, key, IActionSource.ofPlayer(context.player()));
            } catch (RuntimeException | LinkageError exception) {
                throw new StorageUnchangedException("Could not resolve the linked ME network", exception);
            }
        }
    }

    private record StorageTarget(MEStorage storage, AEItemKey key, IActionSource source) {
    }

    /**
     * Any other block entity yields an empty tag with no version. CABLE_ITEM is recorded only for
     * a center part that is a cable, and the legacy paths and placementRequirements read it.
     */
    private static CompoundTag captureCable(BlockEntity blockEntity) {
        var tag = new CompoundTag();
        if (!(blockEntity instanceof CableBusBlockEntity cableBus)) return tag;
        var registries = cableBus.getLevel().registryAccess();
        tag.putInt(FORMAT_VERSION, 1);
        var parts = new CompoundTag();
        for (var sideName : orderedPartSides()) {
            var side = sideFromKey(sideName);
            var part = cableBus.getCableBus().getPart(side);
            if (part == null) continue;
            parts.put(sideName, capturePartContents(part, registries));
            if (side == null && part instanceof ICablePart) {
                tag.putString(CABLE_ITEM, IPartItem.getId(part.getPartItem()).toString());
            }
        }
        tag.put(PARTS, parts);
        var facades = new CompoundTag();
        for (var side : Direction.values()) {
            var facade = cableBus.getFacadeContainer().getFacade(side);
            if (facade != null) facades.put(side.getName(), facade.getItemStack().save(registries));
        }
        tag.put(FACADES, facades);
        return tag;
    }

    /**
     * Stores the part's item, its memory-card settings (with patterns split out), its config, and
     * its upgrades and cells. Each section is written only when it is non-empty.
     */
    private static CompoundTag capturePartContents(IPart part, HolderLookup.Provider registries) {
        var tag = new CompoundTag();
        tag.put(ITEM, new ItemStack(part.getPartItem()).save(registries));
        var settings = DataComponentMap.builder();
        part.exportSettings(SettingsFrom.MEMORY_CARD, settings);
        var encodedSettings = encodeSettings(settings.build(), registries);
        if (!encodedSettings.isEmpty()) tag.put(SETTINGS, encodedSettings);
        if (part instanceof IConfigurableObject configurable) {
            var config = new CompoundTag();
            configurable.getConfigManager().writeToNBT(config, registries);
            if (!config.isEmpty()) tag.put(CONFIG, config);
        }
        var installables = captureInstallables(part, registries);
        if (!installables.isEmpty()) tag.put(INSTALLABLES, installables);
        return tag;
    }

    /**
     * Accepts the block only when every side's part presence and item, and every side's facade
     * presence and material, match the payload exactly.
     */
    private static boolean matchesTransferred(CableBusBlockEntity blockEntity, CompoundTag payload) {
        var registries = blockEntity.getLevel().registryAccess();
        var parts = payload.getCompound(PARTS);
        for (var sideName : orderedPartSides()) {
            var existing = blockEntity.getCableBus().getPart(sideFromKey(sideName));
            if (!parts.contains(sideName, Tag.TAG_COMPOUND)) {
                if (existing != null) return false;
                continue;
            }
            var expected = ItemStack.parseOptional(registries, parts.getCompound(sideName).getCompound(ITEM));
            if (existing == null || expected.isEmpty() || !expected.is(existing.getPartItem().asItem())) return false;
        }
        var facades = payload.getCompound(FACADES);
        IFacadeContainer facadeContainer = blockEntity.getFacadeContainer();
        for (var side : Direction.values()) {
            var existing = facadeContainer.getFacade(side);
            if (!facades.contains(side.getName(), Tag.TAG_COMPOUND)) {
                if (existing != null) return false;
                continue;
            }
            var expected = ItemStack.parseOptional(registries, facades.getCompound(side.getName()));
            if (existing == null || !InventoryUtil.isSameMaterial(existing.getItemStack(), expected)) return false;
        }
        return true;
    }

    /**
     * A legacy payload counts as applied when a center part exists. A versioned payload is
     * validated in full before anything is written, so a rejection leaves the bus untouched.
     */
    private static BlockIntegration.ApplyResult reconfigureCable(CableBusBlockEntity blockEntity, CompoundTag payload) {
        var bus = blockEntity.getCableBus();
        if (payload.getInt(FORMAT_VERSION) < 1) {
            return bus.getPart(null) != null ? BlockIntegration.ApplyResult.APPLIED
                    : BlockIntegration.ApplyResult.REJECTED_UNCHANGED;
        }
        var registries = blockEntity.getLevel().registryAccess();
        var parts = payload.getCompound(PARTS);
        for (var sideName : parts.getAllKeys()) {
            if (!orderedPartSides().contains(sideName)) return BlockIntegration.ApplyResult.REJECTED_UNCHANGED;
            var part = bus.getPart(sideFromKey(sideName));
            var desired = parts.getCompound(sideName);
            if (part == null || !ItemStack.parseOptional(registries, desired.getCompound(ITEM)).is(part.getPartItem().asItem())
                    || !sameOwnedResources(capturePartContents(part, registries), desired, SETTINGS)) {
                return BlockIntegration.ApplyResult.REJECTED_UNCHANGED;
            }
        }
        var facades = payload.getCompound(FACADES);
        for (var sideName : facades.getAllKeys()) {
            var side = Direction.byName(sideName);
            var existing = side == null ? null : blockEntity.getFacadeContainer().getFacade(side);
            if (existing == null || !InventoryUtil.isSameMaterial(existing.getItemStack(),
                    ItemStack.parseOptional(registries, facades.getCompound(sideName)))) {
                return BlockIntegration.ApplyResult.REJECTED_UNCHANGED;
            }
        }
        // Applies only settings and config to the matched parts. Patterns and installables were
        // already proven equal.
        for (var sideName : parts.getAllKeys()) {
            applyPartSettings(bus.getPart(sideFromKey(sideName)), parts.getCompound(sideName), registries);
        }
        markChanged(blockEntity);
        return BlockIntegration.ApplyResult.APPLIED;
    }

    /**
     * Compares installables and the pattern list under the given settings key. Tag equality is
     * order-sensitive, so the same patterns in a different order count as different.
     */
    private static boolean sameOwnedResources(CompoundTag existing, CompoundTag desired, String settingsKey) {
        return existing.getCompound(INSTALLABLES).equals(desired.getCompound(INSTALLABLES))
                && existing.getCompound(settingsKey).getList(PATTERNS, Tag.TAG_COMPOUND)
                .equals(desired.getCompound(settingsKey).getList(PATTERNS, Tag.TAG_COMPOUND));
    }

    /**
     * Returns an empty tag for targets without segmented inventories. Otherwise it captures
     * upgrades and cells as slot-tagged lists.
     */
    private static CompoundTag captureInstallables(Object target, HolderLookup.Provider registries) {
        var tag = new CompoundTag();
        if (!(target instanceof ISegmentedInventory inventories)) return tag;
        captureInventory(inventories.getSubInventory(ISegmentedInventory.UPGRADES), tag, UPGRADES, registries);
        captureInventory(inventories.getSubInventory(ISegmentedInventory.CELLS), tag, CELLS, registries);
        return tag;
    }

    /**
     * Each stack keeps its slot index, so gaps survive a round trip. For example, items in slots 0
     * and 3 are saved with Slot 0 and Slot 3.
     */
    private static void captureInventory(InternalInventory inventory, CompoundTag output, String key,
                                         HolderLookup.Provider registries) {
        if (inventory == null || inventory.isEmpty()) return;
        var items = new ListTag();
        for (int slot = 0; slot < inventory.size(); slot++) {
            var stack = inventory.getStackInSlot(slot);
            if (stack.isEmpty()) continue;
            var item = (CompoundTag) stack.save(registries);
            item.putInt("Slot", slot);
            items.add(item);
        }
        if (!items.isEmpty()) output.put(key, items);
    }

    /**
     * Empties the pattern list and installables but keeps their keys, so later appendFunded calls
     * add only funded entries. A settings key that is absent makes the pattern step a no-op.
     */
    private static void clearFundedContents(CompoundTag payload, String settingsKey) {
        var settings = payload.getCompound(settingsKey);
        if (settings.contains(PATTERNS, Tag.TAG_LIST)) settings.put(PATTERNS, new ListTag());
        if (payload.contains(INSTALLABLES, Tag.TAG_COMPOUND)) payload.put(INSTALLABLES, new CompoundTag());
    }

    /**
     * Attaches a requirement under the given parent component, or at top level when there is none.
     */
    private static PlacementPreparationPlan.Component component(
            PlacementPreparationPlan.Builder plan,
            PlacementPreparationPlan.@Nullable Component parent,
            ItemRequirement requirement,
            BiConsumer<CompoundTag, ItemStack> update) {
        return parent == null ? plan.component(requirement, update)
                : parent.component(requirement, update);
    }

    /**
     * Cells that implement ICellWorkbenchItem are planned through planCell so their upgrades are
     * funded separately. Every other upgrade or cell entry is one exact-item requirement.
     */
    private static void planInstallables(PlacementPreparationPlan.Builder plan,
                                         PlacementPreparationPlan.@Nullable Component parent,
                                         CompoundTag installables,
                                         Function<CompoundTag, CompoundTag> target,
                                         HolderLookup.Provider registries) {
        for (var key : List.of(UPGRADES, CELLS)) {
            for (var raw : installables.getList(key, Tag.TAG_COMPOUND)) {
                var itemTag = ((CompoundTag) raw).copy();
                var item = ItemStack.parseOptional(registries, itemTag);
                if (CELLS.equals(key) && item.getItem() instanceof ICellWorkbenchItem cell) {
                    planCell(plan, parent, itemTag, item, cell, target, registries);
                } else {
                    component(plan, parent, ItemRequirement.exact(item), (prepared, funded) -> {
                        if (!funded.isEmpty()) appendFunded(target.apply(prepared), key, itemTag, funded, registries);
                    });
                }
            }
        }
    }

    /**
     * Requests a component-free stack of the cell's item and count. The callback copies the config
     * slots and fuzzy mode from the template, then clears the funded cell's upgrades so each
     * upgrade can be funded on its own.
     */
    private static void planCell(PlacementPreparationPlan.Builder plan,
                                 PlacementPreparationPlan.@Nullable Component parent,
                                 CompoundTag itemTag,
                                 ItemStack template,
                                 ICellWorkbenchItem cell,
                                 Function<CompoundTag, CompoundTag> target,
                                 HolderLookup.Provider registries) {
        var fundedCell = new ItemStack(template.getItem(), template.getCount());
        var cellComponent = component(plan, parent, ItemRequirement.exact(fundedCell), (prepared, funded) -> {
            if (funded.isEmpty()) return;
            var sourceConfig = cell.getConfigInventory(template);
            var destinationConfig = cell.getConfigInventory(funded);
            destinationConfig.clear();
            for (int i = 0; i < Math.min(sourceConfig.size(), destinationConfig.size()); i++) {
                destinationConfig.setStack(i, sourceConfig.getStack(i));
            }
            cell.setFuzzyMode(funded, cell.getFuzzyMode(template));
            cell.getUpgrades(funded).clear();
            appendFunded(target.apply(prepared), CELLS, itemTag, funded, registries);
        });

        var upgrades = cell.getUpgrades(template);
        var requestedUpgrades = cell.getUpgrades(fundedCell);
        // Each non-empty upgrade slot becomes a child of the cell component. Its callback finds
        // the cell entry by slot, puts the upgrade into the same upgrade slot of the funded cell,
        // and saves the cell back. findSlot throws if the cell entry has not been appended yet.
        for (int slot = 0; slot < Math.min(upgrades.size(), requestedUpgrades.size()); slot++) {
            var upgrade = upgrades.getStackInSlot(slot);
            if (upgrade.isEmpty()) continue;
            int upgradeSlot = slot;
            cellComponent.component(ItemRequirement.exact(upgrade), (preparedFromCell, funded) -> {
                if (funded.isEmpty()) return;
                var cellTag = findSlot(target.apply(preparedFromCell).getList(CELLS, Tag.TAG_COMPOUND), itemTag.getInt("Slot"));
                var filledCell = ItemStack.parseOptional(registries, cellTag.getCompound(FUNDED_ITEM));
                cell.getUpgrades(filledCell).setItemDirect(upgradeSlot, funded);
                cellTag.put(FUNDED_ITEM, filledCell.save(registries));
            });
        }
    }

    /**
     * Finds the list entry whose Slot equals the given slot, and throws when none exists.
     */
    private static CompoundTag findSlot(ListTag items, int slot) {
        for (var tag : items) {
            var compound = (CompoundTag) tag;
            if (compound.getInt("Slot") == slot) return compound;
        }
        throw new IllegalStateException("Funded cell is missing its declared slot " + slot);
    }

    /**
     * getList returns a fresh list when the key is absent, so the list is always put back into the
     * target.
     */
    private static void appendFunded(CompoundTag target,
                                     String key,
                                     CompoundTag template,
                                     ItemStack funded,
                                     HolderLookup.Provider registries) {
        var tag = template.copy();
        tag.put(FUNDED_ITEM, funded.save(registries));
        var list = target.getList(key, Tag.TAG_COMPOUND);
        list.add(tag);
        target.put(key, list);
    }

    private static void applyInstallables(Object target, CompoundTag installables, HolderLookup.Provider registries) {
        if (!(target instanceof ISegmentedInventory inventories) || installables == null) return;
        applyInventory(inventories.getSubInventory(ISegmentedInventory.UPGRADES),
                installables.getList(UPGRADES, Tag.TAG_COMPOUND), registries);
        applyInventory(inventories.getSubInventory(ISegmentedInventory.CELLS),
                installables.getList(CELLS, Tag.TAG_COMPOUND), registries);
    }

    /**
     * Clears the inventory first, so slots not listed end up empty. FUNDED_ITEM is placed in
     * preference to the template, and out-of-range slots are ignored.
     */
    private static void applyInventory(InternalInventory inventory, ListTag items, HolderLookup.Provider registries) {
        if (inventory == null) return;
        inventory.clear();
        for (var raw : items) {
            var itemTag = (CompoundTag) raw;
            int slot = itemTag.getInt("Slot");
            if (slot >= 0 && slot < inventory.size()) {
                var source = itemTag.contains(FUNDED_ITEM, Tag.TAG_COMPOUND)
                        ? ItemStack.parseOptional(registries, itemTag.getCompound(FUNDED_ITEM))
                        : ItemStack.parseOptional(registries, itemTag);
                inventory.setItemDirect(slot, source);
            }
        }
    }

    /**
     * Each pattern may be funded by the encoded pattern itself or, as a fallback, by the same
     * count of blank patterns.
     */
    private static void planPatterns(PlacementPreparationPlan.Builder plan,
                                     PlacementPreparationPlan.@Nullable Component parent,
                                     CompoundTag settings,
                                     Function<CompoundTag, CompoundTag> target,
                                     HolderLookup.Provider registries) {
        for (var raw : settings.getList(PATTERNS, Tag.TAG_COMPOUND)) {
            var patternTag = ((CompoundTag) raw).copy();
            var pattern = ItemStack.parseOptional(registries, patternTag);
            var fallback = AEItems.BLANK_PATTERN.stack(pattern.getCount());
            component(plan, parent, ItemRequirement.withFallback(pattern, fallback), (prepared, funded) -> {
                if (!funded.isEmpty()) appendFunded(target.apply(prepared), PATTERNS, patternTag, funded, registries);
            });
        }
    }

    /**
     * Clears the pattern inventory and places each entry's own item tag at its recorded slot.
     * Slots outside the inventory are skipped.
     */
    private static void applyPatterns(Object candidate, ListTag patternTags, HolderLookup.Provider registries) {
        if (!(candidate instanceof PatternContainer container)) return;
        var inventory = container.getTerminalPatternInventory();
        inventory.clear();
        for (var raw : patternTags) {
            var tag = (CompoundTag) raw;
            int slot = tag.getInt("Slot");
            if (slot >= 0 && slot < inventory.size()) {
                inventory.setItemDirect(slot, ItemStack.parseOptional(registries, tag));
            }
        }
    }

    /**
     * Applies settings and config first, then patterns, then installables.
     */
    private static void applyPartContents(IPart part, CompoundTag data, HolderLookup.Provider registries) {
        applyPartSettings(part, data, registries);
        if (data.contains(SETTINGS, Tag.TAG_COMPOUND)) {
            applyPatterns(part, data.getCompound(SETTINGS).getList(PATTERNS, Tag.TAG_COMPOUND), registries);
        }
        applyInstallables(part, data.getCompound(INSTALLABLES), registries);
    }

    /**
     * Patterns are removed from the copy before import, so memory-card import handles settings
     * only.
     */
    private static void applyPartSettings(IPart part, CompoundTag data, HolderLookup.Provider registries) {
        if (data.contains(SETTINGS, Tag.TAG_COMPOUND)) {
            var settings = data.getCompound(SETTINGS).copy();
            settings.remove(PATTERNS);
            part.importSettings(SettingsFrom.MEMORY_CARD, decodeSettings(settings, registries), null);
        }
        if (data.contains(CONFIG, Tag.TAG_COMPOUND) && part instanceof IConfigurableObject configurable) {
            configurable.getConfigManager().readFromNBT(data.getCompound(CONFIG), registries);
        }
    }

    private static void transformPartContents(CompoundTag part, DirectionTransform transform) {
        if (part.contains(SETTINGS, Tag.TAG_COMPOUND)) {
            part.put(SETTINGS, transformAeTag(part.getCompound(SETTINGS), transform));
        }
        if (part.contains(CONFIG, Tag.TAG_COMPOUND)) {
            part.put(CONFIG, transformAeTag(part.getCompound(CONFIG), transform));
        }
    }

    /**
     * Walks every nested compound and list, refunding each FUNDED_ITEM it finds. For example, a
     * funded part holding two funded upgrades refunds three stacks.
     */
    private static void refundFunded(IntegrationContext.Apply context, Tag value) {
        if (value instanceof CompoundTag compound) {
            if (compound.contains(FUNDED_ITEM, Tag.TAG_COMPOUND)) {
                context.refund(ItemStack.parseOptional(context.level().registryAccess(),
                        compound.getCompound(FUNDED_ITEM)));
            }
            for (var key : compound.getAllKeys()) {
                if (!FUNDED_ITEM.equals(key)) {
                    var child = compound.get(key);
                    if (child != null) refundFunded(context, child);
                }
            }
        } else if (value instanceof ListTag list) {
            for (var child : list) refundFunded(context, child);
        }
    }

    /**
     * An existing center part counts as success. Otherwise the part item is looked up from
     * CABLE_ITEM and added at the center, and success depends on that add.
     */
    private static boolean applyLegacyCable(CableBusBlockEntity blockEntity,
                                            IntegrationContext.Apply context, CompoundTag payload) {
        if (blockEntity.getCableBus().getPart(null) != null) return true;
        var itemId = cableItemId(payload);
        var partItem = itemId == null ? null : IPartItem.byId(itemId);
        if (partItem == null) return false;
        var part = blockEntity.getCableBus().addPart(partItem, null, context.player());
        if (part != null) markChanged(blockEntity);
        return part != null;
    }

    /**
     * CENTER first, then the six directions in enum order, so the cable is placed before any side
     * part.
     */
    private static List<String> orderedPartSides() {
        var result = new ArrayList<String>();
        result.add(CENTER);
        for (var side : Direction.values()) result.add(side.getName());
        return List.copyOf(result);
    }

    private static @Nullable Direction sideFromKey(String key) {
        return CENTER.equals(key) ? null : Direction.byName(key);
    }

    private static @Nullable ResourceLocation cableItemId(CompoundTag payload) {
        return payload.contains(CABLE_ITEM, Tag.TAG_STRING)
                ? ResourceLocation.tryParse(payload.getString(CABLE_ITEM)) : null;
    }

    /**
     * Keeps only the version, CABLE_ITEM and the center part's item. Settings, config,
     * installables, side parts and facades are dropped.
     */
    private static CompoundTag centerCableOnly(CompoundTag payload) {
        if (payload.getInt(FORMAT_VERSION) < 1) return payload.copy();
        var result = new CompoundTag();
        result.putInt(FORMAT_VERSION, 1);
        if (payload.contains(CABLE_ITEM, Tag.TAG_STRING)) result.putString(CABLE_ITEM, payload.getString(CABLE_ITEM));
        var parts = payload.getCompound(PARTS);
        var center = parts.getCompound(CENTER);
        if (!center.isEmpty()) {
            var preservedParts = new CompoundTag();
            var preservedCenter = new CompoundTag();
            preservedCenter.put(ITEM, center.getCompound(ITEM).copy());
            preservedParts.put(CENTER, preservedCenter);
            result.put(PARTS, preservedParts);
        }
        return result;
    }

    /**
     * Stores the dimension id and block coordinates of the linked access point in the tool state.
     */
    private static void writeLink(ItemStack stack, GlobalPos pos) {
        var tag = new CompoundTag();
        tag.putString(LINK_DIMENSION, pos.dimension().location().toString());
        tag.putInt(LINK_X, pos.pos().getX());
        tag.putInt(LINK_Y, pos.pos().getY());
        tag.putInt(LINK_Z, pos.pos().getZ());
        ToolState.get(stack).setAeLinkTag(tag);
    }

    /**
     * Returns the node only when the tool is a manipulator with a complete link, the dimension is
     * the player's current level, the block there is an active wireless access point, and the
     * player is within range. For example, a range of 16 allows a squared distance up to 256. The
     * node's grid must also be non-null.
     */
    private static @Nullable IWirelessAccessPoint linkedAccessPoint(IntegrationContext.Storage context) {
        if (!(context.tool().getItem() instanceof ManipulatorItem)) return null;
        var tag = ToolState.get(context.tool()).aeLinkTag();
        if (!tag.contains(LINK_DIMENSION) || !tag.contains(LINK_X) || !tag.contains(LINK_Y) || !tag.contains(LINK_Z)) {
            return null;
        }
        var dimensionId = ResourceLocation.tryParse(tag.getString(LINK_DIMENSION));
        if (dimensionId == null || context.player().getServer() == null) return null;
        var dimension = ResourceKey.<Level>create(Registries.DIMENSION, dimensionId);
        var level = context.player().getServer().getLevel(dimension);
        if (level == null || level != context.player().level()) return null;

        var pos = new BlockPos(tag.getInt(LINK_X), tag.getInt(LINK_Y), tag.getInt(LINK_Z));
        if (!(level.getBlockEntity(pos) instanceof IWirelessAccessPoint node) || !node.isActive()) return null;
        double range = node.getRange();
        if (context.player().blockPosition().distSqr(pos) > range * range) return null;
        return node.getGrid() == null ? null : node;
    }

    private static @Nullable IGrid linkedGrid(IntegrationContext.Storage context) {
        var node = linkedAccessPoint(context);
        return node == null ? null : node.getGrid();
    }

    private static @Nullable MEStorage linkedStorage(IntegrationContext.Storage context) {
        var grid = linkedGrid(context);
        return grid == null ? null : grid.getStorageService().getInventory();
    }

    /**
     * AE2 block entities are both marked for update and saved, while any other block entity is
     * only marked changed. null is ignored.
     */
    private static void markChanged(@Nullable BlockEntity blockEntity) {
        if (blockEntity instanceof AEBaseBlockEntity base) {
            base.markForUpdate();
            base.saveChanges();
        } else if (blockEntity != null) {
            blockEntity.setChanged();
        }
    }

    private static HolderLookup.Provider serverRegistries() {
        var server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? RegistryAccess.EMPTY : server.registryAccess();
    }

    /**
     * Encodes the component map and then replaces the exported-pattern component with a
     * slot-tagged PATTERNS list that skips empty slots. getOrThrow throws if encoding fails.
     */
    private static CompoundTag encodeSettings(DataComponentMap settings, HolderLookup.Provider registries) {
        var tag = (CompoundTag) DataComponentMap.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), settings)
                .getOrThrow();
        tag.remove(EXPORTED_PATTERNS);
        var patterns = settings.get(AEComponents.EXPORTED_PATTERNS);
        if (patterns != null) {
            var items = new ListTag();
            for (int i = 0; i < patterns.getSlots(); i++) {
                var stack = patterns.getStackInSlot(i);
                if (!stack.isEmpty()) {
                    var item = (CompoundTag) stack.save(registries);
                    item.putInt("Slot", i);
                    items.add(item);
                }
            }
            if (!items.isEmpty()) tag.put(PATTERNS, items);
        }
        return tag;
    }

    /**
     * Decodes a settings tag from which PATTERNS has already been removed. getOrThrow throws on a
     * malformed tag.
     */
    private static DataComponentMap decodeSettings(CompoundTag tag, HolderLookup.Provider registries) {
        return DataComponentMap.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag).getOrThrow();
    }

    /**
     * Rotates the forward and up strings on a copy, then rotates the cable-bus directions through
     * Ae2NbtTransform.
     */
    private static CompoundTag transformAeTag(CompoundTag input, DirectionTransform transform) {
        var output = input.copy();
        transformDirectionString(output, transform, "forward");
        transformDirectionString(output, transform, "up");
        return Ae2NbtTransform.transformCableBusDirections(output, transform);
    }

    /**
     * Compares the stored direction case-insensitively by lowercasing it first. A value that is
     * not a direction name is left unchanged.
     */
    private static void transformDirectionString(CompoundTag tag, DirectionTransform transform, String key) {
        if (!tag.contains(key, Tag.TAG_STRING)) return;
        var value = Direction.byName(tag.getString(key).toLowerCase(Locale.ROOT));
        if (value != null) tag.putString(key, transform.transform(value).getName());
    }
}
