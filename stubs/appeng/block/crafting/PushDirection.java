// Stand-in for Applied Energistics 2's PushDirection: only what this mod calls.
package appeng.block.crafting;

import java.util.Locale;

import com.mojang.serialization.Codec;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.Nullable;

public enum PushDirection implements StringRepresentable {
    DOWN(Direction.DOWN),
    UP(Direction.UP),
    NORTH(Direction.NORTH),
    SOUTH(Direction.SOUTH),
    WEST(Direction.WEST),
    EAST(Direction.EAST),
    ALL(null);

    public static final Codec<PushDirection> CODEC = StringRepresentable.fromEnum(PushDirection::values);

    private final @Nullable Direction direction;

    PushDirection(@Nullable Direction direction) {
        this.direction = direction;
    }

    /** Null for ALL. */
    public @Nullable Direction getDirection() {
        return direction;
    }

    public static PushDirection fromDirection(@Nullable Direction direction) {
        for (var value : values()) {
            if (value.direction == direction) return value;
        }
        return ALL;
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
