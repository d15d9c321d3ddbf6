// Stand-in for Minecraft's PreparableReloadListener: something reloaded with the resources; the host calls it on a reload.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    default String getName() {
        return getClass().getSimpleName();
    }
}
