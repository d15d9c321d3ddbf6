// Stand-in for FML's FMLPaths: the game and config folders, under the folder the host loads.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;
    private Path path;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        if (path == null) loadAbsolutePaths(Path.of("run"));
        return path;
    }

    /** Points every folder under the game folder. */
    public static void loadAbsolutePaths(Path gameDir) {
        Path root = gameDir.toAbsolutePath().normalize();
        for (FMLPaths value : values()) {
            value.path = value.relative.isEmpty() ? root : root.resolve(value.relative);
        }
    }
}
