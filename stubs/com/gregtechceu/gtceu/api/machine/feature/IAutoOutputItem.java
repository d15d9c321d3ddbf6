// Stand-in for GTCEu's IAutoOutputItem: only what this mod calls.
package com.gregtechceu.gtceu.api.machine.feature;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public interface IAutoOutputItem {
    @Nullable
    Direction getOutputFacingItems();

    void setOutputFacingItems(@Nullable Direction facing);

    boolean isAutoOutputItems();

    void setAutoOutputItems(boolean allow);

    boolean isAllowInputFromOutputSideItems();

    void setAllowInputFromOutputSideItems(boolean allow);
}
