// Stand-in for Minecraft's ChunkAccess: a 16-wide column of a level, only what this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public boolean isUnsaved() {
        return false;
    }

    public void setUnsaved(boolean unsaved) {
    }

    public boolean isInChunk(BlockPos pos) {
        return pos.getX() >> 4 == chunkPos.x && pos.getZ() >> 4 == chunkPos.z;
    }
}
