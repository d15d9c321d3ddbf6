/*
 * Carries Domum Ornamentum material texture data as an NBT payload so textured blocks can be
 * captured, placed and transformed. Capture encodes a block entity's texture data, and apply
 * decodes the payload back into a placed block entity; timber frames are then reconnected to the
 * block above. Placement requirements swap the plain block item for a textured pick item. That
 * item comes from a block entity created outside any world and read through a one-block level
 * view. State transforms also repair shingle slab facings, whose meaning depends on their shape.
 */
package lu.zendarix.matter_manipulator.common.integration.domumornamentum;

import com.ldtteam.domumornamentum.block.IMateriallyTexturedBlock;
import com.ldtteam.domumornamentum.block.decorative.ShingleSlabBlock;
import com.ldtteam.domumornamentum.block.types.ShingleSlabShapeType;
import com.ldtteam.domumornamentum.client.model.data.MaterialTextureData;
import com.ldtteam.domumornamentum.entity.block.DynamicTimberFrameBlockEntity;
import com.ldtteam.domumornamentum.entity.block.IMateriallyTexturedBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lu.zendarix.matter_manipulator.api.BlockIntegration;
import lu.zendarix.matter_manipulator.api.DirectionTransform;
import lu.zendarix.matter_manipulator.api.IntegrationContext;
import lu.zendarix.matter_manipulator.api.IntegrationRegistrar;
import lu.zendarix.matter_manipulator.api.ItemRequirement;
import lu.zendarix.matter_manipulator.api.PlacementPurpose;
import lu.zendarix.matter_manipulator.api.PlacementRequirements;
import lu.zendarix.matter_manipulator.common.build.BlockCost;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class DomumOrnamentumIntegration {
    /**
     * Key under which register files the materials integration with the registrar.
     */
    public static final ResourceLocation MATERIALS_ID =
        ResourceLocation.fromNamespaceAndPath("domum_ornamentum", "materials");
    /**
     * Built once from the built-in registries and handed out by DetachedBlock, which has no real
     * level to take registries from.
     */
    private static final RegistryAccess BUILT_IN = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);

    private DomumOrnamentumIntegration() {}

    public static void register(IntegrationRegistrar registrar) {
        // Only blocks passing textured get this integration.
        registrar.block(MATERIALS_ID, new MaterialsIntegration(), DomumOrnamentumIntegration::textured);
    }

    public static boolean textured(BlockState state) {
        return state.getBlock() instanceof IMateriallyTexturedBlock;
    }

    /**
     * Inverse of payloadOf. An empty tag skips parsing, and a payload that fails to parse also
     * falls back to EMPTY, so bad data yields an untextured block rather than an exception.
     */
    public static MaterialTextureData materials(CompoundTag payload) {
        return payload.isEmpty()
            ? MaterialTextureData.EMPTY
            : MaterialTextureData.CODEC.parse(NbtOps.INSTANCE, payload).result().orElse(MaterialTextureData.EMPTY);
    }

    /**
     * Empty texture data encodes to an empty tag, for which placementRequirements keeps the
     * defaults. An encoding error throws, and the result is cast to a compound tag.
     */
    private static CompoundTag payloadOf(MaterialTextureData materials) {
        return materials.isEmpty() ? new CompoundTag()
            : (CompoundTag) MaterialTextureData.CODEC.encodeStart(NbtOps.INSTANCE, materials).getOrThrow();
    }

    /** Creates a block entity outside any level carrying the given texture payload, or null if the block has none. */
    @Nullable
    public static BlockEntity detached(BlockState state, CompoundTag payload) {
        // The entity is created at BlockPos.ZERO, the one position DetachedBlock answers for;
        // blocks without a block entity, or with one that isn't textured, give null.
        if (state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock entityBlock
            && entityBlock.newBlockEntity(BlockPos.ZERO, state) instanceof IMateriallyTexturedBlockEntity blockEntity) {
            blockEntity.updateTextureDataWith(materials(payload));
            // The cache is refreshed only after the new texture data is set.
            if (blockEntity instanceof DynamicTimberFrameBlockEntity timberFrame) timberFrame.refreshTextureCache();
            return (BlockEntity) blockEntity;
        }
        return null;
    }

    /**
     * Asks the block for its pick item while it looks at the DetachedBlock view, so the item can
     * reflect the detached entity's textures; the hit result and player are passed as null. Gives
     * EMPTY when detached returns null.
     */
    private static ItemStack itemOf(BlockState state, CompoundTag payload) {
        var blockEntity = detached(state, payload);
        return blockEntity == null
            ? ItemStack.EMPTY
            : state.getBlock().getCloneItemStack(state, null, new DetachedBlock(state, blockEntity), BlockPos.ZERO, null);
    }

    /** Fixes the facing of transformed shingle slabs whose shape depends on more than the facing alone. */
    @Nullable
    private static BlockState transformShingleSlab(BlockState source, DirectionTransform transform, @Nullable BlockState state) {
        // A null state and any non-shingle block pass through as given.
        if (state == null || !(source.getBlock() instanceof ShingleSlabBlock)) return state;

        var sourceFacing = source.getValue(ShingleSlabBlock.FACING);
        var sourceShape = source.getValue(ShingleSlabBlock.SHAPE);
        // Example: facing NORTH joins EAST and SOUTH; a quarter turn clockwise maps these to SOUTH
        // and WEST, and EAST is the facing whose clockwise and opposite sides are SOUTH and WEST.
        // Matching as a set also covers mirrors, which swap the roles of the two ends.
        if (sourceShape == ShingleSlabShapeType.CURVED) {
            // A curve joins the sides clockwise of and opposite to its facing; pick the facing matching the transformed sides.
            var desiredClockwise = transform.transform(sourceFacing.getClockWise());
            var desiredOpposite = transform.transform(sourceFacing.getOpposite());
            for (var candidateFacing : Direction.Plane.HORIZONTAL) {
                var endpoints = Set.of(candidateFacing.getClockWise(), candidateFacing.getOpposite());
                if (endpoints.contains(desiredClockwise) && endpoints.contains(desiredOpposite)) {
                    return state.setValue(ShingleSlabBlock.FACING, candidateFacing);
                }
            }
            // Reached when no horizontal facing fits, as when the transform turns a side vertical;
            // the facing is then left as it is.
            return state;
        }

        if (sourceShape == ShingleSlabShapeType.TWO_WAY) {
            // Two-way slabs only depend on their axis; keep the facing on NORTH or EAST.
            var stateFacing = state.getValue(ShingleSlabBlock.FACING);
            // Example: WEST becomes EAST and SOUTH becomes NORTH, so two slabs on the same axis
            // end up with the same facing.
            if (stateFacing == Direction.SOUTH || stateFacing == Direction.WEST) {
                return state.setValue(ShingleSlabBlock.FACING, stateFacing.getOpposite());
            }
        }

        return state;
    }

    /**
     * Offsets are reset before the shape update against the block above, and the texture cache is
     * refreshed after it; the state returned by updateShape is not written back to the level.
     */
    private static void reconnect(ServerLevel level, BlockPos pos, DynamicTimberFrameBlockEntity timberFrame) {
        timberFrame.resetOffsets();
        var currentState = level.getBlockState(pos);
        currentState.updateShape(Direction.UP, level.getBlockState(pos.above()), level, pos, pos.above());
        timberFrame.refreshTextureCache();
    }

    /** One-block level view with the detached block at the origin; other level services are unsupported. */
    private record DetachedBlock(BlockState state, BlockEntity blockEntity) implements LevelReader {
        /**
         * Every position but the origin holds air and no block entity, so a block that looks at
         * its neighbours while building its pick item sees an empty world.
         */
        @Nullable @Override public BlockEntity getBlockEntity(BlockPos pos) {
            return pos.equals(BlockPos.ZERO) ? blockEntity : null;
        }
        @Override public BlockState getBlockState(BlockPos pos) {
            return pos.equals(BlockPos.ZERO) ? state : Blocks.AIR.defaultBlockState();
        }
        @Override public net.minecraft.world.level.material.FluidState getFluidState(BlockPos pos) {
            return getBlockState(pos).getFluidState();
        }
        @Override public RegistryAccess registryAccess() { return BUILT_IN; }
        @Override public boolean isClientSide() { return false; }
        /**
         * One block tall starting at Y 0, matching the single origin position.
         */
        @Override public int getHeight() { return 1; }
        @Override public int getMinBuildHeight() { return 0; }

        /**
         * Chunk, biome, light and other world services throw UnsupportedOperationException, so a
         * block that needs them for its pick item fails here.
         */
        @Nullable @Override public net.minecraft.world.level.chunk.ChunkAccess getChunk(
            int chunkX,
            int chunkZ,
            net.minecraft.world.level.chunk.status.ChunkStatus status,
            boolean load
        ) { throw new UnsupportedOperationException(); }
        /**
         * No chunk is ever reported as present, and entity collisions below come back empty.
         */
        @Override public boolean hasChunk(int chunkX, int chunkZ) { return false; }
        @Override public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types heightmap, int x, int z) {
            throw new UnsupportedOperationException();
        }
        @Override public int getSkyDarken() { throw new UnsupportedOperationException(); }
        @Override public net.minecraft.world.level.biome.BiomeManager getBiomeManager() {
            throw new UnsupportedOperationException();
        }
        @Override public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getUncachedNoiseBiome(
            int x,
            int y,
            int z
        ) { throw new UnsupportedOperationException(); }
        @Override public int getSeaLevel() { throw new UnsupportedOperationException(); }
        @Override public net.minecraft.world.level.dimension.DimensionType dimensionType() {
            throw new UnsupportedOperationException();
        }
        @Override public FeatureFlagSet enabledFeatures() { throw new UnsupportedOperationException(); }
        @Override public float getShade(Direction direction, boolean shaded) {
            throw new UnsupportedOperationException();
        }
        @Override public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() {
            throw new UnsupportedOperationException();
        }
        @Override public net.minecraft.world.level.border.WorldBorder getWorldBorder() {
            throw new UnsupportedOperationException();
        }
        @Override public java.util.List<net.minecraft.world.phys.shapes.VoxelShape> getEntityCollisions(
            @Nullable net.minecraft.world.entity.Entity except,
            net.minecraft.world.phys.AABB bounds
        ) { return List.of(); }
    }

    private static final class MaterialsIntegration implements BlockIntegration {
        /**
         * Blocks without a textured block entity capture an empty payload, for which
         * placementRequirements keeps the defaults.
         */
        @Override public CompoundTag capture(IntegrationContext.Capture capture) {
            return capture.blockEntity() instanceof IMateriallyTexturedBlockEntity texturedBlockEntity
                ? payloadOf(texturedBlockEntity.getTextureData())
                : new CompoundTag();
        }

        @Override public PlacementRequirements placementRequirements(
            IntegrationContext.Placement placement,
            CompoundTag payload
        ) {
            // Empty payloads, and costs that are not a list of item alternatives, keep the default
            // requirements; the pattern also binds those alternatives.
            if (payload.isEmpty()
                || !(BlockCost.of(placement.target()) instanceof BlockCost.Items(List<ItemRequirement> alternatives))) {
                return PlacementRequirements.defaults();
            }

            var item = itemOf(placement.target(), payload);
            // Empty when the target has no textured block entity or its pick item is empty.
            if (item.isEmpty()) return PlacementRequirements.defaults();

            var updated = new ArrayList<ItemRequirement>();
            // Example: an alternative for 4 of the block's item becomes the textured item with
            // count 4, the count coming from the requirement, not from the pick item.
            for (var requirement : alternatives) {
                var exact = requirement.exact();
                // Requirements for the same item get the textured item; the rest stay as they are.
                updated.add(exact.is(item.getItem())
                    ? ItemRequirement.exact(item.copyWithCount(exact.getCount()))
                    : requirement);
            }
            return new PlacementRequirements(false, updated, null);
        }

        @Override public ApplyResult apply(IntegrationContext.Apply apply, CompoundTag payload) {
            // Without a textured block entity the payload can't be applied, and the block is
            // reported untouched.
            if (!(apply.blockEntity() instanceof IMateriallyTexturedBlockEntity blockEntity)) {
                return ApplyResult.REJECTED_UNCHANGED;
            }
            // Equality is checked on the encoded form, so both sides must encode to the same tag;
            // empty texture data matches only an empty payload.
            if (apply.purpose() == PlacementPurpose.MOVE_TRANSFER) {
                // Moved blocks are not rewritten; only report whether their textures already match.
                return payloadOf(blockEntity.getTextureData()).equals(payload)
                    ? ApplyResult.APPLIED
                    : ApplyResult.REJECTED_UNCHANGED;
            }

            // Reconfiguring is refused outright, leaving the existing textures in place.
            if (apply.purpose() == PlacementPurpose.RECONFIGURE) {
                return ApplyResult.REJECTED_UNCHANGED;
            }

            // Any other purpose overwrites the textures; an unparsable payload writes empty
            // texture data.
            blockEntity.updateTextureDataWith(materials(payload));
            if (blockEntity instanceof DynamicTimberFrameBlockEntity timberFrame) {
                reconnect(apply.level(), apply.pos(), timberFrame);
            }
            var entity = (BlockEntity) blockEntity;
            // The entity is marked dirty so the change is saved. The state is read after any
            // reconnect and sent as both old and new state with UPDATE_ALL.
            entity.setChanged();
            var state = entity.getBlockState();
            apply.level().sendBlockUpdated(apply.pos(), state, state, Block.UPDATE_ALL);
            return ApplyResult.APPLIED;
        }

        @Nullable @Override public BlockState transformState(
            IntegrationContext.Transform transform,
            @Nullable BlockState transformed
        ) {
            // Takes the pre-transform state from the context and adjusts the already transformed
            // state.
            return transformShingleSlab(transform.state(), transform.transform(), transformed);
        }

        @Override public void afterTransfer(IntegrationContext.Transferred transferred) {
            // Timber frames reconnect at their new position only once the transfer is committed;
            // other blocks and uncommitted transfers are left alone.
            if (transferred.committed()
                && transferred.blockEntity() instanceof DynamicTimberFrameBlockEntity timberFrame) {
                reconnect(transferred.level(), transferred.pos(), timberFrame);
            }
        }
    }
}
