// Stand-in for Minecraft's SharedConstants: only what this mod calls.
package net.minecraft;

/**
 * Always reports fixed version 1.21.1, data version 3955, series main.
 */
public final class SharedConstants {
    private static final WorldVersion CURRENT = new WorldVersion() {
        private final DataVersion dataVersion = new DataVersion(3955, "main");

        @Override
        public DataVersion getDataVersion() {
            return dataVersion;
        }

        @Override
        public String getName() {
            return "1.21.1";
        }
    };

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
