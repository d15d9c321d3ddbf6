// Stand-in for GTCEu's IPipeNode: a pipe block entity as its neighbours see it, only what this mod calls.
package com.gregtechceu.gtceu.api.pipenet;

import com.gregtechceu.gtceu.api.blockentity.IPaintable;
import com.gregtechceu.gtceu.api.capability.ICoverable;

import net.minecraft.core.Direction;

public interface IPipeNode<PipeType, NodeDataType> extends IPaintable {
    PipeType getPipeType();

    boolean isConnected(Direction side);

    /** Opens or closes one side; {@code fromNeighbor} is true when a neighbour asks, so the change does not bounce back. */
    void setConnection(Direction side, boolean connected, boolean fromNeighbor);

    ICoverable getCoverContainer();
}
