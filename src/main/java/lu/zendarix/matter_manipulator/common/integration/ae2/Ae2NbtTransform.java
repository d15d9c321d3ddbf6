/*
 * Works on a copy: all twelve directional keys are cleared, then each source side's part and
 * facade entries are copied from the untouched input to the transformed side.
 */
package lu.zendarix.matter_manipulator.common.integration.ae2;

import lu.zendarix.matter_manipulator.api.DirectionTransform;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;

/** Moves AE2 cable bus side and facade entries to the sides given by a direction transform. */
public final class Ae2NbtTransform {
    private Ae2NbtTransform() {}

    public static CompoundTag transformCableBusDirections(CompoundTag input, DirectionTransform transform) {
        var output = input.copy();
        // Without this clear, a side that no source maps onto would keep its stale entry.
        removeDirectionalKeys(output);
        for (var source : Direction.values()) {
            // Reading from input means an entry that was already moved can't be moved again.
            copyKey(input, output, source.getName(), transform.transform(source).getName());
            copyKey(input, output, facadeKey(source), facadeKey(transform.transform(source)));
        }
        return output;
    }

    private static void removeDirectionalKeys(CompoundTag output) {
        for (var direction : Direction.values()) {
            output.remove(direction.getName());
            output.remove(facadeKey(direction));
        }
    }

    private static void copyKey(CompoundTag input, CompoundTag output, String sourceKey, String targetKey) {
        // Missing source keys are skipped, which leaves the target key cleared.
        if (input.contains(sourceKey)) {
            output.put(targetKey, input.get(sourceKey).copy());
        }
    }

    private static String facadeKey(Direction direction) {
        var name = direction.getName();
        // Example: north gives facadeNorth.
        return "facade" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
