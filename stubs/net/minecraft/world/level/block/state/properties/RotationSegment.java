// Stand-in for Minecraft's RotationSegment: the 16 steps of a standing sign or skull, only what this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Optional;

import net.minecraft.core.Direction;

public class RotationSegment {
    private static final int MAX_SEGMENT_INDEX = 15;

    public static int getMaxSegmentIndex() {
        return MAX_SEGMENT_INDEX;
    }

    // Segment 0 faces south; each step turns 22.5 degrees clockwise seen from above.
    public static int convertToSegment(Direction direction) {
        return direction.get2DDataValue() * 4;
    }

    public static int convertToSegment(float yRot) {
        return Math.round(yRot / 22.5F) & MAX_SEGMENT_INDEX;
    }

    public static Optional<Direction> convertToDirection(int segment) {
        return segment % 4 == 0 ? Optional.of(Direction.from2DDataValue(segment / 4)) : Optional.empty();
    }

    public static float convertToDegrees(int segment) {
        return segment * 22.5F;
    }
}
