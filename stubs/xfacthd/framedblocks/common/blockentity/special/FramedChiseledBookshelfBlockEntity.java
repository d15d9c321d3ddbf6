// Stand-in for FramedBlocks' FramedChiseledBookshelfBlockEntity: only what this mod calls.
package xfacthd.framedblocks.common.blockentity.special;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import xfacthd.framedblocks.api.block.blockentity.FramedBlockEntity;
import xfacthd.framedblocks.common.FBContent;

/** A framed chiseled bookshelf: a camo plus six book slots. */
public class FramedChiseledBookshelfBlockEntity extends FramedBlockEntity {
    public static final int SIZE = 6;

    private final List<ItemStack> books = new ArrayList<>(Collections.nCopies(SIZE, ItemStack.EMPTY));

    public FramedChiseledBookshelfBlockEntity(BlockPos pos, BlockState state) {
        super(FBContent.BE_TYPE_CHISELED_BOOKSHELF.get(), pos, state);
    }

    public ItemStack getItem(int slot) {
        return books.get(slot);
    }

    public void setItem(int slot, ItemStack stack) {
        books.set(slot, stack);
        setChanged();
    }

    /** The stored books that are not empty. */
    public List<ItemStack> getDrops() {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack stack : books) {
            if (!stack.isEmpty()) {
                drops.add(stack);
            }
        }
        return drops;
    }

    public void clearContents() {
        Collections.fill(books, ItemStack.EMPTY);
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, books, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        Collections.fill(books, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, books, registries);
    }
}
