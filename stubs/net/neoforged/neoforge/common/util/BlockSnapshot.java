// Stand-in for NeoForge's BlockSnapshot: the block state and block entity data at a position, taken at one moment.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * NeoForge's snapshot also records update flags, 3 by default, and can restore the captured block;
 * this stub only holds the captured values.
 */
public class BlockSnapshot {
    private final ResourceKey<Level> dimension;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;
    private final @Nullable CompoundTag nbt;

    private BlockSnapshot(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {
        this.dimension = dimension;
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
        this.nbt = nbt;
    }

    public static BlockSnapshot create(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos) {
        BlockEntity entity = level.getBlockEntity(pos);
        CompoundTag nbt = entity == null ? null : entity.saveWithFullMetadata(level.registryAccess());
        return new BlockSnapshot(dimension, level, pos, level.getBlockState(pos), nbt);
    }

    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    public @Nullable CompoundTag getTag() {
        return nbt;
    }
}
