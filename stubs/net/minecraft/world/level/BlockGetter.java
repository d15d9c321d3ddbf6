// Stand-in for Minecraft's BlockGetter: block, block entity and fluid reads, plus the ray clip, only what this mod calls.
package net.minecraft.world.level;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public interface BlockGetter extends LevelHeightAccessor {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    @SuppressWarnings("unchecked")
    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity blockEntity = getBlockEntity(pos);
        return blockEntity != null && blockEntity.getType() == type ? Optional.of((T) blockEntity) : Optional.empty();
    }

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    /**
     * Always 0 in this stub; the game returns the light that the block state at the position
     * emits.
     */
    default int getLightEmission(BlockPos pos) {
        return 0;
    }

    default int getMaxLightLevel() {
        return 15;
    }

    /**
     * Walks the cells the segment from the context's start to its end passes through, in order, and
     * returns the first hit on the block (and, if asked, fluid) shape of a cell; a miss at the end
     * otherwise.
     */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        if (from.equals(to)) {
            Vec3 d = from.subtract(to);
            return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(to));
        }
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x), endY = (int) Math.floor(to.y), endZ = (int) Math.floor(to.z);
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? 1 - (from.x - x) : from.x - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? 1 - (from.y - y) : from.y - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? 1 - (from.z - z) : from.z - z);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        while (true) {
            cursor.set(x, y, z);
            BlockHitResult hit = clipCell(context, cursor.immutable(), from, to);
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                if (tMaxX > 1) break;
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY <= tMaxZ) {
                if (tMaxY > 1) break;
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                if (tMaxZ > 1) break;
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        Vec3 d = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(to));
    }

    @Nullable
    private BlockHitResult clipCell(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        // The game also clips the block's interaction shape, and when that hit is strictly closer
        // it takes that shape's face for the hit. This stub keeps the plain shape's face.
        BlockHitResult best = clipShape(from, to, pos, context.getBlockShape(state, this, pos));
        FluidState fluid = getFluidState(pos);
        if (context.getFluid().canPick(fluid)) {
            BlockHitResult fluidHit = clipShape(from, to, pos, context.getFluidShape(fluid, this, pos));
            if (fluidHit != null && (best == null || from.distanceToSqr(fluidHit.getLocation()) < from.distanceToSqr(best.getLocation()))) {
                best = fluidHit;
            }
        }
        return best;
    }

    @Nullable
    private static BlockHitResult clipShape(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape) {
        BlockHitResult best = null;
        double bestDistance = Double.MAX_VALUE;
        for (AABB box : shape.toAabbs()) {
            AABB moved = box.move(pos);
            // The game's shape clip returns nothing when the segment's squared length is under
            // 1e-7. When the point 0.001 of the way along lies inside the shape, it hits there
            // with inside true and the face opposite the ray's direction. This stub has no such
            // step.
            AABB.Clip clip = moved.clipWithFace(from, to);
            if (clip == null) continue;
            double distance = from.distanceToSqr(clip.location());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = new BlockHitResult(clip.location(), clip.face(), pos, moved.contains(from));
            }
        }
        return best;
    }
}
