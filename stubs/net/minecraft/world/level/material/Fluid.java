// Stand-in for Minecraft's Fluid: only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;

public abstract class Fluid {
    private final FluidState defaultFluidState;

    protected Fluid() {
        this.defaultFluidState = new FluidState(this, isEmptyFluid() ? 0 : 8, !isEmptyFluid());
    }

    boolean isEmptyFluid() {
        return false;
    }

    public final FluidState defaultFluidState() {
        return defaultFluidState;
    }

    public boolean isSame(Fluid fluid) {
        return fluid == this;
    }

    protected abstract BlockState createLegacyBlock(FluidState state);
}
