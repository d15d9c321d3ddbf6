package lu.zendarix.matter_manipulator.api.client;

import java.util.HashMap;
import java.util.Map;

import lu.zendarix.matter_manipulator.client.preview.PreviewDebugStats;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

/**
 * Support utilities for client model-data renderers such as blueprint previews.
 *
 * <p>Integrations can use the public model properties defined here, add structural identity
 * information when they supply additional model data, and call {@link #blockModelData} while
 * constructing baked-model data.
 */
public final class PreviewModels {
  /** Level view the preview is rendered from. */
  public static final ModelProperty<BlockAndTintGetter> RENDER_LEVEL = new ModelProperty<>();

  /** Identity keys for extra model-data properties, keyed by property. */
  public static final ModelProperty<Map<ModelProperty<?>, Object>> PROPERTY_KEYS = new ModelProperty<>();

  /** Identity wrapper for preview data whose instance is not a stable cache key. */
  public record IdentityKey(Object value) {
    /**
     * Equality is by reference, not by value.equals, so two equal but distinct objects give
     * different keys. hashCode matches this through identityHashCode.
     */
    @Override public boolean equals(Object other) {
      return other instanceof IdentityKey key && value == key.value;
    }
    @Override public int hashCode() { return System.identityHashCode(value); }
  }

  /**
   * Adds identity information for an extra model-data property.
   *
   * <p>Use this whenever a client preview integration writes volatile model data, so that
   * structurally identical data can be recognized by its keys.
   */
  public static ModelData withPropertyKey(
    ModelData data, ModelProperty<?> property, Object valueKey
  ) {
    // Copies the existing keys into a new map instead of changing the one held by data. A later
    // key for the same property replaces the earlier one.
    var keys = new HashMap<ModelProperty<?>, Object>();
    var existing = data.get(PROPERTY_KEYS);
    if (existing != null) {
      keys.putAll(existing);
    }
    keys.put(property, valueKey);
    // Map.copyOf rejects null keys and values, so property and valueKey must be non-null.
    return data.derive().with(PROPERTY_KEYS, Map.copyOf(keys)).build();
  }

  private PreviewModels() {}

  /**
   * Collects a block model's own model data using the preview's rendering level.
   *
   * <p>{@code source} is passed to the model as the base data.
   */
  public static ModelData blockModelData(
    BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData source
  ) {
    // Counts every model-data build for the debug statistics.
    PreviewDebugStats.modelDataBuilt();
    // The model is resolved for the state on every call; nothing is cached here.
    BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
    return model.getModelData(level, pos, state, source);
  }

  /** A world view that exposes only the live preview block and treats every other position as empty. */
  public record SingleBlockPreviewLevel(
    Level delegate, BlockPos previewPos, BlockState previewState,
    BlockEntity previewBlockEntity
  ) implements BlockAndTintGetter {
    /**
     * Shading, light and tint come from the real level, so the preview looks like its
     * surroundings.
     */
    @Override public float getShade(Direction direction, boolean shade) {
      return delegate.getShade(direction, shade);
    }
    @Override public LevelLightEngine getLightEngine() { return delegate.getLightEngine(); }
    @Override public int getBlockTint(BlockPos pos, ColorResolver colorResolver) {
      return delegate.getBlockTint(pos, colorResolver);
    }
    @Override public BlockEntity getBlockEntity(BlockPos pos) {
      // Only the preview position has a block entity, even where the delegate level holds one.
      return previewPos.equals(pos) ? previewBlockEntity : null;
    }
    @Override public BlockState getBlockState(BlockPos pos) {
      // Every other position reports the default state of Blocks.AIR, so models that read
      // their neighbours see nothing around the preview.
      return previewPos.equals(pos) ? previewState : Blocks.AIR.defaultBlockState();
    }
    /**
     * The fluid comes from this view's own state, so it matches the single-block view and not the
     * delegate.
     */
    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    /**
     * The height bounds are the real level's.
     */
    @Override public int getHeight() { return delegate.getHeight(); }
    @Override public int getMinBuildHeight() { return delegate.getMinBuildHeight(); }
  }
}
