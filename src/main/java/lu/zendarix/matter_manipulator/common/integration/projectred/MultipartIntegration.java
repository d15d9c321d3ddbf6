package lu.zendarix.matter_manipulator.common.integration.projectred;

import codechicken.multipart.api.part.MultiPart;
import codechicken.multipart.block.TileMultipart;
import codechicken.multipart.init.MultiPartRegistries;
import codechicken.multipart.minecraft.McStatePart;
import codechicken.multipart.network.MultiPartSPH;
import codechicken.multipart.util.MultipartHelper;
import codechicken.multipart.util.MultipartLoadHandler;

import java.util.ArrayList;
import java.util.List;

import lu.zendarix.matter_manipulator.api.BlockIntegration;
import lu.zendarix.matter_manipulator.api.IntegrationContext;
import lu.zendarix.matter_manipulator.api.ItemRequirement;
import lu.zendarix.matter_manipulator.api.PlacementPreparationPlan;
import lu.zendarix.matter_manipulator.api.PlacementRequirements;
import lu.zendarix.matter_manipulator.common.localization.MMIntegrationText;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/// Codechicken Multipart blocks, such as ProjectRed's wires and pneumatic tubes
///
/// The tile NBT records every part. Costs are the items each part drops when broken
public final class MultipartIntegration implements BlockIntegration {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("cb_multipart", "parts");
    /**
     * Timer keys that freshPart sets to -1 on a copy of each saved part before it is placed.
     */
    private static final String[] RUN_TIME_KEYS = {
        "pelapsed", "sim_time", "schedTime"
    };
    private static final String PNEUMATIC_TUBE = "projectred_expansion:pneumatic_tube";

    @Override
    public CompoundTag capture(IntegrationContext.Capture context) {
        ListTag parts = new ListTag();
        ListTag drops = new ListTag();
        var registries = context.level().registryAccess();
        if (context.blockEntity() instanceof TileMultipart tile) {
            // Parts and drops are appended together, so index i names the same part in both lists;
            // later steps index one list by the other.
            for (var part : tile.getPartList()) {
                parts.add(withoutTransit(MultiPartRegistries.savePart(new CompoundTag(), part, registries)));
                drops.add(saveDrops(part, registries));
            }
        }
        else if (context.blockEntity() instanceof MultipartLoadHandler.TileNBTContainer placeholder
            && placeholder.tag != null) {
            // Not yet converted into a live tile: read its saved parts and load throwaway parts for their drops
            for (var saved : placeholder.tag.getList("parts", Tag.TAG_COMPOUND)) {
                // Copied so that withoutTransit never alters the placeholder's own tag.
                parts.add(withoutTransit(((CompoundTag)saved).copy()));
                var part = MultiPartRegistries.loadPart(((CompoundTag)saved).copy(), registries);
                // A part that fails to load still gets an empty drop list, which keeps drops
                // aligned with parts.
                drops.add(part == null ? new ListTag() : saveDrops(part, registries));
            }
        }
        var tag = new CompoundTag();
        // With no parts the tag stays empty, and neither list is written.
        if (!parts.isEmpty()) {
            tag.put("parts", parts);
            tag.put("drops", drops);
        }
        return tag;
    }

    // Drops the payloads a pneumatic tube is carrying
    private static CompoundTag withoutTransit(CompoundTag part) {
        // Only the tube's payloads are removed; every other key and every other part id is kept.
        if (part.getString("id").equals(PNEUMATIC_TUBE)) part.remove("payloads");
        return part;
    }

    @Override
    public PlacementRequirements placementRequirements(IntegrationContext.Placement context, CompoundTag payload) {
        var registries = registries();
        var refusal = refusal(payload, registries);
        if (refusal != null) return PlacementRequirements.unsupported(refusal);

        var drops = payload.getList("drops", ListTag.TAG_LIST);
        // Unreadable or empty stacks are filtered out, so a first part that drops nothing counts
        // as having no cost.
        var first = drops.isEmpty() ? List.<ItemStack>of() : stacks(drops.getList(0), registries);
        if (first.isEmpty()) {
            return PlacementRequirements.unsupported(MMIntegrationText.BLOCK_COST_CB_MULTIPART_FIRST_PART.text());
        }
        // The first part's drops are the cost of the block itself
        return new PlacementRequirements(false,
            first.stream().map(drop -> requirement(drop, registries)).toList(),
            null
        );
    }

    @Override
    public PlacementPreparationPlan preparation(IntegrationContext.Preparation context, CompoundTag payload) {
        var drops = payload.getList("drops", ListTag.TAG_LIST);
        // With fewer than two entries nothing beyond the first part needs paying for, so the
        // payload passes through untouched.
        if (drops.size() < 2) return PlacementPreparationPlan.unchanged(payload);

        var registries = registries();
        // The plan works on a copy; the incoming payload is not given the "paid" list.
        var initial = payload.copy();
        var paid = new ListTag();
        for (int i = 0; i < drops.size(); i++) {
            var slots = new ListTag();
            // Part 0 gets no slots because its cost comes from placementRequirements. Every other
            // part gets one empty compound per saved drop, and an empty compound means unpaid.
            for (int j = 0; j < (i == 0 ? 0 : drops.getList(i).size()); j++) slots.add(new CompoundTag());
            paid.add(slots);
        }
        initial.put("paid", paid);

        var plan = PlacementPreparationPlan.builder(initial);
        // Each part's first drop is a parent component and its further drops are children. For
        // example, a part with 3 drops gives 1 parent and 2 children, filling slots 0, 1 and 2.
        for (int i = 1; i < drops.size(); i++) {
            var partDrops = stacks(drops.getList(i), registries);
            if (partDrops.isEmpty()) continue;
            // Captured copies, because the lambdas need effectively final values.
            int part = i;
            var parent = plan.component(
                requirement(partDrops.get(0), registries),
                (prepared, acquired) -> recordPaid(prepared, part, 0, acquired, registries)
            );
            // Each further drop of the part is its own requirement
            for (int j = 1; j < partDrops.size(); j++) {
                int slot = j;
                parent.component(
                    requirement(partDrops.get(j), registries),
                    (prepared, acquired) -> recordPaid(prepared, part, slot, acquired, registries)
                );
            }
        }
        return plan.build();
    }

    @Override
    public ApplyResult apply(IntegrationContext.Apply context, CompoundTag payload) {
        var result = switch (context.purpose()) {
            case MOVE_TRANSFER -> {
                // The moved tile was already built whole from NBT, so here it is only checked
                // against the capture.
                if (!(context.blockEntity() instanceof TileMultipart tile)) yield ApplyResult.REJECTED_UNCHANGED;
                yield sameParts(tile, payload.getList("parts", Tag.TAG_COMPOUND))
                    ? ApplyResult.APPLIED : ApplyResult.REJECTED_UNCHANGED;
            }
            case STANDARD, COPY_TEMPLATE -> rebuild(context, payload);
            // Reconfiguring a multipart cell in place is always rejected.
            case RECONFIGURE -> ApplyResult.REJECTED_UNCHANGED;
        };

        // Warnings are only raised when something was applied.
        if (result != ApplyResult.REJECTED_UNCHANGED) {
            // One warning per part that could not be mirrored
            for (int i = 0, warnings = payload.getInt("unmirrored"); i < warnings; i++) {
                context.warn(MMIntegrationText.WARNING_CB_MULTIPART_UNMIRRORED.getTranslationKey());
            }
        }
        return result;
    }

    /// Turns the recorded parts, counting those that cannot be mirrored and noting the first one that cannot face the new way
    @Override public CompoundTag transform(IntegrationContext.Transform context, CompoundTag payload) {
        // An identity transform leaves the payload as it is and adds no "unmirrored" count.
        if (PartTransforms.isIdentity(context.transform())) return payload;
        var parts = payload.getList("parts", Tag.TAG_COMPOUND);
        int unmirrored = 0;
        for (int i = 0; i < parts.size(); i++) {
            var outcome = PartTransforms.transform(parts.getCompound(i), context.transform());
            if (outcome == PartTransforms.Outcome.UNMIRRORED) unmirrored++;
            else if (outcome == PartTransforms.Outcome.CANNOT_FACE && !payload.contains("refused")) {
                var refused = new CompoundTag();
                refused.putString("reason", MMIntegrationText.TRANSFORM_CB_MULTIPART_CANNOT_FACE.getTranslationKey());
                refused.putInt("part", i);
                payload.put("refused", refused);
            }
        }
        if (unmirrored > 0) payload.putInt("unmirrored", unmirrored);
        return payload;
    }

    /// Refuses a turning move when a part cannot face the new way
    @Override public @Nullable Component moveRefusal(IntegrationContext.Capture context) {
        if (context.transform() == null || PartTransforms.isIdentity(context.transform())) return null;
        // Captures afresh and runs the same transform so that the refusal text matches what
        // placement would report.
        var transformed = transform(new IntegrationContext.Transform(context.state(), context.transform()), capture(context));
        return refusal(transformed, context.level().registryAccess());
    }

    /// Turns each saved part; a part that cannot face the new way is an error here
    @Override public CompoundTag transformBlockEntity(IntegrationContext.Transform context, CompoundTag blockEntity) {
        for (var saved : blockEntity.getList("parts", Tag.TAG_COMPOUND)) {
            var part = (CompoundTag)saved;
            // Unlike transform, which records a refusal, this path throws when a part cannot face
            // the new way.
            if (PartTransforms.transform(part, context.transform()) == PartTransforms.Outcome.CANNOT_FACE) {
                throw new IllegalStateException("The part "
                    + part.getString("id") + " cannot face that way");
            }
        }
        return blockEntity;
    }

    @Override public boolean transformsBlockEntity(BlockState state) { return true; }

    /// The moved tile is assembled whole from its saved NBT
    @Override public boolean createsTransferredBlockEntity(BlockState state) { return true; }

    @Override
    public @Nullable BlockEntity createTransferredBlockEntity(IntegrationContext.Transfer context, CompoundTag blockEntity) {
        return TileMultipart.fromNBT(blockEntity, context.pos(), context.level().registryAccess());
    }

    @Override
    public void afterTransfer(IntegrationContext.Transferred context) {
        if (!(context.blockEntity() instanceof TileMultipart tile)) return;

        // A tile built from NBT has had no chunk load, so run it and refresh parts and clients
        tile.onChunkLoad(context.level().getChunkAt(context.pos()));
        // Runs after onChunkLoad so the parts are refreshed on a loaded tile before clients are
        // told.
        tile.notifyPartChange(null);
        tile.notifyShapeChange();
        MultiPartSPH.sendDescUpdate(tile);
    }

    /// Places the parts one by one; every part after the first only if its drops were paid, refunding otherwise
    private static ApplyResult rebuild(IntegrationContext.Apply context, CompoundTag payload) {
        var level = context.level();
        var pos = context.pos();
        var registries = level.registryAccess();
        var parts = payload.getList("parts", Tag.TAG_COMPOUND);
        if (parts.isEmpty()) {
            return context.reject(MMIntegrationText.SKIP_CB_MULTIPART_FIRST_PART_UNREADABLE.text());
        }

        // The first part creates the block, so it must fit
        var first = freshPart(parts.getCompound(0), registries);
        if (first == null) {
            return context.reject(MMIntegrationText.SKIP_CB_MULTIPART_FIRST_PART_UNREADABLE.text());
        }
        if (!unobstructed(level, pos, first)) {
            return context.reject(MMIntegrationText.SKIP_CB_MULTIPART_FIRST_PART_OBSTRUCTED.text());
        }
        // Placed unconditionally once it fits; this is the part paid through
        // placementRequirements.
        TileMultipart.addPart(level, pos, first);

        var drops = payload.getList("drops", ListTag.TAG_LIST);
        var paid = payload.getList("paid", ListTag.TAG_LIST);
        boolean refunded = false;
        for (int i = 1; i < parts.size(); i++) {
            // A missing "paid" list reads as empty, so such a part counts as unfunded unless it drops nothing.
            var paidStacks = stacks(paid.getList(i), registries);
            // Funded only if every drop of the part was paid
            boolean funded = paidStacks.size() == drops.getList(i).size();
            var part = funded ? freshPart(parts.getCompound(i), registries) : null;

            // Looked up again for each part, after the previous addPart.
            var tile = MultipartHelper.getOrConvertTile(level, pos);
            if (part == null || tile == null || !tile.canAddPart(part) || !unobstructed(level, pos, part)) {
                // Give back what was paid for a part that cannot be placed
                for (var stack : paidStacks) { context.refund(stack); refunded = true; }
            }
            else {
                TileMultipart.addPart(level, pos, part);
            }
        }

        // Any refund marks the result as partial.
        return refunded ? ApplyResult.PARTIAL_RESOURCES_SETTLED : ApplyResult.APPLIED;
    }

    private static boolean unobstructed(ServerLevel level, BlockPos pos, MultiPart part) {
        // Vanilla state parts use their block state's collision shape
        var shape = part instanceof McStatePart vanilla
            ? vanilla.state.getCollisionShape(level, pos) : part.getCollisionShape(CollisionContext.empty());
        // The part's shape is block-local, so it is moved to the position. No entity is excluded
        // from the check.
        return level.isUnobstructed(null, shape.move(pos.getX(), pos.getY(), pos.getZ()));
    }

    /// Stores an acquired stack in the paid slot of its part
    private static void recordPaid(CompoundTag prepared, int part, int slot, ItemStack acquired, HolderLookup.Provider registries) {
        prepared.getList("paid", ListTag.TAG_LIST).getList(part).set(slot, acquired.isEmpty() ? new CompoundTag() : acquired.save(registries));
    }

    /// Reuses the live cell when its parts are exactly what was captured
    private static boolean sameParts(TileMultipart tile, ListTag parts) {
        var live = tile.getPartList();
        // The comparison depends on order: part i must match saved id i, and the counts must be
        // equal.
        if (live.size() != parts.size()) return false;
        for (int i = 0; i < parts.size(); i++) {
            var type = MultiPartRegistries.multipartTypes().getKey(live.get(i).getType());
            if (type == null || !type.toString().equals(parts.getCompound(i).getString("id"))) return false;
        }
        return true;
    }

    private static ListTag saveDrops(MultiPart part, HolderLookup.Provider registries) {
        var drops = new ListTag();
        // Empty drops are never stored.
        for (var drop : part.getDrops()) if (!drop.isEmpty()) drops.add(drop.save(registries));
        return drops;
    }

    /// Accepts variants that save identically to the drop at the drop's count
    private static ItemRequirement requirement(ItemStack drop, HolderLookup.Provider registries) {
        var saved = drop.save(registries);
        // A variant matches when, resized to the drop's count, it saves identically. For example,
        // a stack of 64 of the same item is compared as a stack of 2 against a 2-item drop.
        return ItemRequirement.exact(drop).withVariants(
            variant -> variant.copyWithCount(drop.getCount()).save(registries).equals(saved));
    }

    private static HolderLookup.Provider registries() {
        return ServerLifecycleHooks.getCurrentServer().registryAccess();
    }

    static List<ItemStack> stacks(ListTag saved, HolderLookup.Provider registries) {
        var stacks = new ArrayList<ItemStack>(saved.size());
        for (int i = 0; i < saved.size(); i++) {
            // Unparsable or empty entries are skipped, so the result can be shorter than the saved
            // list.
            var stack = ItemStack.parseOptional(registries, saved.getCompound(i));
            if (!stack.isEmpty()) stacks.add(stack);
        }
        return stacks;
    }

    /// Loads a copy of the saved part with its run-time timers reset
    private static @Nullable MultiPart freshPart(CompoundTag saved, HolderLookup.Provider registries) {
        var tag = saved.copy();
        // Only keys that are present are reset; absent timers are not added.
        for (var key : RUN_TIME_KEYS) if (tag.contains(key)) tag.putLong(key, -1L);
        return MultiPartRegistries.loadPart(tag, registries);
    }

    // Names the refused part by its first drop, or by its id when it has none
    private static @Nullable Component refusal(CompoundTag payload, HolderLookup.Provider registries) {
        // Returns null when no refusal was recorded.
        if (!payload.contains("refused", Tag.TAG_COMPOUND)) return null;
        var refused = payload.getCompound("refused");
        int index = refused.getInt("part");
        var drops = payload.getList("drops", ListTag.TAG_LIST);
        // An index past the drops list falls back to an empty list, and so to the part's id.
        var part = index < drops.size() ? stacks(drops.getList(index), registries) : List.<ItemStack>of();
        var name = part.isEmpty() ? Component.literal(payload.getList("parts", Tag.TAG_COMPOUND).getCompound(index).getString("id")) : part.get(0).getHoverName();
        return Component.translatable(refused.getString("reason"), name);
    }
}
