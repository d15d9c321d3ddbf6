// Stand-in for FML's LoadingModList: the mods found before loading; answers from the host's mod list.
package net.neoforged.fml.loading;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

public class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();

    public static LoadingModList get() {
        return INSTANCE;
    }

    /** The mod's file, or null when no mod of that id was found. */
    public @Nullable ModContainer getModFileById(String modId) {
        return ModList.get().getModContainerById(modId).orElse(null);
    }
}
