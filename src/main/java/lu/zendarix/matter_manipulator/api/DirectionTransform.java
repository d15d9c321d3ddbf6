package lu.zendarix.matter_manipulator.api;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;

/**
 * Maps directions consistently through a rotation or mirror.
 *
 * The axis and position methods are derived from the direction method.
 */
@FunctionalInterface
public interface DirectionTransform {
    Direction transform(Direction direction);

    /** Rotates a relative position by transforming each of its basis directions. */
    default BlockPos transformOffset(Vec3i offset) {
        // Each axis step follows the transformed basis direction. If EAST→SOUTH, UP→UP and
        // SOUTH→WEST, then offset (1,0,2) moves 1 south and 2 west, giving (-2,0,1).
        return BlockPos.ZERO
                .relative(transform(Direction.EAST), offset.getX())
                .relative(transform(Direction.UP), offset.getY())
                .relative(transform(Direction.SOUTH), offset.getZ());
    }

    /** Transforms an axis from its positive direction. */
    default Direction.Axis transform(Direction.Axis axis) {
        // A mirror may send a positive direction to a negative one. getAxis drops that sign, so
        // only the axis is kept.
        return transform(switch (axis) {
            case X -> Direction.EAST;
            case Y -> Direction.UP;
            case Z -> Direction.SOUTH;
        }).getAxis();
    }
}
