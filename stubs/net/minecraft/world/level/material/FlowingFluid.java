// Stand-in for Minecraft's FlowingFluid: a fluid with source and flowing states that places its liquid block, only what this mod calls.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public class FlowingFluid extends Fluid {
    private final Supplier<LiquidBlock> block;

    public FlowingFluid(Supplier<LiquidBlock> block) {
        this.block = block;
    }

    public FluidState getFlowing(int amount, boolean falling) {
        return new FluidState(this, amount, false);
    }

    public FluidState getSource(boolean falling) {
        return defaultFluidState();
    }

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        int level = state.isSource() ? 0 : 8 - Math.min(state.getAmount(), 8);
        return block.get().defaultBlockState().setValue(LiquidBlock.LEVEL, level);
    }
}
