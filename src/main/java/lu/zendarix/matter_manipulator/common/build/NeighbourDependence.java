/*
 * Decides, once per block state, whether that state relies on the blocks around it.
 * dependsOnNeighbours answers from a shared concurrent cache and otherwise asks independent. That
 * method rejects falling blocks, fluids and blocks outside the "minecraft" namespace, then probes
 * the state in AloneLevel with canSurvive and updateShape from all six directions. Any runtime
 * exception or linkage error during the probe, including the UnsupportedOperationException thrown
 * by most AloneLevel methods, makes the state count as dependent.
 */
package lu.zendarix.matter_manipulator.common.build;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.TickPriority;

import org.jetbrains.annotations.Nullable;

/**
 * Whether a block state depends on the blocks around it. The state is placed alone in a fake level
 * where every neighbour is air; if it cannot survive there or changes its shape in response to an
 * air neighbour, it depends on its neighbours. Anything that cannot be checked this way counts as
 * dependent.
 */
final class NeighbourDependence {
    /**
     * Shared by every caller on any thread; states not yet cached may be probed by several threads
     * at once before one answer is stored.
     */
    private static final Map<BlockState, Boolean> DEPENDS = new ConcurrentHashMap<>();

    private NeighbourDependence() {}

    /**
     * Returns true when the state depends on its neighbours, the inverse of independent.
     */
    static boolean dependsOnNeighbours(BlockState state) {
        var known = DEPENDS.get(state);
        if (known != null) return known;
        boolean depends = !independent(state);
        // Block states are interned, so the first computed answer stays valid.
        DEPENDS.putIfAbsent(state, depends);
        // The local result is returned even if a concurrent call stored its answer first; both
        // come from the same probe.
        return depends;
    }

    /**
     * Returns true only when every check passes, and false as soon as any check fails or throws.
     */
    private static boolean independent(BlockState state) {
        // Falling blocks and fluids react to their surroundings outside of updateShape.
        if (state.getBlock() instanceof FallingBlock || !state.getFluidState().isEmpty()) return false;
        // Only vanilla blocks are trusted to report their neighbour reactions through this check.
        if (!"minecraft".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace())) return false;

        // A new level for each probe, holding nothing but this state.
        var alone = new AloneLevel(state);
        try {
            // With every neighbour air, a state that needs a supporting block fails here.
            if (!state.canSurvive(alone, AloneLevel.POS)) return false;
            // All six faces are probed, each with air as the neighbour state.
            for (var dir : Direction.values()) {
                var neighbour = AloneLevel.POS.relative(dir);
                // Block states are compared by identity. Any other state returned, such as a
                // changed connection property or a replacement by air, marks a reaction to the air
                // neighbour.
                if (state.updateShape(dir, Blocks.AIR.defaultBlockState(), alone, AloneLevel.POS, neighbour)
                        != state) {
                    return false;
                }
            }
            // The state survived alone and kept its shape against air on all six sides.
            return true;
        } catch (RuntimeException | LinkageError unknown) {
            // A block that cannot answer in isolation is treated as dependent.
            return false;
        }
    }

    /**
     * A level holding only the given state at {@link #POS}, with air everywhere else. Block and fluid
     * reads are answered, scheduled ticks are dropped, and everything else throws
     * {@link UnsupportedOperationException}.
     */
    private record AloneLevel(BlockState state) implements LevelAccessor {
        /**
         * The only position that holds the probed state; every other position reads as air.
         */
        static final BlockPos POS = new BlockPos(0, 64, 0);

        @Override
        public BlockState getBlockState(BlockPos pos) {
            // Every position except POS reads as air.
            return POS.equals(pos) ? state : Blocks.AIR.defaultBlockState();
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            // The fluid comes from the block state, so only POS can report a fluid, and fluid
            // states are already rejected before the probe.
            return getBlockState(pos).getFluidState();
        }

        @Override
        public boolean isStateAtPosition(BlockPos pos, Predicate<BlockState> predicate) {
            return predicate.test(getBlockState(pos));
        }

        @Override
        public boolean isFluidAtPosition(BlockPos pos, Predicate<FluidState> predicate) {
            return predicate.test(getFluidState(pos));
        }

        @Nullable
        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
            // No block entities exist here, so checks that read one see null.
            return null;
        }

        @Override
        public boolean isClientSide() {
            // The probe always runs as server side.
            return false;
        }

        // Scheduled ticks are dropped.
        @Override
        public void scheduleTick(BlockPos pos, Block block, int delay, TickPriority priority) {
        }

        /**
         * Like the other scheduleTick overloads this is a no-op, so a state that schedules a tick
         * during updateShape still returns normally.
         */
        @Override
        public void scheduleTick(BlockPos pos, Block block, int delay) {
        }

        @Override
        public void scheduleTick(BlockPos pos, Fluid fluid, int delay, TickPriority priority) {
        }

        @Override
        public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        }

        @Override
        public long nextSubTickCount() {
            // Throws; inside independent the catch turns this into a dependent answer, and the
            // same holds for every throwing method below.
            throw new UnsupportedOperationException();
        }

        @Override
        public LevelTickAccess<Block> getBlockTicks() {
            throw new UnsupportedOperationException();
        }

        @Override
        public LevelTickAccess<Fluid> getFluidTicks() {
            throw new UnsupportedOperationException();
        }

        // A lone state has no live level behind it, so none of the following can be answered.
        @Override
        public LevelData getLevelData() {
            throw new UnsupportedOperationException();
        }

        @Override
        public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
            throw new UnsupportedOperationException();
        }

        @Nullable
        @Override
        public MinecraftServer getServer() {
            // Throws rather than returning null, so code that checks for a missing server still
            // ends the probe through the catch.
            throw new UnsupportedOperationException();
        }

        @Override
        public ChunkSource getChunkSource() {
            throw new UnsupportedOperationException();
        }

        @Override
        public RandomSource getRandom() {
            // No random source is given, so any block that rolls randomly during the checks is
            // counted as dependent.
            throw new UnsupportedOperationException();
        }

        @Override
        public void playSound(
                @Nullable Player player,
                BlockPos pos,
                SoundEvent sound,
                SoundSource source,
                float volume,
                float pitch) {
            // Sounds, particles and events also throw, so a state that plays effects while being
            // checked counts as dependent.
            throw new UnsupportedOperationException();
        }

        @Override
        public void addParticle(
                ParticleOptions particle,
                double x,
                double y,
                double z,
                double xSpeed,
                double ySpeed,
                double zSpeed) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void levelEvent(@Nullable Player player, int type, BlockPos pos, int data) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void gameEvent(
                Holder<GameEvent> event,
                Vec3 position,
                GameEvent.Context context) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<Entity> getEntities(
                @Nullable Entity entity,
                AABB area,
                Predicate<? super Entity> predicate) {
            throw new UnsupportedOperationException();
        }

        @Override
        public <T extends Entity> List<T> getEntities(
                EntityTypeTest<Entity, T> test,
                AABB area,
                Predicate<? super T> predicate) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<? extends Player> players() {
            throw new UnsupportedOperationException();
        }

        @Nullable
        @Override
        public ChunkAccess getChunk(
                int x, int z, ChunkStatus status, boolean create) {
            // Any chunk lookup ends the probe, whatever status or create flag is passed.
            throw new UnsupportedOperationException();
        }

        @Override
        public int getHeight(Heightmap.Types type, int x, int z) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getSkyDarken() {
            throw new UnsupportedOperationException();
        }

        @Override
        public BiomeManager getBiomeManager() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Holder<Biome> getUncachedNoiseBiome(
                int x, int y, int z) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getSeaLevel() {
            throw new UnsupportedOperationException();
        }

        @Override
        public DimensionType dimensionType() {
            throw new UnsupportedOperationException();
        }

        @Override
        public RegistryAccess registryAccess() {
            throw new UnsupportedOperationException();
        }

        @Override
        public FeatureFlagSet enabledFeatures() {
            throw new UnsupportedOperationException();
        }

        @Override
        public float getShade(Direction direction, boolean shade) {
            throw new UnsupportedOperationException();
        }

        @Override
        public LevelLightEngine getLightEngine() {
            throw new UnsupportedOperationException();
        }

        @Override
        public WorldBorder getWorldBorder() {
            throw new UnsupportedOperationException();
        }

        // Writes are not supported.
        @Override
        public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
            // A state that tries to place, remove or destroy blocks during the probe hits these
            // throws and is counted as dependent.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean removeBlock(BlockPos pos, boolean isMoving) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) {
            throw new UnsupportedOperationException();
        }
    }
}
