// Stand-in for Applied Energistics 2's BlockOrientation: a front side plus a spin, 24 in all.
package appeng.api.orientation;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockOrientation {
    private static final BlockOrientation[] ALL = new BlockOrientation[24];

    static {
        for (var front : Direction.values()) {
            for (int spin = 0; spin < 4; spin++) ALL[front.ordinal() * 4 + spin] = new BlockOrientation(front, spin);
        }
    }

    private final Direction front;
    private final int spin;
    private final Direction top;

    private BlockOrientation(Direction front, int spin) {
        this.front = front;
        this.spin = spin;
        // Spin 0 has UP on top, or NORTH when the front is vertical; each spin turns the top a
        // quarter around the front.
        var top = front.getAxis() == Direction.Axis.Y ? Direction.NORTH : Direction.UP;
        for (int i = 0; i < spin; i++) top = cross(front, top);
        this.top = top;
    }

    public static BlockOrientation get(Direction front, int spin) {
        return ALL[front.ordinal() * 4 + Math.floorMod(spin, 4)];
    }

    /** A top that is not at right angles to the front gives spin 0. */
    public static BlockOrientation get(Direction front, Direction top) {
        for (int spin = 0; spin < 4; spin++) {
            if (get(front, spin).top == top) return get(front, spin);
        }
        return get(front, 0);
    }

    public static BlockOrientation get(IOrientationStrategy strategy, BlockState state) {
        return get(strategy.getFacing(state), strategy.getSpin(state));
    }

    public int getSpin() {
        return spin;
    }

    public Direction getSide(RelativeSide side) {
        return switch (side) {
            case FRONT -> front;
            case BACK -> front.getOpposite();
            case TOP -> top;
            case BOTTOM -> top.getOpposite();
            case RIGHT -> cross(front, top);
            case LEFT -> cross(front, top).getOpposite();
        };
    }

    private static Direction cross(Direction a, Direction b) {
        int x = a.getStepY() * b.getStepZ() - a.getStepZ() * b.getStepY();
        int y = a.getStepZ() * b.getStepX() - a.getStepX() * b.getStepZ();
        int z = a.getStepX() * b.getStepY() - a.getStepY() * b.getStepX();
        for (var direction : Direction.values()) {
            if (direction.getStepX() == x && direction.getStepY() == y && direction.getStepZ() == z) return direction;
        }
        throw new IllegalArgumentException(a + " and " + b + " are not at right angles");
    }
}
