// Stand-in for Minecraft's LevelReader: a readable level with chunks, heights and biomes, only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

public interface LevelReader extends BlockAndTintGetter, CollisionGetter, BiomeManager.NoiseBiomeSource {
    @Nullable
    ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load);

    boolean hasChunk(int chunkX, int chunkZ);

    int getHeight(Heightmap.Types type, int x, int z);

    int getSkyDarken();

    BiomeManager getBiomeManager();

    Holder<Biome> getUncachedNoiseBiome(int x, int y, int z);

    boolean isClientSide();

    int getSeaLevel();

    DimensionType dimensionType();

    RegistryAccess registryAccess();

    FeatureFlagSet enabledFeatures();

    @Override
    default int getMinBuildHeight() {
        return dimensionType().minY();
    }

    @Override
    default int getHeight() {
        return dimensionType().height();
    }

    @Override
    default Holder<Biome> getNoiseBiome(int x, int y, int z) {
        // Always asks the uncached source, whereas Minecraft first reads the biome from the chunk
        // when it is loaded and uses the uncached lookup only otherwise.
        return getUncachedNoiseBiome(x, y, z);
    }

    default Holder<Biome> getBiome(BlockPos pos) {
        return getBiomeManager().getBiome(pos);
    }

    @Override
    default int getBlockTint(BlockPos pos, ColorResolver resolver) {
        return resolver.getColor(getBiome(pos).value(), pos.getX(), pos.getZ());
    }

    default ChunkAccess getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default ChunkAccess getChunk(int x, int z) {
        return getChunk(x, z, ChunkStatus.FULL, true);
    }

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    @Deprecated
    default boolean hasChunkAt(int x, int z) {
        return hasChunk(x >> 4, z >> 4);
    }

    @Deprecated
    default boolean hasChunkAt(BlockPos pos) {
        return hasChunkAt(pos.getX(), pos.getZ());
    }

    @Deprecated
    default boolean hasChunksAt(BlockPos from, BlockPos to) {
        return hasChunksAt(from.getX(), from.getY(), from.getZ(), to.getX(), to.getY(), to.getZ());
    }

    @Deprecated
    default boolean hasChunksAt(int fromX, int fromY, int fromZ, int toX, int toY, int toZ) {
        return toY >= getMinBuildHeight() && fromY < getMaxBuildHeight() && hasChunksAt(fromX, fromZ, toX, toZ);
    }

    @Deprecated
    default boolean hasChunksAt(int fromX, int fromZ, int toX, int toZ) {
        for (int x = fromX >> 4; x <= toX >> 4; x++) {
            for (int z = fromZ >> 4; z <= toZ >> 4; z++) {
                if (!hasChunk(x, z)) return false;
            }
        }
        return true;
    }

    default int getMaxLocalRawBrightness(BlockPos pos) {
        return getRawBrightness(pos, getSkyDarken());
    }
}
