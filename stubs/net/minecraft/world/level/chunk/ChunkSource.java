// Stand-in for Minecraft's ChunkSource: every chunk of a level is loaded, only what this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;

public class ChunkSource {
    private final Level level;

    public ChunkSource(Level level) {
        this.level = level;
    }

    @Nullable
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        // Never null here, load ignored; in Minecraft an unloaded chunk with load false gives
        // null.
        return new LevelChunk(level, new ChunkPos(x, z));
    }

    @Nullable
    public LevelChunk getChunk(int x, int z, boolean load) {
        return new LevelChunk(level, new ChunkPos(x, z));
    }

    public boolean hasChunk(int x, int z) {
        return true;
    }

    public LevelLightEngine getLightEngine() {
        return level.getLightEngine();
    }

    public Level getLevel() {
        return level;
    }
}
