// Stand-in for Applied Energistics 2's IPart: only what this mod and the stand-ins call.
package appeng.api.parts;

import java.util.List;

import appeng.util.SettingsFrom;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public interface IPart {
    IPartItem<?> getPartItem();

    default void readFromNBT(CompoundTag data, HolderLookup.Provider registries) {
    }

    default void writeToNBT(CompoundTag data, HolderLookup.Provider registries) {
    }

    default void readVisualStateFromNBT(CompoundTag data) {
    }

    default void exportSettings(SettingsFrom mode, DataComponentMap.Builder builder) {
    }

    default void importSettings(SettingsFrom mode, DataComponentMap input, @Nullable Player player) {
    }

    /** The part's contents (not the part item itself). */
    default void addAdditionalDrops(List<ItemStack> drops, boolean wrenched) {
    }

    default void clearContent() {
    }

    IPartModel getStaticModels();
}
