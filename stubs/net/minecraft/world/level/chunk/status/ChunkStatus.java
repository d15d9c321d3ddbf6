// Stand-in for Minecraft's ChunkStatus: only what this mod calls.
package net.minecraft.world.level.chunk.status;

/**
 * Only two statuses exist here; Minecraft also has the generation steps between them.
 */
public class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
