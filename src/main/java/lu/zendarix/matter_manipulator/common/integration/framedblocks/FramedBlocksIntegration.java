/*
 * Carries framed-block data (camos, the glowing, intangible and reinforced flags, and shape
 * offsets or heights) between a framed block entity and a compact CompoundTag payload, and
 * registers that handling for every block implementing IFramedBlock. The payload that capture
 * builds with payloadOf is what the other callbacks read. Preparation strips disallowed or invalid
 * entries and attaches item costs, and a cost that is not acquired removes its key. Apply writes
 * the surviving entries back. The transform callbacks keep the payload, the raw block entity tag
 * and the block state consistent under a DirectionTransform, using the bit remapping in
 * FramedShapeTransforms. Before removal, storage and bookshelf contents are emptied.
 */
package lu.zendarix.matter_manipulator.common.integration.framedblocks;

import java.util.List;

import lu.zendarix.matter_manipulator.api.BlockIntegration;
import lu.zendarix.matter_manipulator.api.DirectionTransform;
import lu.zendarix.matter_manipulator.api.IntegrationContext;
import lu.zendarix.matter_manipulator.api.IntegrationRegistrar;
import lu.zendarix.matter_manipulator.api.ItemRequirement;
import lu.zendarix.matter_manipulator.api.PlacementPreparationPlan;
import lu.zendarix.matter_manipulator.api.PlacementPurpose;
import lu.zendarix.matter_manipulator.api.PlacementRequirements;
import lu.zendarix.matter_manipulator.common.localization.MMIntegrationText;

import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

import xfacthd.framedblocks.api.block.FramedProperties;
import xfacthd.framedblocks.api.block.IFramedBlock;
import xfacthd.framedblocks.api.block.blockentity.FramedBlockEntity;
import xfacthd.framedblocks.api.block.blockentity.IFramedDoubleBlockEntity;
import xfacthd.framedblocks.api.camo.CamoContainer;
import xfacthd.framedblocks.api.camo.CamoContainerHelper;
import xfacthd.framedblocks.api.camo.CamoContent;
import xfacthd.framedblocks.api.type.IBlockType;
import xfacthd.framedblocks.api.util.ConfigView;
import xfacthd.framedblocks.api.util.Utils;
import xfacthd.framedblocks.common.FBContent;
import xfacthd.framedblocks.common.block.cube.FramedCollapsibleBlock;
import xfacthd.framedblocks.common.block.cube.FramedCollapsibleCopycatBlock;
import xfacthd.framedblocks.common.block.slab.FramedAdjustableDoubleBlock;
import xfacthd.framedblocks.common.block.slab.FramedAdjustableDoubleSlabBlock;
import xfacthd.framedblocks.common.block.slab.FramedCheckeredCubeBlock;
import xfacthd.framedblocks.common.block.slab.FramedCheckeredPanelBlock;
import xfacthd.framedblocks.common.block.slab.FramedCheckeredSlabBlock;
import xfacthd.framedblocks.common.block.slab.FramedDoubleSlabBlock;
import xfacthd.framedblocks.common.blockentity.doubled.slab.FramedAdjustableDoubleBlockEntity;
import xfacthd.framedblocks.common.blockentity.special.FramedChiseledBookshelfBlockEntity;
import xfacthd.framedblocks.common.blockentity.special.FramedCollapsibleBlockEntity;
import xfacthd.framedblocks.common.blockentity.special.FramedCollapsibleCopycatBlockEntity;
import xfacthd.framedblocks.common.blockentity.special.FramedOwnableBlockEntity;
import xfacthd.framedblocks.common.blockentity.special.FramedStorageBlockEntity;
import xfacthd.framedblocks.common.data.BlockType;
import xfacthd.framedblocks.common.data.PropertyHolder;
import xfacthd.framedblocks.common.data.property.NullableDirection;

/**
 * Cross-mod integration with FramedBlocks.
 *
 * <p>Camos, the glowing/intangible/reinforced flags and shape data of framed blocks are carried
 * in a single {@link #CAMO_ID camo} payload, with camos serialized via {@link CamoContainerHelper}.
 */
public final class FramedBlocksIntegration {
    /**
     * Identifier under which the single block integration below is registered.
     */
    public static final ResourceLocation CAMO_ID = ResourceLocation.fromNamespaceAndPath("framedblocks", "camo");

    /**
     * Payload keys. GLOWING, INTANGIBLE and REINFORCED are only written when true, so readers use
     * getBoolean, which yields false for a missing key.
     */
    public static final String CAMO = "camo";
    public static final String CAMO_TWO = "camo_two";
    public static final String GLOWING = "glowing";
    public static final String INTANGIBLE = "intangible";
    public static final String REINFORCED = "reinforced";
    public static final String OFFSETS = "offsets";
    public static final String FIRST_HEIGHT = "first_height";

    /**
     * CAMO_KEYS drives the camo loops in preparation and hasUnpayableCamo. SHAPE_KEYS names the
     * only entries copied between the payload and the block entity's own saved data.
     */
    private static final List<String> CAMO_KEYS = List.of(CAMO, CAMO_TWO);
    private static final List<String> SHAPE_KEYS = List.of(OFFSETS, FIRST_HEIGHT);

    private FramedBlocksIntegration() {
    }

    public static void register(IntegrationRegistrar registrar) {
        // The predicate only checks the block. capture and apply still check the block entity
        // type, because a matching block may have a block entity that is not a FramedBlockEntity.
        registrar.block(CAMO_ID, new CamoIntegration(), state -> state.getBlock() instanceof IFramedBlock);
    }

    /**
     * Everything about a framed block that should be preserved. Camo item costs are handled by
     * block preparation.
     */
    public static CompoundTag payloadOf(FramedBlockEntity framedBlock) {
        // Default values are left out: empty camos are skipped and false flags are omitted. Two
        // block entities in the same state therefore yield equal tags, which the MOVE_TRANSFER
        // check in apply relies on.
        CompoundTag payload = new CompoundTag();
        putCamo(payload, CAMO, framedBlock.getCamo());

        if (framedBlock instanceof IFramedDoubleBlockEntity doubleBlock) {
            putCamo(payload, CAMO_TWO, doubleBlock.getCamoTwo());
        }

        if (framedBlock.isGlowing()) {
            payload.putBoolean(GLOWING, true);
        }
        if (framedBlock.isMarkedIntangible()) {
            payload.putBoolean(INTANGIBLE, true);
        }
        if (framedBlock.isReinforced()) {
            payload.putBoolean(REINFORCED, true);
        }

        if (hasShape(framedBlock)) {
            // The block entity must be in a level, since its registry access is needed for the
            // save. Only the shape keys are kept, copied so the payload does not share tags with
            // the saved compound.
            CompoundTag saved = framedBlock.saveCustomOnly(framedBlock.getLevel().registryAccess());
            for (String key : SHAPE_KEYS) {
                if (saved.contains(key)) {
                    payload.put(key, saved.get(key).copy());
                }
            }
        }

        return payload;
    }

    /**
     * Transforms captured block entity NBT the same way the orientation transforms its block state.
     */
    public static CompoundTag transformTag(BlockState state, CompoundTag tag, DirectionTransform transform) {
        // Mutates and returns the given tag. transform passes a copy, while transformBlockEntity
        // passes the caller's tag itself.
        Block block = state.getBlock();
        if (isCheckered(block)) {
            // An odd number of negated axes flips the checkerboard parity, so the camos trade places.
            if (FramedShapeTransforms.flipsParity(transform)) {
                // Example: a mirror that maps EAST to WEST and leaves UP and SOUTH alone negates
                // one axis, so the two camos trade places.
                swapCamos(tag);
            }
        } else if (block instanceof FramedDoubleSlabBlock) {
            // A vertical flip swaps the halves and mirrors the first half's height.
            if (transform.transform(Direction.UP) == Direction.DOWN) {
                swapCamos(tag);
                if (tag.contains(FIRST_HEIGHT)) {
                    // The halves trade places, so the first height is measured from the other
                    // side. For example, a stored 4 becomes 12.
                    tag.putInt(FIRST_HEIGHT, 16 - tag.getInt(FIRST_HEIGHT));
                }
            }
        } else if (block instanceof FramedAdjustableDoubleSlabBlock) {
            // A vertical flip swaps the halves and mirrors the first half's height.
            if (transform.transform(Direction.UP) == Direction.DOWN) {
                swapCamos(tag);
                if (tag.contains(FIRST_HEIGHT)) {
                    tag.putInt(FIRST_HEIGHT, 16 - tag.getInt(FIRST_HEIGHT));
                }
            }
        } else if (block instanceof FramedCollapsibleBlock) {
            // A collapsible block with no collapsed face converts to a null direction and keeps
            // its offsets unchanged.
            Direction face = state.getValue(PropertyHolder.NULLABLE_FACE).toDirection();
            if (tag.contains(OFFSETS) && face != null) {
                // OFFSETS packs one 5-bit value per vertex of the collapsed face. Only the vertex
                // order changes, not the values.
                tag.putInt(OFFSETS, FramedShapeTransforms.permuteVertexOffsets(tag.getInt(OFFSETS), face, transform));
            }
        } else if (block instanceof FramedCollapsibleCopycatBlock) {
            if (tag.contains(OFFSETS)) {
                // OFFSETS packs one 4-bit value per face, addressed through the block's
                // COPYCAT_ROTATION.
                tag.putInt(OFFSETS, FramedShapeTransforms.permuteFaceOffsets(tag.getInt(OFFSETS), state.getValue(PropertyHolder.COPYCAT_ROTATION), transform));
            }
        }
        return tag;
    }

    /**
     * Must name the same blocks as the branches of transformTag, because transformsBlockEntity
     * reports through this method whether the raw tag needs rewriting.
     */
    private static boolean transformsTag(Block block) {
        return isCheckered(block)
                || block instanceof FramedDoubleSlabBlock
                || block instanceof FramedAdjustableDoubleSlabBlock
                || block instanceof FramedCollapsibleBlock
                || block instanceof FramedCollapsibleCopycatBlock;
    }

    private static boolean isCheckered(Block block) {
        return block instanceof FramedCheckeredCubeBlock
                || block instanceof FramedCheckeredSlabBlock
                || block instanceof FramedCheckeredPanelBlock;
    }

    /**
     * Block entity types that store SHAPE_KEYS entries. payloadOf and applyShape both gate on this
     * check.
     */
    private static boolean hasShape(FramedBlockEntity framedBlock) {
        return framedBlock instanceof FramedCollapsibleBlockEntity
                || framedBlock instanceof FramedCollapsibleCopycatBlockEntity
                || framedBlock instanceof FramedAdjustableDoubleBlockEntity;
    }

    private static void putCamo(CompoundTag payload, String key, CamoContainer<?, ?> camo) {
        // An empty camo leaves the key absent, so apply later leaves that slot of the target as it
        // is.
        if (!camo.isEmpty()) {
            payload.put(key, CamoContainerHelper.writeToDisk(camo));
        }
    }

    /** Exchanges the first and second camo entries. */
    private static void swapCamos(CompoundTag tag) {
        Tag first = tag.get(CAMO);
        Tag second = tag.get(CAMO_TWO);
        // Both keys are removed before either is put back, so a missing side also moves. For
        // example, a tag with only CAMO ends up with only CAMO_TWO.
        tag.remove(CAMO);
        tag.remove(CAMO_TWO);
        if (second != null) {
            tag.put(CAMO, second);
        }
        if (first != null) {
            tag.put(CAMO_TWO, first);
        }
    }

    private static boolean validCamo(CamoContainer<?, ?> camo) {
        // An empty camo counts as invalid, so preparation also drops empty entries.
        return !camo.isEmpty() && CamoContainerHelper.validateCamo(camo);
    }

    private static boolean hasUnpayableCamo(CompoundTag payload) {
        for (String key : CAMO_KEYS) {
            // Returns true at the first stored camo that cannot become an item stack directly.
            // Such a camo cannot be charged for as an item.
            if (payload.contains(key) && !CamoContainerHelper.readFromDisk(payload.getCompound(key)).canTriviallyConvertToItemStack()) {
                return true;
            }
        }
        return false;
    }

    private static final class CamoIntegration implements BlockIntegration {
        @Override
        public CompoundTag capture(IntegrationContext.Capture context) {
            // Block entities that are not framed capture an empty payload.
            return context.blockEntity() instanceof FramedBlockEntity framedBlock
                    ? payloadOf(framedBlock)
                    : new CompoundTag();
        }

        @Override
        public PlacementPreparationPlan preparation(IntegrationContext.Preparation context, CompoundTag payload) {
            if (!(context.target().getBlock() instanceof IFramedBlock framedBlock)) {
                // Targets that are not framed blocks pass the payload through with no costs.
                return PlacementPreparationPlan.unchanged(payload);
            }

            ConfigView.Server config = ConfigView.Server.INSTANCE;
            // Works on a copy so the caller's payload keeps the entries removed below.
            CompoundTag base = payload.copy();
            // Intangibility is dropped when the server config disables it or the target block type
            // forbids it. This also removes its phantom paste cost further down.
            if (!config.enableIntangibility() || !framedBlock.getBlockType().allowMakingIntangible()) {
                base.remove(INTANGIBLE);
            }
            for (String key : CAMO_KEYS) {
                // Invalid camos are removed before any costs are built, so they are neither
                // charged nor applied.
                if (base.contains(key) && !validCamo(CamoContainerHelper.readFromDisk(base.getCompound(key)))) {
                    base.remove(key);
                }
            }

            PlacementPreparationPlan.Builder plan = PlacementPreparationPlan.builder(base);
            // Camo items are only charged when the server config consumes them. Camos that cannot
            // convert to an item get no requirement here; placementRequirements rejects them
            // instead.
            if (config.shouldConsumeCamoItem()) {
                for (String key : CAMO_KEYS) {
                    if (!base.contains(key)) {
                        continue;
                    }
                    CamoContainer<? extends CamoContent<?>, ?> camo = CamoContainerHelper.readFromDisk(base.getCompound(key));
                    if (camo.canTriviallyConvertToItemStack()) {
                        component(plan, key, CamoContainerHelper.dropCamo(camo));
                    }
                }
            }
            // Each flag still present adds one cost: glowstone dust by tag for glowing, phantom
            // paste for intangible, framed reinforcement for reinforced.
            if (base.getBoolean(GLOWING)) {
                component(plan, GLOWING, ItemRequirement.tag(Tags.Items.DUSTS_GLOWSTONE, 1));
            }
            if (base.getBoolean(INTANGIBLE)) {
                component(plan, INTANGIBLE, new ItemStack(Utils.PHANTOM_PASTE));
            }
            if (base.getBoolean(REINFORCED)) {
                component(plan, REINFORCED, new ItemStack(Utils.FRAMED_REINFORCEMENT));
            }
            return plan.build();
        }

        private static void component(PlacementPreparationPlan.Builder plan, String key, ItemStack item) {
            // An empty stack adds no requirement, so the key stays in the plan without any cost.
            if (!item.isEmpty()) {
                component(plan, key, ItemRequirement.exact(item));
            }
        }

        /** Drops the key from the prepared payload when its requirement could not be acquired. */
        private static void component(
                PlacementPreparationPlan.Builder plan,
                String key,
                ItemRequirement requirement
        ) {
            // If nothing was acquired, the key is dropped from the prepared payload. apply then
            // leaves that camo untouched, or sets that flag to false through getBoolean.
            plan.component(requirement, (prepared, acquired) -> {
                if (acquired.isEmpty()) {
                    prepared.remove(key);
                }
            });
        }

        @Override
        public PlacementRequirements placementRequirements(IntegrationContext.Placement context, CompoundTag payload) {
            if (!(context.target().getBlock() instanceof IFramedBlock framedBlock)) {
                return PlacementRequirements.defaults();
            }
            // Placement is refused outright when camo items are consumed and a stored camo cannot
            // be paid for as an item.
            if (ConfigView.Server.INSTANCE.shouldConsumeCamoItem() && hasUnpayableCamo(payload)) {
                return PlacementRequirements.unsupported(MMIntegrationText.BLOCK_COST_FRAMEDBLOCKS_FLUID_CAMO.text());
            }
            IBlockType type = framedBlock.getBlockType();
            // Double slabs and double panels are paid for with two of their halves.
            if (type == BlockType.FRAMED_DOUBLE_SLAB) {
                // For example, a framed double slab costs two framed slabs instead of its own
                // item.
                return PlacementRequirements.replaceWith(new ItemStack(FBContent.BLOCK_FRAMED_SLAB.value(), 2));
            }
            if (type == BlockType.FRAMED_DOUBLE_PANEL) {
                return PlacementRequirements.replaceWith(new ItemStack(FBContent.BLOCK_FRAMED_PANEL.value(), 2));
            }
            return PlacementRequirements.defaults();
        }

        @Override
        public ApplyResult apply(IntegrationContext.Apply context, CompoundTag payload) {
            if (!(context.blockEntity() instanceof FramedBlockEntity framedBlock)) {
                // A block entity that is not framed is rejected without any change.
                return ApplyResult.REJECTED_UNCHANGED;
            }

            if (context.purpose() == PlacementPurpose.MOVE_TRANSFER) {
                // A moved block is never written to. The move succeeds only if the block entity
                // already rebuilds exactly the payload it was given.
                return payloadOf(framedBlock).equals(payload)
                        ? ApplyResult.APPLIED
                        : ApplyResult.REJECTED_UNCHANGED;
            }
            if (context.purpose() == PlacementPurpose.RECONFIGURE) {
                // Reconfiguring existing framed blocks is always rejected.
                return ApplyResult.REJECTED_UNCHANGED;
            }

            // Shape data is written first, through a full save and reload of the entity's custom
            // data. The camo and flag setters then run on the reloaded entity.
            applyShape(context, framedBlock, payload);

            if (payload.contains(CAMO)) {
                // A missing key leaves the current camo in place. The boolean argument selects the
                // slot, and the call below passes true for CAMO_TWO.
                framedBlock.setCamo(CamoContainerHelper.readFromDisk(payload.getCompound(CAMO)), false);
            }
            if (payload.contains(CAMO_TWO) && framedBlock instanceof IFramedDoubleBlockEntity) {
                framedBlock.setCamo(CamoContainerHelper.readFromDisk(payload.getCompound(CAMO_TWO)), true);
            }

            // Flags are set unconditionally, so an absent key clears a flag that was set on the
            // target.
            framedBlock.setGlowing(payload.getBoolean(GLOWING));
            framedBlock.setIntangible(payload.getBoolean(INTANGIBLE));
            framedBlock.setReinforced(payload.getBoolean(REINFORCED));
            if (framedBlock instanceof FramedOwnableBlockEntity ownableBlock) {
                // Ownable framed blocks are claimed by the player doing the placement.
                ownableBlock.setOwner(context.player().getUUID(), true);
            }

            // After the camos change, camo solidity is rechecked, the entity is marked dirty, and
            // a full block update is sent so clients see the new state.
            framedBlock.checkCamoSolid();
            framedBlock.setChanged();
            BlockState state = framedBlock.getBlockState();
            context.level().sendBlockUpdated(context.pos(), state, state, Block.UPDATE_ALL);
            return ApplyResult.APPLIED;
        }

        private static void applyShape(IntegrationContext.Apply context, FramedBlockEntity framedBlock, CompoundTag payload) {
            if (!hasShape(framedBlock)) {
                return;
            }
            RegistryAccess registries = context.level().registryAccess();
            // The payload's shape keys are merged into the entity's current custom data, so every
            // other saved entry survives the reload.
            CompoundTag tag = framedBlock.saveCustomOnly(registries);
            boolean changed = false;
            for (String key : SHAPE_KEYS) {
                if (payload.contains(key)) {
                    tag.put(key, payload.get(key).copy());
                    changed = true;
                }
            }
            // With no shape key in the payload, the reload is skipped entirely.
            if (!changed) {
                return;
            }
            framedBlock.loadCustomOnly(tag, registries);
            if (framedBlock instanceof FramedCollapsibleCopycatBlockEntity copycatBlock) {
                // New copycat offsets change which faces are solid, so those are recomputed after
                // loading.
                copycatBlock.updateFaceSolidity();
            }
        }

        @Override
        public CompoundTag transform(IntegrationContext.Transform context, CompoundTag payload) {
            // Copies first because transformTag edits its tag in place.
            return transformTag(context.state(), payload.copy(), context.transform());
        }

        @Override
        public CompoundTag transformBlockEntity(IntegrationContext.Transform context, CompoundTag blockEntity) {
            return transformTag(context.state(), blockEntity, context.transform());
        }

        @Override
        public boolean transformsBlockEntity(BlockState state) {
            return transformsTag(state.getBlock());
        }

        @Override
        public @Nullable BlockState transformState(IntegrationContext.Transform context, @Nullable BlockState transformed) {
            // Blocks not handled below keep the caller's transformed state. Adjustable double
            // blocks return null when a slab's new facing is horizontal or another block's new
            // facing is vertical.
            BlockState state = context.state();
            DirectionTransform transform = context.transform();
            Block block = state.getBlock();
            if (block instanceof FramedCollapsibleBlock) {
                Direction face = state.getValue(PropertyHolder.NULLABLE_FACE).toDirection();
                if (face == null) {
                    // Without a collapsed face there is nothing to reorient.
                    return transformed;
                }
                BlockState result = state.setValue(PropertyHolder.NULLABLE_FACE, NullableDirection.fromDirection(transform.transform(face)));
                // The collapsed face follows the transform. The split line rotation cycles when
                // vertex 0 of the old face lands on an odd vertex of the new face.
                return FramedShapeTransforms.splitLineFlips(face, transform)
                        ? result.cycle(PropertyHolder.ROTATE_SPLIT_LINE)
                        : result;
            }
            if (block instanceof FramedCollapsibleCopycatBlock) {
                // SOLID_FACES holds one bit per direction ordinal, moved to the bit of each side's
                // image.
                return state.setValue(PropertyHolder.SOLID_FACES, FramedShapeTransforms.permuteFaceMask(state.getValue(PropertyHolder.SOLID_FACES), transform));
            }
            if (block instanceof FramedAdjustableDoubleBlock adjustableBlock) {
                Direction facing = transform.transform(adjustableBlock.getFacing(state));
                if (block instanceof FramedAdjustableDoubleSlabBlock) {
                    // The state stays unchanged; a vertical flip is handled by swapping the camos in the tag.
                    return facing.getAxis().isVertical() ? state : null;
                }
                // Other adjustable blocks store their new horizontal facing in FACING_HOR.
                return facing.getAxis().isHorizontal() ? state.setValue(FramedProperties.FACING_HOR, facing) : null;
            }
            return transformed;
        }

        @Override
        public void beforeRemove(IntegrationContext.Removal context) {
            // Stored contents are handed to the drop sink if requested, then cleared.
            BlockEntity blockEntity = context.blockEntity();
            if (blockEntity instanceof FramedStorageBlockEntity storage) {
                if (context.collectDrops()) {
                    // Each drop is copied before it reaches the sink. Contents are cleared whether
                    // or not drops were collected.
                    storage.getDrops().forEach(drop -> context.dropSink().accept(drop.copy()));
                }
                storage.clearContent();
            } else if (blockEntity instanceof FramedChiseledBookshelfBlockEntity bookshelf) {
                if (context.collectDrops()) {
                    // Same handling as storage blocks: copies go to the sink only when requested,
                    // and the shelf is always emptied.
                    bookshelf.getDrops().forEach(drop -> context.dropSink().accept(drop.copy()));
                }
                bookshelf.clearContents();
            }
        }
    }
}
