// Stand-in for GTCEu's CoverBehavior: a cover on one side of a machine or pipe, only what this mod calls.
package com.gregtechceu.gtceu.api.cover;

import com.gregtechceu.gtceu.api.capability.ICoverable;
import com.lowdragmc.lowdraglib.syncdata.IManaged;
import com.lowdragmc.lowdraglib.syncdata.IManagedStorage;
import com.lowdragmc.lowdraglib.syncdata.field.FieldManagedStorage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class CoverBehavior implements IManaged {
    public final CoverDefinition coverDefinition;
    public final ICoverable coverHolder;
    public final Direction attachedSide;
    /** Subclasses declare their persisted fields here. */
    protected final FieldManagedStorage syncStorage = new FieldManagedStorage();
    protected ItemStack attachItem = ItemStack.EMPTY;

    public CoverBehavior(CoverDefinition definition, ICoverable coverHolder, Direction attachedSide) {
        this.coverDefinition = definition;
        this.coverHolder = coverHolder;
        this.attachedSide = attachedSide;
    }

    public boolean canAttach() {
        return true;
    }

    public void onAttached(ItemStack itemStack, @Nullable ServerPlayer player) {
        setAttachItem(itemStack);
    }

    public ItemStack getAttachItem() {
        return attachItem;
    }

    public void setAttachItem(ItemStack itemStack) {
        attachItem = itemStack.copyWithCount(1);
    }

    /** Items dropped with the cover besides its attach item (filters and the like). */
    public List<ItemStack> getAdditionalDrops() {
        return new ArrayList<>();
    }

    public boolean canPipePassThrough() {
        return false;
    }

    @Override
    public IManagedStorage getSyncStorage() {
        return syncStorage;
    }

    @Override
    public void onChanged() {
        coverHolder.markDirty();
    }

    public void scheduleRenderUpdate() {
        coverHolder.scheduleRenderUpdate();
    }
}
