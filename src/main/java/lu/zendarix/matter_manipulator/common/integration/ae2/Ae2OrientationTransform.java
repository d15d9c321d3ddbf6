package lu.zendarix.matter_manipulator.common.integration.ae2;

import appeng.api.orientation.BlockOrientation;
import appeng.api.orientation.RelativeSide;
import appeng.block.crafting.PushDirection;

import lu.zendarix.matter_manipulator.api.DirectionTransform;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Applies a direction transform to AE2 orientation and push direction data. */
public final class Ae2OrientationTransform {
    private static final String PUSH_DIRECTION = "ae2:exported_push_direction";

    private Ae2OrientationTransform() {}

    public static BlockOrientation transform(BlockOrientation orientation, DirectionTransform transform) {
        // Front and top are both passed through the same transform, so the rebuilt orientation
        // turns as one unit.
        return BlockOrientation.get(
            transform.transform(orientation.getSide(RelativeSide.FRONT)),
            transform.transform(orientation.getSide(RelativeSide.TOP)));
    }

    public static PushDirection transform(PushDirection pushDirection, DirectionTransform transform) {
        var direction = pushDirection.getDirection();
        // A push direction without a side is kept unchanged.
        return direction == null ? pushDirection : PushDirection.fromDirection(transform.transform(direction));
    }

    /** Rewrites the exported push direction stored in a memory card tag. */
    public static CompoundTag transformPushDirection(CompoundTag memoryCard, DirectionTransform transform) {
        var output = memoryCard.copy();
        // A missing or non-string entry leaves the copy unchanged.
        if (!memoryCard.contains(PUSH_DIRECTION, Tag.TAG_STRING)) return output;

        var serialized = memoryCard.getString(PUSH_DIRECTION);
        // Entries without a direction come back unchanged from transform.
        for (var pushDirection : PushDirection.values()) {
            // A stored name that matches no push direction is left as it was.
            if (pushDirection.getSerializedName().equals(serialized)) {
                output.putString(PUSH_DIRECTION, transform(pushDirection, transform).getSerializedName());
            }
        }
        return output;
    }
}
