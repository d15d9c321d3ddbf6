// Stand-in for GTCEu's SimpleTieredMachine: a single-block processing machine with auto outputs, a circuit slot and a muffler, only what this mod calls.
package com.gregtechceu.gtceu.api.machine;

import com.gregtechceu.gtceu.api.blockentity.MetaMachineBlockEntity;
import com.gregtechceu.gtceu.api.machine.feature.IAutoOutputFluid;
import com.gregtechceu.gtceu.api.machine.feature.IAutoOutputItem;
import com.gregtechceu.gtceu.api.machine.feature.IHasCircuitSlot;
import com.gregtechceu.gtceu.api.machine.feature.IMufflableMachine;
import com.gregtechceu.gtceu.api.machine.trait.NotifiableItemStackHandler;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the output sides, the auto-output and input-from-output-side switches, the muffled flag
 * and the circuit slot only as stored fields that are saved to and loaded from the machine's tag;
 * nothing here moves items or fluids. GTCEu's machine, unlike this stub, pushes its outputs out of
 * the output side while auto output is on.
 */
public class SimpleTieredMachine extends MetaMachine implements IAutoOutputItem, IAutoOutputFluid, IHasCircuitSlot, IMufflableMachine {
    protected final NotifiableItemStackHandler circuitInventory = new NotifiableItemStackHandler(this, 1);
    @Nullable
    private Direction outputFacingItems;
    @Nullable
    private Direction outputFacingFluids;
    private boolean autoOutputItems;
    private boolean autoOutputFluids;
    private boolean allowInputFromOutputSideItems;
    private boolean allowInputFromOutputSideFluids;
    private boolean isMuffled;

    public SimpleTieredMachine(MetaMachineBlockEntity holder) {
        super(holder);
    }

    @Override
    public NotifiableItemStackHandler getCircuitInventory() {
        return circuitInventory;
    }

    @Override
    @Nullable
    public Direction getOutputFacingItems() {
        return outputFacingItems;
    }

    @Override
    public void setOutputFacingItems(@Nullable Direction facing) {
        outputFacingItems = facing;
        markDirty();
    }

    @Override
    public boolean isAutoOutputItems() {
        return autoOutputItems;
    }

    @Override
    public void setAutoOutputItems(boolean allow) {
        autoOutputItems = allow;
        markDirty();
    }

    @Override
    public boolean isAllowInputFromOutputSideItems() {
        return allowInputFromOutputSideItems;
    }

    @Override
    public void setAllowInputFromOutputSideItems(boolean allow) {
        allowInputFromOutputSideItems = allow;
        markDirty();
    }

    @Override
    @Nullable
    public Direction getOutputFacingFluids() {
        return outputFacingFluids;
    }

    @Override
    public void setOutputFacingFluids(@Nullable Direction facing) {
        outputFacingFluids = facing;
        markDirty();
    }

    @Override
    public boolean isAutoOutputFluids() {
        return autoOutputFluids;
    }

    @Override
    public void setAutoOutputFluids(boolean allow) {
        autoOutputFluids = allow;
        markDirty();
    }

    @Override
    public boolean isAllowInputFromOutputSideFluids() {
        return allowInputFromOutputSideFluids;
    }

    @Override
    public void setAllowInputFromOutputSideFluids(boolean allow) {
        allowInputFromOutputSideFluids = allow;
        markDirty();
    }

    @Override
    public boolean isMuffled() {
        return isMuffled;
    }

    @Override
    public void setMuffled(boolean muffled) {
        isMuffled = muffled;
        markDirty();
    }

    @Override
    public void saveCustomPersistedData(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveCustomPersistedData(tag, registries);
        if (outputFacingItems != null) {
            tag.putString("outputFacingItems", outputFacingItems.getName());
        }
        if (outputFacingFluids != null) {
            tag.putString("outputFacingFluids", outputFacingFluids.getName());
        }
        tag.putBoolean("autoOutputItems", autoOutputItems);
        tag.putBoolean("autoOutputFluids", autoOutputFluids);
        tag.putBoolean("allowInputFromOutputSideItems", allowInputFromOutputSideItems);
        tag.putBoolean("allowInputFromOutputSideFluids", allowInputFromOutputSideFluids);
        tag.putBoolean("isMuffled", isMuffled);
        tag.put("circuitInventory", circuitInventory.serializeNBT(registries));
    }

    @Override
    public void loadCustomPersistedData(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadCustomPersistedData(tag, registries);
        outputFacingItems = Direction.byName(tag.getString("outputFacingItems"));
        outputFacingFluids = Direction.byName(tag.getString("outputFacingFluids"));
        autoOutputItems = tag.getBoolean("autoOutputItems");
        autoOutputFluids = tag.getBoolean("autoOutputFluids");
        allowInputFromOutputSideItems = tag.getBoolean("allowInputFromOutputSideItems");
        allowInputFromOutputSideFluids = tag.getBoolean("allowInputFromOutputSideFluids");
        isMuffled = tag.getBoolean("isMuffled");
        circuitInventory.deserializeNBT(registries, tag.getList("circuitInventory", 10));
    }
}
