/*
 * Copies Laser IO block state out of the world and writes it back, using two BlockIntegration
 * instances that are each registered for the node, connector and advanced connector blocks.
 * NodeIntegration handles laser colour, wrench alpha and, for nodes, the cards, filters and
 * overclockers on each side. LinksIntegration handles laser connections, stored as offsets
 * relative to the block and packed into sorted long arrays. A payload goes through capture, then
 * transform, which remaps side names, sneaky directions and offsets, then preparation, which turns
 * items into requirements, and finally apply. The shared static helpers read and write the nested
 * layout sides/direction/cards/slot holding card, filter and overclockers.
 */
package lu.zendarix.matter_manipulator.common.integration.laserio;

import com.direwolf20.laserio.common.blockentities.LaserNodeBE;
import com.direwolf20.laserio.common.blockentities.basebe.BaseLaserBE;
import com.direwolf20.laserio.common.items.cards.BaseCard;
import com.direwolf20.laserio.common.items.cards.CardEnergy;
import com.direwolf20.laserio.common.items.cards.CardFluid;
import com.direwolf20.laserio.common.items.cards.CardItem;
import com.direwolf20.laserio.common.items.filters.BaseFilter;
import com.direwolf20.laserio.common.items.upgrades.OverclockerCard;
import com.direwolf20.laserio.common.items.upgrades.OverclockerNode;
import com.direwolf20.laserio.setup.Config;
import com.direwolf20.laserio.setup.LaserIODataComponents;
import com.direwolf20.laserio.setup.Registration;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import lu.zendarix.matter_manipulator.api.BlockIntegration;
import lu.zendarix.matter_manipulator.api.DirectionTransform;
import lu.zendarix.matter_manipulator.api.IntegrationContext;
import lu.zendarix.matter_manipulator.api.IntegrationRegistrar;
import lu.zendarix.matter_manipulator.api.ItemRequirement;
import lu.zendarix.matter_manipulator.api.PlacementPreparationPlan;
import lu.zendarix.matter_manipulator.api.PlacementPurpose;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Laser IO stores node configuration and laser links directly in block entities.
 */
public final class LaserIoIntegration {
    /**
     * Ids under which register installs the two integrations; both cover the same three blocks.
     */
    public static final ResourceLocation NODE_ID = ResourceLocation.fromNamespaceAndPath("laserio", "node");
    public static final ResourceLocation LINKS_ID = ResourceLocation.fromNamespaceAndPath("laserio", "links");

    // Abstract Laser BE data.
    static final String COLOR = "laserColor";
    /**
     * Written by captureNode and read back in NodeIntegration.apply; COLOR holds a packed ARGB
     * int.
     */
    static final String WRENCH_ALPHA = "wrenchAlpha";
    // Laser Node data.
    static final String SIDES = "sides";
    /**
     * Payload keys for the nested card layout; LINKS and RENDERED hold sorted packed offsets.
     */
    static final String CARDS = "cards";
    static final String CARD = "card";
    static final String FILTER = "filter";
    static final String OVERCLOCKERS = "overclockers";
    /**
     * RENDERED is always a subset of LINKS, because capture filters rendered connections against
     * the real connection list.
     */
    static final String LINKS = "links";
    static final String RENDERED = "rendered";
    // Persistent fields.
    private static final String CONNECTIONS = "connections";
    /**
     * Block entity list keys; each entry's "pos" compound is read as an offset from the node,
     * never as a world position.
     */
    private static final String RENDERED_CONNECTIONS = "renderedConnections";
    /**
     * Dropped on relocation so the moved block entity does not carry its old world position.
     */
    private static final String MY_WORLD_POS = "myWorldPos";
    /**
     * Compound with "dimension" and "blockpos" entries, remapped by relocateBlockEntity only when
     * the dimension matches.
     */
    private static final String PARTNER = "partnerDimPos";
    private static final String COMPONENTS = "components";
    /**
     * Data component whose byte value is a Direction ordinal, rewritten by remapSneaky when the
     * structure is transformed.
     */
    private static final String SNEAKY = "laserio:card_sneaky";
    /**
     * Combined with a Direction ordinal, as in INVENTORY + 2 for north, to name a per-side
     * inventory in block entity NBT.
     */
    private static final String INVENTORY = "Inventory";
    /**
     * Side inventory slots 0 to 8 hold cards, and slot 9 holds the node overclockers.
     */
    private static final int OVERCLOCKER_SLOT = 9;

    /**
     * Static holder only; it is never instantiated.
     */
    private LaserIoIntegration() {
    }

    /**
     * Both integrations are bound to all three blocks, so connectors also get colour capture and
     * link handling.
     */
    public static void register(IntegrationRegistrar registrar) {
        var node = Registration.LaserNode.get();
        var connector = Registration.LaserConnector.get();
        var advanced = Registration.LaserConnectorAdv.get();
        registrar.block(NODE_ID, new NodeIntegration(), node, connector, advanced);
        registrar.block(LINKS_ID, new LinksIntegration(), node, connector, advanced);
    }

    /**
     * Handles colour and the card contents of each side. Connectors carry only colour and wrench
     * alpha.
     */
    private static final class NodeIntegration implements BlockIntegration {
        @Override
        public CompoundTag capture(IntegrationContext.Capture context) {
            // Any block entity that is not a laser yields an empty payload.
            return context.blockEntity() instanceof BaseLaserBE laser
                    ? captureNode(laser, context.level().registryAccess()) : new CompoundTag();
        }

        @Override
        public CompoundTag transform(IntegrationContext.Transform context, CompoundTag payload) {
            // The deep copy keeps every key except SIDES, which is rebuilt below with the side
            // names remapped.
            var transformed = payload.copy();
            if (!payload.contains(SIDES)) return transformed;
            var sides = payload.getCompound(SIDES);
            var output = new CompoundTag();
            for (var key : sides.getAllKeys()) {
                var direction = Direction.byName(key);
                // Copying the side before remapping means remapSneaky mutates only the output,
                // never the caller's payload.
                var side = sides.getCompound(key).copy();
                var cards = side.getCompound(CARDS);
                for (var slot : cards.getAllKeys()) {
                    remapSneaky(cards.getCompound(slot).getCompound(CARD), context.transform());
                }
                // Side names that do not parse as a Direction are kept unchanged; for example, if
                // north maps to east, the "north" entry is stored under "east".
                output.put(direction == null ? key : context.transform().transform(direction).getName(), side);
            }
            transformed.put(SIDES, output);
            return transformed;
        }

        /**
         * Only nodes keep per-side inventories in their block entity NBT, so connectors skip this
         * pass.
         */
        @Override
        public boolean transformsBlockEntity(BlockState state) {
            return state.is(Registration.LaserNode.get());
        }

        @Override
        public CompoundTag transformBlockEntity(IntegrationContext.Transform context, CompoundTag blockEntity) {
            // Two passes are needed. If inventories were written back in the same loop, moving
            // north (ordinal 2) to east (ordinal 5) would overwrite Inventory5 before east's own
            // inventory had been read.
            var inventories = new CompoundTag[Direction.values().length];
            for (var direction : Direction.values()) {
                var key = INVENTORY + direction.ordinal();
                if (blockEntity.contains(key, Tag.TAG_COMPOUND)) {
                    inventories[direction.ordinal()] = blockEntity.getCompound(key);
                    blockEntity.remove(key);
                }
            }
            for (var direction : Direction.values()) {
                var inventory = inventories[direction.ordinal()];
                if (inventory == null) continue;
                // The sneaky direction stored on each card is remapped along with the inventory's
                // side.
                var items = inventory.getList("Items", Tag.TAG_COMPOUND);
                for (int i = 0; i < items.size(); i++) {
                    remapSneaky(items.getCompound(i), context.transform());
                }
                blockEntity.put(INVENTORY + context.transform().transform(direction).ordinal(), inventory);
            }
            return blockEntity;
        }

        @Override
        public PlacementPreparationPlan preparation(IntegrationContext.Preparation context, CompoundTag payload) {
            var sides = payload.getCompound(SIDES);
            // Nothing on any side means no item requirements, so the payload goes through as it
            // is.
            if (sides.isEmpty()) return PlacementPreparationPlan.unchanged(payload);
            var registries = ServerLifecycleHooks.getCurrentServer().registryAccess();
            var unfunded = payload.copy();
            unfunded.remove(SIDES);
            var plan = PlacementPreparationPlan.builder(unfunded);
            for (String side : sides.getAllKeys()) {
                var sideTag = sides.getCompound(side);
                var cards = sideTag.getCompound(CARDS);
                for (String slot : cards.getAllKeys()) {
                    var entry = cards.getCompound(slot);
                    var card = stack(registries, entry, CARD);
                    // A missing or unparsable card is skipped together with its filter and
                    // overclockers.
                    if (card.isEmpty()) continue;
                    // Accepts either the exact captured card or a plain stack of the same item.
                    // The returned component is the parent for the card's filter and overclockers.
                    var parent = plan.component(ItemRequirement.withFallback(card, new ItemStack(card.getItem())), (applied, acquired) -> {
                        if (!acquired.isEmpty()) {
                            var funded = new CompoundTag();
                            funded.put(CARD, entry.getCompound(CARD).copy());
                            // The funded entry holds only the card tag; the filter and overclocker
                            // callbacks add their own keys to this same entry.
                            child(child(child(applied, SIDES), side), CARDS).put(slot, funded);
                        }
                    });
                    var filter = stack(registries, entry, FILTER);
                    if (!filter.isEmpty()) {
                        parent.component(ItemRequirement.withFallback(filter, new ItemStack(filter.getItem()))
                                .withVariants(LaserIoIntegration::isBlankFilter), (applied, acquired) -> {
                            if (!acquired.isEmpty()) cardEntry(applied, side, slot).put(FILTER, entry.getCompound(FILTER).copy());
                        });
                    }
                    var overclockers = stack(registries, entry, OVERCLOCKERS);
                    // Each overclocker is a separate one-item requirement, and addOne counts
                    // acquisitions back up; for example, three acquired give a stack of 3.
                    for (int i = 0; i < overclockers.getCount(); i++) {
                        parent.component(ItemRequirement.exact(overclockers.copyWithCount(1)), (applied, acquired) ->
                                addOne(registries, cardEntry(applied, side, slot), acquired));
                    }
                }
                var overclockers = stack(registries, sideTag, OVERCLOCKERS);
                for (int i = 0; i < overclockers.getCount(); i++) {
                    // Node-level overclockers sit directly under the side and are not children of
                    // any card component.
                    plan.component(ItemRequirement.exact(overclockers.copyWithCount(1)), (applied, acquired) ->
                            addOne(registries, child(child(applied, SIDES), side), acquired));
                }
            }
            return plan.build();
        }

        @Override
        public ApplyResult apply(IntegrationContext.Apply context, CompoundTag payload) {
            if (!(context.blockEntity() instanceof BaseLaserBE laser)) return ApplyResult.REJECTED_UNCHANGED;
            var registries = context.level().registryAccess();
            if (context.purpose() == PlacementPurpose.MOVE_TRANSFER) {
                return captureNode(laser, registries).equals(payload)
                        ? ApplyResult.APPLIED : ApplyResult.REJECTED_UNCHANGED;
            }
            if (laser instanceof LaserNodeBE node) {
                boolean reconfigure = context.purpose() == PlacementPurpose.RECONFIGURE;
                // Reconfiguring is allowed only when the existing node holds the same item ids and
                // counts as the payload.
                if (reconfigure && !sameItems(captureNode(node, registries), payload)) {
                    return ApplyResult.REJECTED_UNCHANGED;
                }
                var installs = installs(registries, payload);
                // For a fresh placement every insert is simulated first, so a single slot that
                // would not accept its stack rejects the whole apply before anything is inserted.
                if (!reconfigure) {
                    for (var install : installs) {
                        var handler = node.nodeSideCaches[install.side().ordinal()].itemHandler;
                        if (!handler.insertItem(install.slot(), install.stack(), true).isEmpty()) return ApplyResult.REJECTED_UNCHANGED;
                    }
                }
                for (var install : installs) {
                    var handler = node.nodeSideCaches[install.side().ordinal()].itemHandler;
                    // Reconfigure overwrites slots directly, because the matching items are
                    // already present.
                    if (reconfigure) handler.setStackInSlot(install.slot(), install.stack());
                    else handler.insertItem(install.slot(), install.stack(), false);
                }
            }
            // Colour is set last and only after any installs succeed, since every rejection path
            // returns earlier.
            if (payload.contains(COLOR)) {
                laser.setColor(new Color(payload.getInt(COLOR), true), payload.getInt(WRENCH_ALPHA));
            }
            return ApplyResult.APPLIED;
        }

        @Override
        public boolean canReconfigure(IntegrationContext.Placement context, CompoundTag existing, CompoundTag desired) {
            return sameItems(existing, desired);
        }
    }

    /**
     * Captures and restores laser connections as offsets relative to the block, limited to peers
     * inside the selection.
     */
    private static final class LinksIntegration implements BlockIntegration {
        @Override
        public CompoundTag capture(IntegrationContext.Capture context) {
            if (!(context.blockEntity() instanceof BaseLaserBE laser)) return new CompoundTag();
            // With no selection every offset passes; otherwise the absolute peer position must lie
            // inside the selection.
            Predicate<BlockPos> acceptable = relative -> context.selection() == null || context.inSelection(context.pos().offset(relative));
            return links(
                    laser.getConnections().stream()
                            .filter(acceptable)
                            .toList(),
                    laser.getRenderedConnections().stream()
                            .filter(pos -> laser.getConnections().contains(pos) && acceptable.test(pos))
                            .toList());
        }

        @Override
        public CompoundTag transform(IntegrationContext.Transform context, CompoundTag payload) {
            // An empty payload has no links, so a copy is returned. Otherwise every offset is
            // transformed and links re-sorts the result.
            if (payload.isEmpty()) return payload.copy();
            var transform = context.transform();
            return links(
                    offsets(payload, LINKS).stream().map(transform::transformOffset).toList(),
                    offsets(payload, RENDERED).stream().map(transform::transformOffset).toList());
        }

        @Override
        public CompoundTag transformBlockEntity(IntegrationContext.Transform context, CompoundTag blockEntity) {
            // Stored positions are treated as offsets and transformed like payload offsets. An
            // entry with no readable pos is read as ZERO.
            for (var key : List.of(CONNECTIONS, RENDERED_CONNECTIONS)) {
                var list = blockEntity.getList(key, Tag.TAG_COMPOUND);
                for (int i = 0; i < list.size(); i++) {
                    var entry = list.getCompound(i);
                    var offset = NbtUtils.readBlockPos(entry, "pos").orElse(BlockPos.ZERO);
                    entry.put("pos", NbtUtils.writeBlockPos(context.transform().transformOffset(offset)));
                }
            }
            return blockEntity;
        }

        @Override
        public boolean relocatesBlockEntity(BlockState state) {
            return true;
        }

        @Override
        public CompoundTag relocateBlockEntity(IntegrationContext.Relocation context, CompoundTag blockEntity) {
            // Connections whose target has no destination in the move are dropped, so no link
            // points at a block that stayed behind.
            blockEntity.remove(MY_WORLD_POS);
            for (String key : List.of(CONNECTIONS, RENDERED_CONNECTIONS)) {
                var list = blockEntity.getList(key, Tag.TAG_COMPOUND);
                list.removeIf(entry -> {
                    var target = context.source().offset(NbtUtils.readBlockPos((CompoundTag) entry, "pos").orElse(BlockPos.ZERO));
                    return context.destinationOf(target) == null;
                });
            }
            // A partner in another dimension is left as is; a same-dimension partner is remapped
            // to its destination or removed when it has none.
            var partner = blockEntity.getCompound(PARTNER);
            if (blockEntity.contains(PARTNER, Tag.TAG_COMPOUND)
                    && partner.getString("dimension").equals(context.dimension().location().toString())) {
                var target = NbtUtils.readBlockPos(partner, "blockpos").map(context::destinationOf).orElse(null);
                if (target == null) blockEntity.remove(PARTNER);
                else partner.put("blockpos", NbtUtils.writeBlockPos(target));
            }
            return blockEntity;
        }

        @Override
        public ApplyResult apply(IntegrationContext.Apply context, CompoundTag payload) {
            if (!(context.blockEntity() instanceof BaseLaserBE laser)) return ApplyResult.REJECTED_UNCHANGED;
            if (context.purpose() == PlacementPurpose.MOVE_TRANSFER) {
                // Recaptures through a fresh Capture context and accepts the move only if the
                // result equals the payload exactly.
                var exact = capture(new IntegrationContext.Capture(context.level(), context.pos(), context.state()));
                return exact.equals(payload) ? ApplyResult.APPLIED : ApplyResult.REJECTED_UNCHANGED;
            }
            // A rendered offset means this laser adds the connection itself; otherwise the peer
            // adds it back toward this block.
            var renderedOffsets = new HashSet<>(offsets(payload, RENDERED));
            for (var relative : offsets(payload, LINKS)) {
                var peerPos = context.pos().offset(relative);
                // Unloaded peers, peers already connected and peers that are not lasers are
                // skipped, so applying twice does not duplicate links.
                if (!context.level().isLoaded(peerPos) || laser.isNodeConnected(peerPos)) continue;
                if (!(context.level().getBlockEntity(peerPos) instanceof BaseLaserBE peer)) continue;
                if (renderedOffsets.contains(relative)) laser.addConnection(peerPos, peer);
                else peer.addConnection(context.pos(), laser);
            }
            return ApplyResult.APPLIED;
        }

        @Override
        public boolean canReconfigure(IntegrationContext.Placement context, CompoundTag existing, CompoundTag desired) {
            // Links can be reapplied over any existing state, since apply only adds missing
            // connections.
            return true;
        }

        @Override
        public Set<BlockPos> additionalChangedPositions(IntegrationContext.SideEffects context, CompoundTag payload) {
            var laser = context.blockEntity() instanceof BaseLaserBE value ? value : null;
            var positions = new HashSet<BlockPos>();
            for (var relative : offsets(payload, LINKS)) {
                var peerPos = context.pos().offset(relative);
                if (!context.level().isLoaded(peerPos)) {
                    positions.add(peerPos);
                } else if (context.level().getBlockEntity(peerPos) instanceof BaseLaserBE && (laser == null || !laser.isNodeConnected(peerPos))) {
                    positions.add(peerPos);
                }
            }
            return positions;
        }
    }

    private static CompoundTag captureNode(BaseLaserBE laser, HolderLookup.Provider registries) {
        // getRGB keeps the alpha channel, and apply rebuilds it with new Color(int, true), so
        // colour round-trips unchanged.
        var tag = new CompoundTag();
        tag.putInt(COLOR, laser.getColor().getRGB());
        tag.putInt(WRENCH_ALPHA, laser.getWrenchAlpha());
        if (!(laser instanceof LaserNodeBE node)) return tag;
        var sides = new CompoundTag();
        for (var direction : Direction.values()) {
            var handler = node.nodeSideCaches[direction.ordinal()].itemHandler;
            var side = new CompoundTag();
            var cards = new CompoundTag();
            // Only slots 0 to 8 that hold a BaseCard are recorded, keyed by the slot number as a
            // string.
            for (int slot = 0; slot < OVERCLOCKER_SLOT; slot++) {
                var stack = handler.getStackInSlot(slot);
                if (stack.getItem() instanceof BaseCard) cards.put(Integer.toString(slot), captureCard(registries, stack));
            }
            if (!cards.isEmpty()) side.put(CARDS, cards);
            var overclockers = handler.getStackInSlot(OVERCLOCKER_SLOT);
            if (overclockers.getItem() instanceof OverclockerNode) side.put(OVERCLOCKERS, overclockers.save(registries));
            // Empty sides and an empty SIDES are omitted, so capture equality in apply compares
            // equally minimal tags.
            if (!side.isEmpty()) sides.put(direction.getName(), side);
        }
        if (!sides.isEmpty()) tag.put(SIDES, sides);
        return tag;
    }

    private static CompoundTag captureCard(HolderLookup.Provider registries, ItemStack stack) {
        // Filters and card overclockers are stored apart from the card. The card is saved without
        // its ITEMSTACK_HANDLER component so its contents are not held twice; if several filters
        // are present, the last one read wins.
        var entry = new CompoundTag();
        var inventory = BaseCard.getInventory(stack);
        for (int i = 0; i < inventory.getSlots(); i++) {
            var held = inventory.getStackInSlot(i);
            if (held.getItem() instanceof BaseFilter) entry.put(FILTER, held.save(registries));
            else if (held.getItem() instanceof OverclockerCard) entry.put(OVERCLOCKERS, held.save(registries));
        }
        var card = stack.copy();
        card.remove(LaserIODataComponents.ITEMSTACK_HANDLER);
        entry.put(CARD, card.save(registries));
        return entry;
    }

    /**
     * One stack to place into a given slot of a given side's item handler.
     */
    private record Install(Direction side, int slot, ItemStack stack) {
    }

    /**
     * Rebuilds ready-to-insert stacks from the payload: the filter goes into card inventory slot 0
     * and overclockers into slot 1, and the card settings are then clamped to that overclocker
     * count.
     */
    private static List<Install> installs(HolderLookup.Provider registries, CompoundTag payload) {
        var installs = new ArrayList<Install>();
        var sides = payload.getCompound(SIDES);
        for (var side : sides.getAllKeys()) {
            var direction = Direction.byName(side);
            // Side keys that do not parse as a Direction produce no installs.
            if (direction == null) continue;
            var sideTag = sides.getCompound(side);
            var cards = sideTag.getCompound(CARDS);
            for (var slot : cards.getAllKeys()) {
                var entry = cards.getCompound(slot);
                var card = stack(registries, entry, CARD);
                if (card.isEmpty()) continue;
                var overclockers = stack(registries, entry, OVERCLOCKERS);
                var inventory = BaseCard.getInventory(card);
                if (entry.contains(FILTER)) inventory.setStackInSlot(0, stack(registries, entry, FILTER));
                if (!overclockers.isEmpty()) inventory.setStackInSlot(1, overclockers);
                clamp(card, overclockers.getCount());
                installs.add(new Install(direction, Integer.parseInt(slot), card));
            }
            var overclockers = stack(registries, sideTag, OVERCLOCKERS);
            // Node overclockers are installed into the dedicated slot 9.
            if (!overclockers.isEmpty()) installs.add(new Install(direction, OVERCLOCKER_SLOT, overclockers));
        }
        return installs;
    }

    /**
     * Lowers settings to the limits allowed by the overclocker count. The minimum ticks are max(20
     * - 5n, 1), giving 20 for n=0, 10 for n=2 and 1 for n=4. The item maximum is max(16n, 8),
     * giving 8 for n=0 and 32 for n=2.
     */
    private static void clamp(ItemStack card, int overclockers) {
        int minimumTicks = Math.max(20 - overclockers * 5, 1);
        if (card.getItem() instanceof CardItem) {
            int maximum = Math.max(overclockers * 16, 8);
            if (CardItem.getItemExtractAmt(card) > maximum) CardItem.setItemExtractAmt(card, (byte) maximum);
            if (BaseCard.getExtractSpeed(card) < minimumTicks) BaseCard.setExtractSpeed(card, minimumTicks);
        } else if (card.getItem() instanceof CardFluid) {
            // Fluid limits come from the Laser IO config: n times the per-overclocker amount, but
            // never below the base amount.
            int maximum = Math.max(overclockers * Config.MULTIPLIER_MILLI_BUCKETS_FLUID.get(), Config.BASE_MILLI_BUCKETS_FLUID.get());
            if (CardFluid.getFluidExtractAmt(card) > maximum) CardFluid.setFluidExtractAmt(card, maximum);
            if (BaseCard.getExtractSpeed(card) < minimumTicks) BaseCard.setExtractSpeed(card, minimumTicks);
        } else if (card.getItem() instanceof CardEnergy) {
            // Energy cards get only their transfer amount capped; their extract speed is not
            // changed.
            int maximum = Config.MAX_FE_TICK.get();
            if (CardEnergy.getEnergyExtractAmt(card) > maximum) CardEnergy.setEnergyExtractAmt(card, maximum);
        }
    }

    /**
     * Compares item layouts only, ignoring colour and card settings.
     */
    private static boolean sameItems(CompoundTag a, CompoundTag b) {
        return items(a).equals(items(b));
    }

    /**
     * Reduces a payload to item ids and counts for each side and slot. A missing filter or
     * overclocker stack reads as the same default as any other missing one, so two slots without
     * filters compare equal.
     */
    private static CompoundTag items(CompoundTag payload) {
        var items = new CompoundTag();
        var sides = payload.getCompound(SIDES);
        for (var side : sides.getAllKeys()) {
            var sideTag = sides.getCompound(side);
            var sideItems = new CompoundTag();
            sideItems.putInt(OVERCLOCKERS, count(sideTag, OVERCLOCKERS));
            var cards = sideTag.getCompound(CARDS);
            for (var slot : cards.getAllKeys()) {
                var entry = cards.getCompound(slot);
                var card = new CompoundTag();
                card.putString(CARD, entry.getCompound(CARD).getString("id"));
                card.putString(FILTER, entry.getCompound(FILTER).getString("id"));
                card.putInt(OVERCLOCKERS, count(entry, OVERCLOCKERS));
                sideItems.put(slot, card);
            }
            items.put(side, sideItems);
        }
        return items;
    }

    /**
     * Payloads with no sneaky byte are left alone, as are bytes outside 0 to 5, which name no
     * Direction.
     */
    private static void remapSneaky(CompoundTag item, DirectionTransform transform) {
        var components = item.getCompound(COMPONENTS);
        if (!components.contains(SNEAKY, Tag.TAG_BYTE)) return;
        byte sneaky = components.getByte(SNEAKY);
        if (sneaky < 0 || sneaky >= Direction.values().length) return;
        components.putByte(SNEAKY, (byte) transform.transform(Direction.values()[sneaky]).ordinal());
    }

    /**
     * Returns an empty tag when there are no links, even if rendered is non-empty. Sorting makes
     * equal connection sets produce equal tags whatever their order.
     */
    private static CompoundTag links(java.util.List<BlockPos> links, java.util.List<BlockPos> rendered) {
        var tag = new CompoundTag();
        if (links.isEmpty()) return tag;
        tag.putLongArray(LINKS, links.stream().mapToLong(BlockPos::asLong).sorted().toArray());
        if (!rendered.isEmpty()) tag.putLongArray(RENDERED, rendered.stream().mapToLong(BlockPos::asLong).sorted().toArray());
        return tag;
    }

    /**
     * A missing key yields an empty list.
     */
    private static java.util.List<BlockPos> offsets(CompoundTag payload, String key) {
        var offsets = new ArrayList<BlockPos>();
        for (long packed : payload.getLongArray(key)) offsets.add(BlockPos.of(packed));
        return offsets;
    }

    /**
     * A filter counts as blank when every patched component is at its blank value: allow set to
     * true, compare set to false, a handler with no non-empty stacks, and any other component a
     * list of zeros. A filter with no patch is blank.
     */
    static boolean isBlankFilter(ItemStack filter) {
        for (var component : filter.getComponentsPatch().entrySet()) {
            var type = component.getKey();
            var value = component.getValue().orElse(null);
            boolean blank;
            if (type == LaserIODataComponents.FILTER_ALLOW.get()) blank = Boolean.TRUE.equals(value);
            else if (type == LaserIODataComponents.FILTER_COMPARE.get()) blank = Boolean.FALSE.equals(value);
            else if (type == LaserIODataComponents.ITEMSTACK_HANDLER.get()) {
                blank = value instanceof ItemContainerContents contents && contents.nonEmptyStream().findAny().isEmpty();
            } else {
                blank = value instanceof List<?> numbers && numbers.stream().allMatch(number -> number.equals(0));
            }
            if (!blank) return false;
        }
        return true;
    }

    /**
     * Creates every missing level of the path and returns the live card entry, so writes made by
     * callbacks land in prepared.
     */
    private static CompoundTag cardEntry(CompoundTag prepared, String side, String slot) {
        return child(child(child(child(prepared, SIDES), side), CARDS), slot);
    }

    /**
     * The first acquisition stores the acquired stack itself; later ones add one to the stored
     * count.
     */
    private static void addOne(HolderLookup.Provider registries, CompoundTag holder, ItemStack acquired) {
        if (acquired.isEmpty()) return;
        var held = stack(registries, holder, OVERCLOCKERS);
        holder.put(OVERCLOCKERS, (held.isEmpty() ? acquired : held.copyWithCount(held.getCount() + 1)).save(registries));
    }

    private static ItemStack stack(HolderLookup.Provider registries, CompoundTag holder, String key) {
        // A missing or non-compound entry gives EMPTY, and parseOptional also gives EMPTY for data
        // it cannot parse.
        return holder.contains(key, Tag.TAG_COMPOUND) ? ItemStack.parseOptional(registries, holder.getCompound(key)) : ItemStack.EMPTY;
    }

    private static int count(CompoundTag holder, String key) {
        // Reads the count of a saved stack; a missing stack gives 0.
        return holder.getCompound(key).getInt("count");
    }

    private static CompoundTag child(CompoundTag parent, String key) {
        // Replaces a missing or non-compound value with a new compound and returns the live child,
        // so changes to it show up in parent.
        if (!parent.contains(key, Tag.TAG_COMPOUND)) parent.put(key, new CompoundTag());
        return parent.getCompound(key);
    }
}
