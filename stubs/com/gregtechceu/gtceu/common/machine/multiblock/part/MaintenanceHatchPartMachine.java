// Stand-in for GTCEu's MaintenanceHatchPartMachine, carrying the mod's AccessorMaintenanceHatchPartMachine mixin (implemented here, as mixin cannot run): only what this mod calls.
package com.gregtechceu.gtceu.common.machine.multiblock.part;

import com.gregtechceu.gtceu.api.blockentity.MetaMachineBlockEntity;
import com.gregtechceu.gtceu.api.machine.MetaMachine;
import com.gregtechceu.gtceu.api.machine.trait.NotifiableItemStackHandler;

import lu.zendarix.matter_manipulator.mixins.integration.gtceu.AccessorMaintenanceHatchPartMachine;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public class MaintenanceHatchPartMachine extends MetaMachine implements AccessorMaintenanceHatchPartMachine {
    private final boolean isConfigurable;
    /** Slot 0 holds the tape. */
    private final NotifiableItemStackHandler itemStackHandler = new NotifiableItemStackHandler(this, 1);
    private float durationMultiplier = 1.0F;

    public MaintenanceHatchPartMachine(MetaMachineBlockEntity holder, boolean isConfigurable) {
        super(holder);
        this.isConfigurable = isConfigurable;
    }

    public boolean isConfigurable() {
        return isConfigurable;
    }

    public float getDurationMultiplier() {
        return durationMultiplier;
    }

    // The accessor mixin's methods: plain field access.
    @Override
    public NotifiableItemStackHandler getItemStackHandler() {
        return itemStackHandler;
    }

    @Override
    public void setDurationMultiplier(float durationMultiplier) {
        this.durationMultiplier = durationMultiplier;
    }

    @Override
    public void saveCustomPersistedData(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveCustomPersistedData(tag, registries);
        tag.put("itemStackHandler", itemStackHandler.serializeNBT(registries));
        tag.putFloat("durationMultiplier", durationMultiplier);
    }

    @Override
    public void loadCustomPersistedData(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadCustomPersistedData(tag, registries);
        itemStackHandler.deserializeNBT(registries, tag.getList("itemStackHandler", 10));
        durationMultiplier = tag.contains("durationMultiplier") ? tag.getFloat("durationMultiplier") : 1.0F;
    }
}
