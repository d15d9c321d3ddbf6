// Stand-in for Applied Energistics 2's IConfigManager: only what this mod and the stand-ins call.
package appeng.api.util;

import appeng.api.config.Setting;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public interface IConfigManager {
    <T extends Enum<T>> T getSetting(Setting<T> setting);

    <T extends Enum<T>> void putSetting(Setting<T> setting, T value);

    void writeToNBT(CompoundTag destination, HolderLookup.Provider registries);

    boolean readFromNBT(CompoundTag source, HolderLookup.Provider registries);
}
