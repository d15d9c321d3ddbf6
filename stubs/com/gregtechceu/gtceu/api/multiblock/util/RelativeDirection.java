// Stand-in for GTCEu's RelativeDirection: directions relative to a machine's front and upwards facing, only what this mod calls.
package com.gregtechceu.gtceu.api.multiblock.util;

import net.minecraft.core.Direction;

public enum RelativeDirection {
    UP;

    /**
     * The world direction of this relative side for a machine facing {@code front}. {@code upwards}
     * turns the machine about its front: NORTH is no turn, EAST, SOUTH and WEST a quarter turn each.
     */
    public Direction getRelative(Direction front, Direction upwards, boolean isFlipped) {
        Direction top;
        if (front.getAxis() == Direction.Axis.Y) {
            // Facing up or down, the top lies in the horizontal plane: upwards names it directly.
            top = front == Direction.DOWN ? upwards : upwards.getOpposite();
        } else {
            top = switch (upwards) {
                case EAST -> front.getClockWise();
                case SOUTH -> Direction.DOWN;
                case WEST -> front.getCounterClockWise();
                default -> Direction.UP;
            };
        }
        return isFlipped ? top.getOpposite() : top;
    }
}
