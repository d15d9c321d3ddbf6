// Stand-in for Minecraft's Level: block states and block entities kept by position, every chunk loaded, build height -64 to 320; neighbour shape updates run as the game's do (neighbour updates in ServerLevel), light and client updates do nothing.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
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
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.jetbrains.annotations.Nullable;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    private static final RegistryAccess BUILT_IN_REGISTRIES = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    private static final Holder<Biome> PLAINS = Holder.direct(new Biome(0x91BD59, 0x77AB2F, 0x3F76E4));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    /**
     * Every level here has the overworld's dimension type, even one built with the nether or end
     * key. The game takes the type from the dimension it loads.
     */
    private final DimensionType dimensionType = DimensionType.OVERWORLD;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private final ChunkSource chunkSource = new ChunkSource(this);
    private final BiomeManager biomeManager = new BiomeManager(this, 0L);
    private final LevelData levelData = new LevelData() {
        @Override
        public long getGameTime() {
            return gameTime;
        }

        @Override
        public long getDayTime() {
            return dayTime;
        }

        @Override
        public boolean isRaining() {
            return false;
        }

        @Override
        public boolean isThundering() {
            return false;
        }

        @Override
        public boolean isHardcore() {
            return false;
        }
    };
    protected long gameTime;
    protected long dayTime;
    private long subTickCount;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Nullable
    @Override
    public MinecraftServer getServer() {
        return null;
    }

    // ── Blocks ──

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Outside the build height this gives plain air, where the game gives void air, a
        // different block.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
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

    /**
     * Sets the state at a position: the old block is told it is removed (dropping its contents or
     * its block entity when the block changes), the new block is told it is placed, and a block with
     * a block entity gets a fresh one unless its current one fits. Returns false outside the build
     * height and when the state is unchanged.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) return false;
        boolean movedByPiston = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (state.isAir()) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
        }
        if (!isClientSide) {
            old.onRemove(this, key, state, movedByPiston);
        } else if ((!old.is(state.getBlock()) || !state.hasBlockEntity()) && old.hasBlockEntity()) {
            removeBlockEntity(key);
        }
        // The game checks only that the block, not the exact state, is still here before running
        // onPlace and the block entity step. It then returns true, skipping just the
        // notifications, when the state has changed since.
        if (getBlockState(key) != state) return false;
        if (!isClientSide) {
            state.onPlace(this, key, old, movedByPiston);
        }
        if (state.hasBlockEntity()) {
            BlockEntity blockEntity = blockEntities.get(key);
            if (blockEntity != null && !blockEntity.getType().isValid(state)) {
                removeBlockEntity(key);
                blockEntity = null;
            }
            if (blockEntity == null) {
                blockEntity = ((EntityBlock) state.getBlock()).newBlockEntity(key, state);
                if (blockEntity != null) setBlockEntity(blockEntity);
            } else {
                blockEntity.setBlockState(state);
            }
        } else if (blockEntities.containsKey(key)) {
            removeBlockEntity(key);
        }
        // What the game then does for the flags: clients, neighbours, then the neighbours' shapes.
        if ((flags & Block.UPDATE_CLIENTS) != 0 && (!isClientSide || (flags & Block.UPDATE_INVISIBLE) == 0)) {
            sendBlockUpdated(key, old, state, flags);
        }
        // The game also calls updateNeighbourForOutputSignal on the server when the new state has
        // an analog output signal; that step is missing here.
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) blockUpdated(key, old.getBlock());
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            // The game also runs updateIndirectNeighbourShapes for the old state before this call
            // and for the new state after it, with the same flags. Both are skipped here.
            state.updateNeighbourShapes(this, key, flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS), recursionLeft - 1);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    /** Removes the block, dropping its items as item entities when asked. */
    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock) {
            Block.dropResources(state, this, pos, getBlockEntity(pos), entity, net.minecraft.world.item.ItemStack.EMPTY);
        }
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    // Client syncing is not simulated here; a server level records what it sends.
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    @Override
    public void blockUpdated(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block);
    }

    // Neighbours react on the server only (ServerLevel); a client level tells none, as the game's.
    public void updateNeighborsAt(BlockPos pos, Block block) {
    }

    public void neighborChanged(BlockPos pos, Block block, BlockPos fromPos) {
    }

    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
    }

    public void setBlocksDirty(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    // ── Block entities ──

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        // Only a stored block entity is returned. The game's lookup creates a missing one on the
        // spot for a block that has one, and gives null on a server level when called off its
        // thread.
        return blockEntities.get(pos);
    }

    /** Puts a block entity at its own position, replacing the one there, when the block there has a block entity. */
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) removed.setRemoved();
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }

    // ── Chunks ──

    @Override
    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    @Nullable
    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return chunkSource.getChunk(x, z, status, load);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public LevelChunk getChunk(int x, int z) {
        return chunkSource.getChunk(x, z, true);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Scans down to the highest block the heightmap type counts and answers one above it. The
        // game reads its kept heightmap, and beyond 30,000,000 on x or z it answers sea level plus
        // one.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(cursor.set(x, y, z)))) return y + 1;
        }
        return getMinBuildHeight();
    }

    // ── Entities ──

    /** Posts EntityJoinLevelEvent and keeps the entity unless a listener cancels it. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        // An entity already removed, or one whose UUID is already in the level, is still added
        // here; the game's server level refuses both.
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    /** Every entity in this level that has not been removed. */
    public List<Entity> getAllEntities() {
        entities.removeIf(Entity::isRemoved);
        return List.copyOf(entities);
    }

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB area, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity != except && entity.getBoundingBox().intersects(area) && predicate.test(entity)) found.add(entity);
        }
        return found;
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB area, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            T cast = test.tryCast(entity);
            if (cast != null && entity.getBoundingBox().intersects(area) && predicate.test(cast)) found.add(cast);
        }
        return found;
    }

    @Override
    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof Player player) players.add(player);
        }
        return players;
    }

    // ── Time, world data and services ──

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    @Override
    public LevelData getLevelData() {
        return levelData;
    }

    @Override
    public long nextSubTickCount() {
        return subTickCount++;
    }

    // Scheduled ticks are not run by this stand-in, so there are no tick containers.
    @Override
    public LevelTickAccess<Block> getBlockTicks() {
        throw new UnsupportedOperationException("Scheduled block ticks are not simulated");
    }

    @Override
    public LevelTickAccess<Fluid> getFluidTicks() {
        throw new UnsupportedOperationException("Scheduled fluid ticks are not simulated");
    }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        throw new UnsupportedOperationException("Difficulty is not simulated");
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    @Override
    public float getShade(Direction direction, boolean shade) {
        // Always 1 here. A client level darkens faces when shade is true, for example 0.5 for
        // down, 0.8 for north and south and 0.6 for east and west in the overworld.
        return 1.0F;
    }

    @Override
    public int getSkyDarken() {
        return 0;
    }

    @Override
    public BiomeManager getBiomeManager() {
        return biomeManager;
    }

    @Override
    public Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) {
        // Every position reports this one biome; the game's server level asks its chunk
        // generator's biome source.
        return PLAINS;
    }

    @Override
    public int getSeaLevel() {
        return 63;
    }

    // Sounds, particles and game events have no effect here.
    @Override
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    @Override
    public void levelEvent(@Nullable Player player, int type, BlockPos pos, int data) {
    }

    @Override
    public void gameEvent(Holder<GameEvent> event, Vec3 position, GameEvent.Context context) {
    }

    /** The built-in registries; a server level answers with its server's. */
    @Override
    public RegistryAccess registryAccess() {
        return BUILT_IN_REGISTRIES;
    }

    @Override
    public FeatureFlagSet enabledFeatures() {
        // Empty here, while a game level reports its world's enabled feature flags, which include
        // the vanilla flag.
        return FeatureFlagSet.of();
    }

    public boolean mayInteract(Player player, BlockPos pos) {
        return true;
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.location() + "]";
    }
}
