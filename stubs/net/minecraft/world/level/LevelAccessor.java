// Stand-in for Minecraft's LevelAccessor (with CommonLevelAccessor folded in): a level that can be read, written and notified, only what this mod calls.
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.TickPriority;

import org.jetbrains.annotations.Nullable;

public interface LevelAccessor extends LevelReader, EntityGetter, LevelSimulatedReader, LevelWriter {
    long nextSubTickCount();

    LevelTickAccess<Block> getBlockTicks();

    LevelTickAccess<Fluid> getFluidTicks();

    LevelData getLevelData();

    DifficultyInstance getCurrentDifficultyAt(BlockPos pos);

    @Nullable
    MinecraftServer getServer();

    ChunkSource getChunkSource();

    RandomSource getRandom();

    void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed);

    void levelEvent(@Nullable Player player, int type, BlockPos pos, int data);

    void gameEvent(Holder<GameEvent> event, Vec3 position, GameEvent.Context context);

    // Scheduled ticks are not run by this stand-in.
    default void scheduleTick(BlockPos pos, Block block, int delay, TickPriority priority) {
    }

    /**
     * This overload and the two below also do nothing here, whereas in Minecraft they add a tick
     * to getBlockTicks() or getFluidTicks().
     */
    default void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    default void scheduleTick(BlockPos pos, Fluid fluid, int delay, TickPriority priority) {
    }

    default void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
    }

    default long dayTime() {
        return getLevelData().getDayTime();
    }

    @Override
    default boolean hasChunk(int chunkX, int chunkZ) {
        return getChunkSource().hasChunk(chunkX, chunkZ);
    }

    /**
     * Does nothing in this stub, whereas Minecraft's levels implement it to update the
     * neighbouring blocks.
     */
    default void blockUpdated(BlockPos pos, Block block) {
    }

    /** A neighbour's shape changed: the block at {@code pos} updates its shape towards it, and the result is set. */
    default void neighborShapeChanged(Direction direction, BlockState neighborState, BlockPos pos, BlockPos neighborPos, int flags, int recursionLeft) {
        BlockState current = getBlockState(pos);
        // Passes recursionLeft on unchanged, whereas Minecraft routes this through NeighborUpdater
        // and lowers the count by one first.
        Block.updateOrDestroy(current, current.updateShape(direction, neighborState, this, pos, neighborPos), this, pos, flags, recursionLeft);
    }

    default void levelEvent(int type, BlockPos pos, int data) {
        levelEvent(null, type, pos, data);
    }

    default void gameEvent(@Nullable Entity entity, Holder<GameEvent> event, BlockPos pos) {
        gameEvent(event, Vec3.atCenterOf(pos), new GameEvent.Context(entity, null));
    }

    @Override
    default List<VoxelShape> getEntityCollisions(@Nullable Entity entity, AABB area) {
        return EntityGetter.super.getEntityCollisions(entity, area);
    }

    @Override
    default boolean isUnobstructed(@Nullable Entity except, VoxelShape shape) {
        return EntityGetter.super.isUnobstructed(except, shape);
    }
}
