// Stand-in for GTCEu's SteamWorkableMachine: a steam machine with a steam output side and a muffler, only what this mod calls.
package com.gregtechceu.gtceu.api.machine.steam;

import com.gregtechceu.gtceu.api.blockentity.MetaMachineBlockEntity;
import com.gregtechceu.gtceu.api.machine.MetaMachine;
import com.gregtechceu.gtceu.api.machine.feature.IMufflableMachine;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

public class SteamWorkableMachine extends MetaMachine implements IMufflableMachine {
    @Nullable
    private Direction outputFacing;
    private boolean isMuffled;

    public SteamWorkableMachine(MetaMachineBlockEntity holder) {
        super(holder);
    }

    @Nullable
    public Direction getOutputFacing() {
        return outputFacing;
    }

    public void setOutputFacing(@Nullable Direction outputFacing) {
        this.outputFacing = outputFacing;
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
        if (outputFacing != null) {
            tag.putString("outputFacing", outputFacing.getName());
        }
        tag.putBoolean("isMuffled", isMuffled);
    }

    @Override
    public void loadCustomPersistedData(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadCustomPersistedData(tag, registries);
        outputFacing = Direction.byName(tag.getString("outputFacing"));
        isMuffled = tag.getBoolean("isMuffled");
    }
}
