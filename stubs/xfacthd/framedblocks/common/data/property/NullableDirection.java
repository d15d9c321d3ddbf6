// Stand-in for FramedBlocks' NullableDirection: a direction or none, as a block state value.
package xfacthd.framedblocks.common.data.property;

import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.Nullable;

public enum NullableDirection implements StringRepresentable {
    NONE(null),
    DOWN(Direction.DOWN),
    UP(Direction.UP),
    NORTH(Direction.NORTH),
    SOUTH(Direction.SOUTH),
    WEST(Direction.WEST),
    EAST(Direction.EAST);

    private final @Nullable Direction direction;

    NullableDirection(@Nullable Direction direction) {
        this.direction = direction;
    }

    public @Nullable Direction toDirection() {
        return direction;
    }

    public static NullableDirection fromDirection(@Nullable Direction direction) {
        return direction == null ? NONE : values()[direction.ordinal() + 1];
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
