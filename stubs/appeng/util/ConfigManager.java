// Stand-in for Applied Energistics 2's ConfigManager: settings kept in order, saved by name.
package appeng.util;

import java.util.LinkedHashMap;
import java.util.Map;

import appeng.api.config.Setting;
import appeng.api.util.IConfigManager;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class ConfigManager implements IConfigManager {
    private final Map<Setting<?>, Enum<?>> settings = new LinkedHashMap<>();

    public <T extends Enum<T>> ConfigManager registerSetting(Setting<T> setting, T defaultValue) {
        settings.put(setting, defaultValue);
        return this;
    }

    @Override
    public <T extends Enum<T>> T getSetting(Setting<T> setting) {
        var value = settings.get(setting);
        if (value == null) throw new IllegalArgumentException("Setting " + setting + " is not registered");
        return setting.getEnumClass().cast(value);
    }

    @Override
    public <T extends Enum<T>> void putSetting(Setting<T> setting, T value) {
        if (!settings.containsKey(setting)) throw new IllegalArgumentException("Setting " + setting + " is not registered");
        // A change notifies no listener here, whereas AE2's config manager calls the change
        // listener it was built with.
        settings.put(setting, value);
    }

    @Override
    public void writeToNBT(CompoundTag destination, HolderLookup.Provider registries) {
        settings.forEach((setting, value) -> destination.putString(setting.getName(), value.name()));
    }

    /** Unknown names and values are ignored; returns true when any setting changed. */
    @Override
    public boolean readFromNBT(CompoundTag source, HolderLookup.Provider registries) {
        boolean changed = false;
        for (var entry : settings.entrySet()) {
            var name = entry.getKey().getName();
            if (!source.contains(name, Tag.TAG_STRING)) continue;
            var value = parse(entry.getKey(), source.getString(name));
            if (value != null && value != entry.getValue()) {
                entry.setValue(value);
                changed = true;
            }
        }
        return changed;
    }

    private static <T extends Enum<T>> T parse(Setting<T> setting, String name) {
        for (var constant : setting.getEnumClass().getEnumConstants()) {
            if (constant.name().equals(name)) return constant;
        }
        return null;
    }
}
