package lu.zendarix.matter_manipulator.client.preview;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

/**
 * The {@link BlockAndTintGetter} the content is baked against: content cells answer block and fluid lookups,
 * everything else reads as air, and brightness is always full. The light engine, height limits and tint colors come
 * from the real world, with tints sampled at the position translated by the content's tint origin.
 */
final class PreviewContentLevel implements BlockAndTintGetter {

    private final PreviewContent content;
    private final BlockAndTintGetter world;
    private final BlockPos tintOrigin;
    private final BlockPos entityPos;
    private final BlockEntity entity;

    PreviewContentLevel(PreviewContent content, BlockAndTintGetter world, BlockPos tintOrigin) {
        this(content, world, tintOrigin, null, null);
    }

    private PreviewContentLevel(
            PreviewContent content, BlockAndTintGetter world, BlockPos tintOrigin, BlockPos entityPos, BlockEntity entity) {
        this.content = content;
        this.world = world;
        this.tintOrigin = tintOrigin;
        this.entityPos = entityPos;
        this.entity = entity;
    }

    /**
     * Returns a view of the same content that exposes the given block entity at its position; only one block entity
     * is exposed at a time.
     */
    PreviewContentLevel withBlockEntity(BlockPos pos, BlockEntity entity) {
        // Stored as an immutable copy so a mutable position passed in cannot move the entity
        // later.
        return new PreviewContentLevel(content, world, tintOrigin, pos.immutable(), entity);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = content.state(pos.getX(), pos.getY(), pos.getZ());
        // Cells outside the content read as air.
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        // Positions are compared by value; every other position has no block entity.
        return entityPos != null && entityPos.equals(pos) ? entity : null;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        // Fluids come from the block state, so waterlogged cells show their fluid and empty cells
        // show none.
        return getBlockState(pos).getFluidState();
    }

    @Override
    public float getShade(Direction direction, boolean shade) {
        // Quads without shading are drawn at full brightness.
        if (!shade) return 1f;
        // Fixed directional shade per face.
        return switch (direction) {
            case DOWN -> 0.5f;
            case UP -> 1f;
            case NORTH, SOUTH -> 0.8f;
            case WEST, EAST -> 0.6f;
        };
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // Full light everywhere, so the preview is not darkened by the world around it.
        return 15;
    }

    @Override
    public int getRawBrightness(BlockPos pos, int darkness) {
        // Full light, for the same reason, whatever darkness is passed in.
        return 15;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return world.getLightEngine();
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        // Tints are sampled at the local position plus the tint origin. For example, (1,0,2) with
        // origin (100,64,-50) samples (101,64,-48).
        return world.getBlockTint(pos.offset(tintOrigin), resolver);
    }

    @Override
    public int getHeight() {
        return world.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return world.getMinBuildHeight();
    }
}
