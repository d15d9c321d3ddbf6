// Stand-in for ProjectRed's PlacementLib: where wires may be placed.
package mrtjp.projectred.core;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class PlacementLib {
    /** Whether a wire can lie on the given side of the block at pos: that face must be sturdy. */
    public static boolean canPlaceWireOnSide(Level level, BlockPos pos, Direction side) {
        return level.getBlockState(pos).isFaceSturdy(level, pos, side);
    }
}
