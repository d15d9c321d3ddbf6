package lu.zendarix.matter_manipulator.common.manipulator;

import java.util.List;
import java.util.Optional;

import lu.zendarix.matter_manipulator.common.build.BuildPlanner;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;

/** A selection box: its corners, its volume, and the reason it is refused, if any. */
public record SelectionBox(BlockPos min, BlockPos max, long volume, Optional<Component> refusal) {
    /** The box spanned by {@code a} and {@code marker}, checked against the player's range and the maximum volume via {@link BuildPlanner#checkSelection}. */
    public static SelectionBox between(BlockPos a, BlockPos marker, BlockPos playerPos, int range, long maxVolume) {
        // Normalises so min ≤ max on every axis, whatever order the two points come in.
        BlockPos min = new BlockPos(Math.min(a.getX(), marker.getX()), Math.min(a.getY(), marker.getY()), Math.min(a.getZ(), marker.getZ()));
        BlockPos max = new BlockPos(Math.max(a.getX(), marker.getX()), Math.max(a.getY(), marker.getY()), Math.max(a.getZ(), marker.getZ()));
        // Volume and refusal are computed from the original points, not the normalised ones.
        return new SelectionBox(min, max, BuildPlanner.regionVolume(a, marker),
                BuildPlanner.checkSelection(playerPos, range, maxVolume, a, marker, List.of(a, marker)));
    }

    public int sizeX() {
        // Inclusive: min x 2 and max x 5 give 4. Equal corners give 1.
        return max.getX() - min.getX() + 1;
    }

    public int sizeY() {
        return max.getY() - min.getY() + 1;
    }

    public int sizeZ() {
        return max.getZ() - min.getZ() + 1;
    }

    /** The box as world bounds enclosing the full corner blocks. */
    public AABB bounds() {
        // Reaches the far faces of the max block, not just its origin corner.
        return AABB.encapsulatingFullBlocks(min, max);
    }
}
