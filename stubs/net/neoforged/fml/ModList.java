// Stand-in for FML's ModList: the loaded mods, as the host gives them.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ModList {
    private static ModList instance = new ModList(List.of());

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList(List<ModContainer> mods) {
        mods.forEach(mod -> this.mods.put(mod.getModId(), mod));
    }

    /** Sets the loaded mods; what {@link #get()} answers from then on. */
    public static ModList of(List<ModContainer> mods) {
        instance = new ModList(mods);
        return instance;
    }

    public static ModList get() {
        return instance;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public List<String> getModIds() {
        return List.copyOf(mods.keySet());
    }
}
