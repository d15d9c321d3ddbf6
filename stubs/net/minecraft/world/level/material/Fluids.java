// Stand-in for Minecraft's Fluids: only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;

public class Fluids {
    public static final Fluid EMPTY = new EmptyFluid();
    public static final FlowingFluid WATER = new FlowingFluid(() -> (LiquidBlock) Blocks.WATER);
    public static final FlowingFluid LAVA = new FlowingFluid(() -> (LiquidBlock) Blocks.LAVA);
}
