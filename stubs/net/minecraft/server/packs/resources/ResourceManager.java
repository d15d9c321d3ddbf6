// Stand-in for Minecraft's ResourceManager: only what this mod calls.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
    enum Empty implements ResourceManager {
        INSTANCE
    }
}
