// Stand-in for GTCEu's PipeCoverContainer: the covers of one pipe, only what this mod calls.
package com.gregtechceu.gtceu.api.blockentity;

import com.gregtechceu.gtceu.api.capability.ICoverable;
import com.gregtechceu.gtceu.api.cover.CoverBehavior;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class PipeCoverContainer implements ICoverable {
    private final PipeBlockEntity<?, ?> pipe;
    private final CoverBehavior[] covers = new CoverBehavior[Direction.values().length];

    public PipeCoverContainer(PipeBlockEntity<?, ?> pipe) {
        this.pipe = pipe;
    }

    @Override
    public Level getLevel() {
        return pipe.getLevel();
    }

    @Override
    public BlockPos getPos() {
        return pipe.getBlockPos();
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
        pipe.setChanged();
    }

    @Override
    public void notifyBlockUpdate() {
        pipe.notifyBlockUpdate();
    }

    @Override
    public void scheduleRenderUpdate() {
        pipe.scheduleRenderUpdate();
    }

    @Override
    public void scheduleNeighborShapeUpdate() {
        pipe.notifyBlockUpdate();
    }
}
