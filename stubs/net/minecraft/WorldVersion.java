// Stand-in for Minecraft's WorldVersion: the game version's data version (1.21.1 is 3955).
package net.minecraft;

public interface WorldVersion {
    DataVersion getDataVersion();

    String getName();

    /** Stands in for net.minecraft.world.level.storage.DataVersion, which only this type hands out. */
    record DataVersion(int getVersion, String getSeries) {
    }
}
