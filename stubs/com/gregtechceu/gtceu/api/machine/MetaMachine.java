// Stand-in for GTCEu's MetaMachine: the logic object behind a machine block entity, only what this mod calls.
package com.gregtechceu.gtceu.api.machine;

import com.gregtechceu.gtceu.api.block.MetaMachineBlock;
import com.gregtechceu.gtceu.api.blockentity.IPaintable;
import com.gregtechceu.gtceu.api.blockentity.MetaMachineBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class MetaMachine implements IPaintable {
    public final MetaMachineBlockEntity holder;
    protected final MachineCoverContainer coverContainer = new MachineCoverContainer(this);
    private int paintingColor = -1;

    public MetaMachine(MetaMachineBlockEntity holder) {
        this.holder = holder;
    }

    public Level getLevel() {
        return holder.getLevel();
    }

    public BlockPos getPos() {
        return holder.getBlockPos();
    }

    public BlockState getBlockState() {
        Level level = getLevel();
        return level == null ? holder.getBlockState() : level.getBlockState(getPos());
    }

    public MachineCoverContainer getCoverContainer() {
        return coverContainer;
    }

    /** The front lives in the block state; machines that do not rotate face north. */
    public Direction getFrontFacing() {
        BlockState state = getBlockState();
        if (state.getBlock() instanceof MetaMachineBlock block && block.getRotationState() != RotationState.NONE) {
            return state.getValue(block.getRotationState().property);
        }
        return Direction.NORTH;
    }

    /** Turns the block to face {@code facing} when its rotation state allows it. */
    public void setFrontFacing(Direction facing) {
        BlockState state = getBlockState();
        Level level = getLevel();
        if (level != null && state.getBlock() instanceof MetaMachineBlock block
            && block.getRotationState() != RotationState.NONE && block.getRotationState().test(facing)) {
            level.setBlockAndUpdate(getPos(), state.setValue(block.getRotationState().property, facing));
        }
    }

    @Override
    public int getPaintingColor() {
        return paintingColor;
    }

    @Override
    public void setPaintingColor(int color) {
        paintingColor = color;
        markDirty();
    }

    public void markDirty() {
        holder.setChanged();
    }

    public void notifyBlockUpdate() {
        Level level = getLevel();
        if (level != null) {
            level.updateNeighborsAt(getPos(), getBlockState().getBlock());
        }
    }

    /** Asks clients to redraw the block; nothing is drawn here. */
    public void scheduleRenderUpdate() {
    }

    /** Saves the machine's fields into its block entity's tag; subclasses add their own. */
    public void saveCustomPersistedData(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("paintingColor", paintingColor);
        coverContainer.saveCovers(tag, registries);
    }

    public void loadCustomPersistedData(CompoundTag tag, HolderLookup.Provider registries) {
        paintingColor = tag.contains("paintingColor") ? tag.getInt("paintingColor") : -1;
        coverContainer.loadCovers(tag, registries);
    }
}
