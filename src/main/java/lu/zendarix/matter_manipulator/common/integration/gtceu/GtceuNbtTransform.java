/*
 * Rewrites the direction-dependent parts of GTCEu block-entity NBT so they follow a
 * DirectionTransform. These parts are cover maps keyed by side name, each cover's stored side
 * ordinal and machine-controller mode, output-facing strings, and pipe connection bitmasks. Each
 * NBT method works on a copy of its input and returns that copy, so the tag passed in is not
 * modified. transformUpwardsFacing works on Direction values rather than NBT and returns the new
 * upwards facing for a front/upwards pair.
 */
package lu.zendarix.matter_manipulator.common.integration.gtceu;

import com.gregtechceu.gtceu.api.multiblock.util.RelativeDirection;

import java.util.List;
import java.util.Locale;

import lu.zendarix.matter_manipulator.api.DirectionTransform;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Rotates and mirrors the cover and directional state GTCEu stores in block entity NBT. */
public final class GtceuNbtTransform {
    /**
     * Cover id whose payload data may hold a controllerMode naming a side; transformCoverData only
     * rewrites data for this id.
     */
    static final String MACHINE_CONTROLLER = "gtceu:machine_controller";
    private static final String COVERS = "cover";
    private static final String UID = "uid";
    private static final String ID = "id";
    private static final String SIDE = "side";
    private static final String PAYLOAD = "payload";
    private static final String DATA = "d";
    private static final String CONTROLLER_MODE = "controllerMode";
    private static final String COVER_MODE_PREFIX = "COVER_";
    /**
     * Keys that each hold one direction as its lowercase name string.
     */
    private static final List<String> OUTPUT_FACINGS = List.of("outputFacingItems", "outputFacingFluids", "outputFacing");
    /**
     * Keys that each hold an int bitmask of directions, one bit per Direction ordinal.
     */
    private static final List<String> PIPE_CONNECTIONS = List.of("connections", "blockedConnections");

    private GtceuNbtTransform() {}

    public static CompoundTag transformCovers(CompoundTag blockEntity, DirectionTransform transform) {
        var result = blockEntity.copy();
        if (!blockEntity.contains(COVERS, Tag.TAG_COMPOUND)) return result;
        var covers = blockEntity.getCompound(COVERS);
        var transformed = covers.copy();
        // Side entries are cleared before refilling so a side left without a cover does not keep
        // its old entry; for example, mirroring a lone east cover to west must leave east empty.
        // Keys that are not side names are copied unchanged.
        for (var side : Direction.values()) transformed.remove(side.getName());
        for (var side : Direction.values()) {
            var cover = covers.get(side.getName());
            // Entries are read from the untouched original map, so writing a moved cover cannot
            // clobber one that is still waiting to be moved.
            if (cover == null) continue;
            transformed.put(
                transform.transform(side).getName(),
                cover instanceof CompoundTag compound ? transformCover(compound, transform) : cover.copy()
            );
        }
        result.put(COVERS, transformed);
        return result;
    }

    /**
     * Only a machine-controller mode of the form COVER_<SIDE> changes; for a quarter turn mapping
     * north to east, "COVER_NORTH" becomes "COVER_EAST". Any other cover or mode comes back as an
     * unchanged copy.
     */
    public static CompoundTag transformCoverData(String coverId, CompoundTag data, DirectionTransform transform) {
        var result = data.copy();
        if (!MACHINE_CONTROLLER.equals(coverId) || !data.contains(CONTROLLER_MODE, Tag.TAG_STRING)) return result;
        var mode = data.getString(CONTROLLER_MODE);
        if (!mode.startsWith(COVER_MODE_PREFIX)) return result;
        // The suffix is lower-cased for the lookup, while the written value uses the upper-case
        // enum name to keep the stored format; an unknown suffix gives null and leaves the mode as
        // it was.
        var side = Direction.byName(mode.substring(COVER_MODE_PREFIX.length()).toLowerCase(Locale.ROOT));
        if (side != null) {
            result.putString(CONTROLLER_MODE, COVER_MODE_PREFIX + transform.transform(side).name());
        }
        return result;
    }

    public static CompoundTag transformOutputFacings(CompoundTag blockEntity, DirectionTransform transform) {
        var result = blockEntity.copy();
        for (var key : OUTPUT_FACINGS) {
            if (!blockEntity.contains(key, Tag.TAG_STRING)) continue;
            // A string that is not a direction name gives null and is kept unchanged.
            var side = Direction.byName(blockEntity.getString(key));
            if (side != null) result.putString(key, transform.transform(side).getName());
        }
        return result;
    }

    public static CompoundTag transformPipeConnections(CompoundTag blockEntity, DirectionTransform transform) {
        var result = blockEntity.copy();
        for (var key : PIPE_CONNECTIONS) {
            if (blockEntity.contains(key, Tag.TAG_INT)) {
                result.putInt(key, transformDirectionMask(blockEntity.getInt(key), transform));
            }
        }
        return result;
    }

    /**
     * Bit n stands for Direction.values()[n] (DOWN 0, UP 1, NORTH 2, SOUTH 3, WEST 4, EAST 5). For
     * example, mask 4 (NORTH only), under a transform mapping north to east, becomes 1 << 5 = 32.
     * Bits above 5 are dropped.
     */
    public static int transformDirectionMask(int mask, DirectionTransform transform) {
        int transformed = 0;
        for (var direction : Direction.values()) {
            if ((mask & 1 << direction.ordinal()) != 0) {
                transformed |= 1 << transform.transform(direction).ordinal();
            }
        }
        return transformed;
    }

    /**
     * The absolute top face is worked out from front and upwards, and both front and top are
     * transformed. The horizontal upwards value that gives the new top for the new front is then
     * searched for; if no horizontal candidate matches, it throws.
     */
    public static Direction transformUpwardsFacing(Direction front, Direction upwards, DirectionTransform transform) {
        var newFront = transform.transform(front);
        var newTop = transform.transform(RelativeDirection.UP.getRelative(front, upwards, false));
        for (var candidate : Direction.Plane.HORIZONTAL) {
            if (RelativeDirection.UP.getRelative(newFront, candidate, false) == newTop) return candidate;
        }
        throw new IllegalArgumentException("No upwards facing for front " + newFront + " and top " + newTop);
    }

    /**
     * The uid.side ordinal is remapped, and for a cover with payload.d, that data is passed
     * through transformCoverData using the cover's uid.id.
     */
    private static CompoundTag transformCover(CompoundTag cover, DirectionTransform transform) {
        var result = cover.copy();
        var uid = result.getCompound(UID);
        var side = uid.getInt(SIDE);
        // getInt yields 0 for a missing key, so presence is checked separately; any value outside
        // 0 to 5 is also rejected rather than guessed.
        if (!uid.contains(SIDE, Tag.TAG_INT) || side < 0 || side >= Direction.values().length) {
            throw new IllegalArgumentException("GTCEu cover has no valid side: " + uid);
        }

        uid.putInt(SIDE, transform.transform(Direction.values()[side]).ordinal());
        var payload = result.getCompound(PAYLOAD);
        if (payload.contains(DATA, Tag.TAG_COMPOUND)) {
            payload.put(DATA, transformCoverData(uid.getString(ID), payload.getCompound(DATA), transform));
        }
        return result;
    }
}
