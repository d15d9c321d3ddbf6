// Stand-in for GTCEu's MachineCoverContainer: the covers of one machine, only what this mod calls.
package com.gregtechceu.gtceu.api.machine;

import com.gregtechceu.gtceu.api.capability.ICoverable;
import com.gregtechceu.gtceu.api.cover.CoverBehavior;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class MachineCoverContainer implements ICoverable {
    private final MetaMachine machine;
    private final CoverBehavior[] covers = new CoverBehavior[Direction.values().length];

    public MachineCoverContainer(MetaMachine machine) {
        this.machine = machine;
    }

    @Override
    public Level getLevel() {
        return machine.getLevel();
    }

    @Override
    public BlockPos getPos() {
        return machine.getPos();
    }

    @Override
    @Nullable
    public CoverBehavior getCoverAtSide(Direction side) {
        return covers[side.ordinal()];
    }

    @Override
    public void setCoverAtSide(@Nullable CoverBehavior cover, Direction side) {
        covers[side.ordinal()] = cover;
    }

    @Override
    public void markDirty() {
        machine.markDirty();
    }

    @Override
    public void notifyBlockUpdate() {
        machine.notifyBlockUpdate();
    }

    @Override
    public void scheduleRenderUpdate() {
        machine.scheduleRenderUpdate();
    }

    @Override
    public void scheduleNeighborShapeUpdate() {
        machine.notifyBlockUpdate();
    }
}
