// Stand-in for Applied Energistics 2's ISegmentedInventory: only what this mod calls.
package appeng.api.inventories;

import appeng.core.AppEng;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public interface ISegmentedInventory {
    ResourceLocation UPGRADES = AppEng.makeId("upgrades");
    ResourceLocation CELLS = AppEng.makeId("cells");

    @Nullable
    InternalInventory getSubInventory(ResourceLocation id);
}
