// Stand-in for Applied Energistics 2's ExportBusPart: a side part with upgrade slots and a fuzzy-mode setting.
package appeng.parts.automation;

import java.util.List;

import appeng.api.config.FuzzyMode;
import appeng.api.config.Settings;
import appeng.api.inventories.ISegmentedInventory;
import appeng.api.inventories.InternalInventory;
import appeng.api.parts.IPartItem;
import appeng.api.util.IConfigManager;
import appeng.api.util.IConfigurableObject;
import appeng.parts.AEBasePart;
import appeng.util.ConfigManager;
import appeng.util.inv.AppEngInternalInventory;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only upgrades and the fuzzy-mode setting, with no filter slots, and it never moves items,
 * unlike AE2's export bus, which pushes configured items out of the network.
 */
public class ExportBusPart extends AEBasePart implements IConfigurableObject, ISegmentedInventory {
    private final AppEngInternalInventory upgrades = new AppEngInternalInventory(5);
    private final ConfigManager config = new ConfigManager().registerSetting(Settings.FUZZY_MODE, FuzzyMode.IGNORE_ALL);

    public ExportBusPart(IPartItem<?> partItem) {
        super(partItem);
    }

    @Override
    public IConfigManager getConfigManager() {
        return config;
    }

    @Override
    public @Nullable InternalInventory getSubInventory(ResourceLocation id) {
        return UPGRADES.equals(id) ? upgrades : null;
    }

    @Override
    public void writeToNBT(CompoundTag data, HolderLookup.Provider registries) {
        upgrades.writeToNBT(data, "upgrades", registries);
        var settings = new CompoundTag();
        config.writeToNBT(settings, registries);
        data.put("settings", settings);
    }

    @Override
    public void readFromNBT(CompoundTag data, HolderLookup.Provider registries) {
        upgrades.readFromNBT(data, "upgrades", registries);
        config.readFromNBT(data.getCompound("settings"), registries);
    }

    @Override
    public void addAdditionalDrops(List<ItemStack> drops, boolean wrenched) {
        upgrades.addDrops(drops);
    }

    @Override
    public void clearContent() {
        upgrades.clear();
    }
}
