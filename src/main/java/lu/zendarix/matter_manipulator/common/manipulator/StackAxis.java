/*
 * Names the three world axes: offset turns a signed multiplier into a BlockPos on that axis alone,
 * next cycles X to Y to Z and back, and byName matches names case-insensitively.
 */
package lu.zendarix.matter_manipulator.common.manipulator;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public enum StackAxis {
    X("X"),
    Y("Y"),
    Z("Z");

    private final String name;

    StackAxis(String name) {
        this.name = name;
    }

    public StackAxis next() {
        StackAxis[] values = values();
        return values[(this.ordinal() + 1) % values.length];
    }

    public BlockPos offset(int multiplier) {
        return switch (this) {
            // For example, Z.offset(-3) yields (0, 0, -3).
            case X -> new BlockPos(multiplier, 0, 0);
            case Y -> new BlockPos(0, multiplier, 0);
            case Z -> new BlockPos(0, 0, multiplier);
        };
    }

    public Component displayName() {
        return Component.literal(name);
    }

    public static StackAxis byName(String name) {
        for (StackAxis axis : values()) {
            if (axis.name.equalsIgnoreCase(name))
                return axis;
        }
        // Unmatched names, including null, fall back to X.
        return X;
    }
}
