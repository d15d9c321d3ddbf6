// Stand-in for GTCEu's MetaMachineBlockEntity: the block entity that holds a machine, only what this mod calls.
package com.gregtechceu.gtceu.api.blockentity;

import com.gregtechceu.gtceu.api.block.MetaMachineBlock;
import com.gregtechceu.gtceu.api.machine.MetaMachine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MetaMachineBlockEntity extends BlockEntity {
    public final MetaMachine metaMachine;

    /** The machine comes from the block's factory, as GTCEu's machine definition makes it. */
    public MetaMachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
        this.metaMachine = ((MetaMachineBlock) blockState.getBlock()).createMachine(this);
    }

    public MetaMachine getMetaMachine() {
        return metaMachine;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        metaMachine.saveCustomPersistedData(tag, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        metaMachine.loadCustomPersistedData(tag, registries);
    }
}
