// Stand-in for Applied Energistics 2's PatternProviderPart: a side part with nine pattern slots.
package appeng.parts.crafting;

import java.util.List;

import appeng.api.ids.AEComponents;
import appeng.api.inventories.InternalInventory;
import appeng.api.parts.IPartItem;
import appeng.blockentity.crafting.PatternProviderBlockEntity;
import appeng.helpers.patternprovider.PatternContainer;
import appeng.parts.AEBasePart;
import appeng.util.SettingsFrom;
import appeng.util.inv.AppEngInternalInventory;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Only stores patterns and never offers them for crafting or pushes ingredients to adjacent
 * machines, as AE2's pattern provider does.
 */
public class PatternProviderPart extends AEBasePart implements PatternContainer {
    private final AppEngInternalInventory patterns = new AppEngInternalInventory(9);

    public PatternProviderPart(IPartItem<?> partItem) {
        super(partItem);
    }

    @Override
    public InternalInventory getTerminalPatternInventory() {
        return patterns;
    }

    @Override
    public void exportSettings(SettingsFrom mode, DataComponentMap.Builder builder) {
        if (mode == SettingsFrom.MEMORY_CARD && !patterns.isEmpty()) {
            builder.set(AEComponents.EXPORTED_PATTERNS, PatternProviderBlockEntity.contents(patterns));
        }
    }

    @Override
    public void writeToNBT(CompoundTag data, HolderLookup.Provider registries) {
        patterns.writeToNBT(data, "patterns", registries);
    }

    @Override
    public void readFromNBT(CompoundTag data, HolderLookup.Provider registries) {
        patterns.readFromNBT(data, "patterns", registries);
    }

    @Override
    public void addAdditionalDrops(List<ItemStack> drops, boolean wrenched) {
        patterns.addDrops(drops);
    }

    @Override
    public void clearContent() {
        patterns.clear();
    }
}
