// Stand-in for Minecraft's Rotation: quarter turns about the vertical axis, clockwise seen from above, only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

public enum Rotation implements StringRepresentable {
    NONE("none"),
    CLOCKWISE_90("clockwise_90"),
    CLOCKWISE_180("180"),
    COUNTERCLOCKWISE_90("counterclockwise_90");

    private final String id;

    Rotation(String id) {
        this.id = id;
    }

    public Rotation getRotated(Rotation rotation) {
        return values()[(ordinal() + rotation.ordinal()) % 4];
    }

    /** Vertical directions are unchanged. */
    public Direction rotate(Direction direction) {
        if (direction.getAxis() == Direction.Axis.Y) return direction;
        return switch (this) {
            case NONE -> direction;
            case CLOCKWISE_90 -> direction.getClockWise();
            case CLOCKWISE_180 -> direction.getOpposite();
            case COUNTERCLOCKWISE_90 -> direction.getCounterClockWise();
        };
    }

    /** Turns one of {@code positionCount} evenly spaced steps (clockwise from south) by this rotation. */
    public int rotate(int rotation, int positionCount) {
        return switch (this) {
            case NONE -> rotation;
            case CLOCKWISE_90 -> (rotation + positionCount / 4) % positionCount;
            case CLOCKWISE_180 -> (rotation + positionCount / 2) % positionCount;
            case COUNTERCLOCKWISE_90 -> (rotation + positionCount * 3 / 4) % positionCount;
        };
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
