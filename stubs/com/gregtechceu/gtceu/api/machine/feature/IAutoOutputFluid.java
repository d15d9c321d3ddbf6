// Stand-in for GTCEu's IAutoOutputFluid: only what this mod calls.
package com.gregtechceu.gtceu.api.machine.feature;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public interface IAutoOutputFluid {
    @Nullable
    Direction getOutputFacingFluids();

    void setOutputFacingFluids(@Nullable Direction facing);

    boolean isAutoOutputFluids();

    void setAutoOutputFluids(boolean allow);

    boolean isAllowInputFromOutputSideFluids();

    void setAllowInputFromOutputSideFluids(boolean allow);
}
