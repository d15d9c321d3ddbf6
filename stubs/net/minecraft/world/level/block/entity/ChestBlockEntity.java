// Stand-in for Minecraft's ChestBlockEntity: 27 item slots saved under "Items", dropped as item entities when the chest goes, only what this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity {
    private final List<ItemStack> items = Arrays.asList(new ItemStack[27]);

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CHEST, pos, state);
        clearContent();
    }

    public int getContainerSize() {
        return items.size();
    }

    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    public void setItem(int slot, ItemStack stack) {
        // Minecraft also unpacks a pending loot table and caps the stack size first; here the
        // stack is stored exactly as given.
        items.set(slot, stack);
        setChanged();
    }

    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    public void clearContent() {
        for (int slot = 0; slot < items.size(); slot++) items.set(slot, ItemStack.EMPTY);
    }

    /** Spawns every stack as an item entity at the chest and empties it. */
    public void dropContents(Level level, BlockPos pos) {
        List<ItemStack> stacks = new ArrayList<>(items);
        clearContent();
        for (ItemStack stack : stacks) {
            if (!stack.isEmpty()) Block.popResource(level, pos, stack);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Minecraft also reads a loot table and a custom name here; this stub restores only the
        // items.
        clearContent();
        ContainerHelper.loadAllItems(tag, items, registries);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
    }
}
