// Stand-in for Applied Energistics 2's DriveBlockEntity: ten cell slots, saved and dropped.
package appeng.blockentity.storage;

import java.util.List;

import appeng.api.inventories.ISegmentedInventory;
import appeng.api.inventories.InternalInventory;
import appeng.blockentity.AEBaseBlockEntity;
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

public class DriveBlockEntity extends AEBaseBlockEntity implements ISegmentedInventory {
    /**
     * No filter is set on these ten slots, while AE2's drive lets only storage cells into them.
     */
    private final AppEngInternalInventory cells = new AppEngInternalInventory(10);

    public DriveBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public @Nullable InternalInventory getSubInventory(ResourceLocation id) {
        return CELLS.equals(id) ? cells : null;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        cells.writeToNBT(tag, "cells", registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        cells.readFromNBT(tag, "cells", registries);
    }

    @Override
    public void addAdditionalDrops(Level level, BlockPos pos, List<ItemStack> drops) {
        cells.addDrops(drops);
    }

    @Override
    public void clearContent() {
        cells.clear();
    }
}
