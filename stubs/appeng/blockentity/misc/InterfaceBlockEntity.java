// Stand-in for Applied Energistics 2's InterfaceBlockEntity: four upgrade slots and a fuzzy-mode setting.
package appeng.blockentity.misc;

import java.util.List;

import appeng.api.config.FuzzyMode;
import appeng.api.config.Settings;
import appeng.api.inventories.ISegmentedInventory;
import appeng.api.inventories.InternalInventory;
import appeng.api.util.IConfigManager;
import appeng.api.util.IConfigurableObject;
import appeng.blockentity.AEBaseBlockEntity;
import appeng.util.ConfigManager;
import appeng.util.inv.AppEngInternalInventory;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class InterfaceBlockEntity extends AEBaseBlockEntity implements ISegmentedInventory, IConfigurableObject {
    private final AppEngInternalInventory upgrades = new AppEngInternalInventory(4);
    private final ConfigManager config = new ConfigManager().registerSetting(Settings.FUZZY_MODE, FuzzyMode.IGNORE_ALL);

    public InterfaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Every id other than UPGRADES gives null in this stub; AE2's interface also has config and
     * storage slots, which this stub lacks, so they are neither saved nor dropped.
     */
    @Override
    public @Nullable InternalInventory getSubInventory(ResourceLocation id) {
        return UPGRADES.equals(id) ? upgrades : null;
    }

    @Override
    public IConfigManager getConfigManager() {
        return config;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        upgrades.writeToNBT(tag, "upgrades", registries);
        var settings = new CompoundTag();
        config.writeToNBT(settings, registries);
        tag.put("settings", settings);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        upgrades.readFromNBT(tag, "upgrades", registries);
        config.readFromNBT(tag.getCompound("settings"), registries);
    }

    @Override
    public void addAdditionalDrops(Level level, BlockPos pos, List<ItemStack> drops) {
        upgrades.addDrops(drops);
    }

    @Override
    public void clearContent() {
        upgrades.clear();
    }
}
