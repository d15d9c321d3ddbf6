// Stand-in for Minecraft's Mirror: LEFT_RIGHT flips north and south, FRONT_BACK flips east and west, only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

public enum Mirror implements StringRepresentable {
    NONE("none"),
    LEFT_RIGHT("left_right"),
    FRONT_BACK("front_back");

    private final String id;

    Mirror(String id) {
        this.id = id;
    }

    public Direction mirror(Direction direction) {
        if (this == FRONT_BACK && direction.getAxis() == Direction.Axis.X) return direction.getOpposite();
        if (this == LEFT_RIGHT && direction.getAxis() == Direction.Axis.Z) return direction.getOpposite();
        return direction;
    }

    /** The rotation that takes the direction where this mirror sends it. */
    public Rotation getRotation(Direction direction) {
        return mirror(direction) != direction ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }

    /**
     * Mirrors one of {@code positionCount} evenly spaced steps counted clockwise from south, so
     * step 0 is south and a quarter of the count is west.
     */
    public int mirror(int rotation, int positionCount) {
        return switch (this) {
            case NONE -> rotation;
            case LEFT_RIGHT -> Math.floorMod(positionCount / 2 - rotation, positionCount);
            case FRONT_BACK -> Math.floorMod(-rotation, positionCount);
        };
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
