package lu.zendarix.matter_manipulator.common.integration.projectred;

import codechicken.lib.vec.Rotation;
import codechicken.multipart.init.MultiPartRegistries;
import codechicken.multipart.minecraft.McSidedStatePart;
import codechicken.multipart.util.PartMap;

import lu.zendarix.matter_manipulator.api.DirectionTransform;
import lu.zendarix.matter_manipulator.common.manipulator.ToolTransform;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Rotates and mirrors the saved NBT of a single multipart part: microblocks,
 * vanilla block-state parts and ProjectRed parts (gates, face parts and their
 * payload routing).
 */
public final class PartTransforms {

    /**
     * Result of transforming a part: turned as requested, turned but without a
     * mirror image, or not transformable at all.
     */
    public enum Outcome { TURNED, UNMIRRORED, CANNOT_FACE }

    private PartTransforms() {}

    /** Registries used to load vanilla block-state parts outside of a level. */
    private static final HolderLookup.Provider BLOCK_STATE_REGISTRIES =
            RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);

    /**
     * Treated as the identity when one direction on each axis maps to itself.
     */
    static boolean isIdentity(DirectionTransform transform) {
        return transform.transform(Direction.EAST) == Direction.EAST
                && transform.transform(Direction.UP) == Direction.UP
                && transform.transform(Direction.SOUTH) == Direction.SOUTH;
    }

    /** Whether this turn reverses handedness. */
    public static boolean mirrors(DirectionTransform transform) {
        // In block coordinates EAST x UP = SOUTH, so a rotation keeps that cross product equal to
        // the image of SOUTH. Example: mirroring X sends EAST to (-1,0,0), and (-1,0,0) x (0,1,0)
        // = (0,0,-1), not SOUTH, so this reports a mirror.
        var east = transform.transform(Direction.EAST).getNormal();
        var up = transform.transform(Direction.UP).getNormal();
        return !east.cross(up).equals(transform.transform(Direction.SOUTH).getNormal());
    }

    /**
     * Transforms one saved part in place. Parts that this class does not know
     * are left untouched and reported as turned.
     */
    public static Outcome transform(CompoundTag part, DirectionTransform transform) {
        ResourceLocation id = ResourceLocation.tryParse(part.getString("id"));
        // An id that cannot be parsed is left as it is and counts as turned.
        if (id == null) return Outcome.TURNED;

        if (id.getNamespace().equals("cb_microblock")) {
            transformMicroblock(part, id.getPath(), transform);
        } else if (id.getNamespace().equals("minecraft") && part.contains("state", Tag.TAG_COMPOUND)) {
            return transformMinecraftPart(part, transform);
        } else if (id.getNamespace().startsWith("projectred_")) {
            // The stored connection mask no longer matches the turned faces, so clear it.
            if (part.contains("connMap", Tag.TAG_INT)) {
                part.putInt("connMap", 0);
            }
            // Turn the routing directions stored in each payload; negative values mean none.
            for (var payload : part.getList("payloads", Tag.TAG_COMPOUND)) {
                var routed = (CompoundTag) payload;
                for (String field : new String[] {"input_dir", "output_dir"}) {
                    int dir = routed.getInt(field);
                    if (dir >= 0) routed.putInt(field, side(transform, dir));
                }
            }
            // A part with both tags is handled as a gate, and its "side" is not touched.
            if (part.contains("orient", Tag.TAG_BYTE)) {
                return transformGate(part, id, transform);
            } else if (part.contains("side", Tag.TAG_BYTE)) {
                part.putByte("side", (byte) side(transform, part.getByte("side")));
            }
        }
        return Outcome.TURNED;
    }

    private static void transformMicroblock(CompoundTag part, String kind, DirectionTransform transform) {
        // Masked with 0xff so a negative byte does not sign-extend into the high nibble. Example:
        // 0x23 keeps 0x20 and turns slot 3.
        int shape = part.getByte("shape") & 0xff;
        int size = shape & 0xf0;
        int slot = shape & 0x0f;
        // The low nibble of the shape is the slot; its meaning depends on the microblock kind.
        int turnedSlot = switch (kind) {
            case "face", "hollow" -> side(transform, slot);
            case "corner" -> corner(transform, slot);
            case "edge" -> edge(transform, slot);
            case "post" -> postAxis(transform, slot);
            default -> slot;
        };
        part.putByte("shape", (byte) (size | turnedSlot));
    }

    /** Corner bits: 4 for positive X, 1 for positive Y, 2 for positive Z. */
    private static int corner(DirectionTransform transform, int slot) {
        // Each set bit becomes +1 and each clear bit -1. Example: slot 5 (4|1) is offset
        // (+1,+1,-1).
        var turned = transform.transformOffset(new Vec3i(
                (slot & 4) != 0 ? 1 : -1, (slot & 1) != 0 ? 1 : -1, (slot & 2) != 0 ? 1 : -1));
        return (turned.getX() > 0 ? 4 : 0) | (turned.getY() > 0 ? 1 : 0) | (turned.getZ() > 0 ? 2 : 0);
    }

    private static int edge(DirectionTransform transform, int slot) {
        // The offset is zero along the edge's own axis: axis 0 runs along Y, 1 along Z and 2 along
        // X.
        int axis = slot >> 2;
        int bits = PartMap.unpackEdgeBits(slot);
        var turned = transform.transformOffset(new Vec3i(
                axis == 2 ? 0 : (bits & 4) != 0 ? 1 : -1,
                axis == 0 ? 0 : (bits & 1) != 0 ? 1 : -1,
                axis == 1 ? 0 : (bits & 2) != 0 ? 1 : -1));
        // The zero component of the turned offset gives the new axis, and the signs of the other
        // two give its bits.
        int newAxis = turned.getY() == 0 ? 0 : turned.getZ() == 0 ? 1 : 2;
        int newBits = (turned.getX() > 0 ? 4 : 0) | (turned.getY() > 0 ? 1 : 0) | (turned.getZ() > 0 ? 2 : 0);
        return PartMap.packEdgeBits(newAxis << 2, newBits);
    }

    /** A post's faces {@code 2k|2k+1} are its two ends along that axis. */
    private static int postAxis(DirectionTransform transform, int axis) {
        // axis << 1 is the negative end of the axis, and >> 1 maps the turned face back to its
        // axis. Example: axis 0 uses face 0 (down); if down turns to north (2), the result is axis
        // 1.
        return side(transform, axis << 1) >> 1;
    }

    private static Outcome transformGate(CompoundTag part, ResourceLocation id, DirectionTransform transform) {
        int orient = part.getByte("orient") & 0xff;
        int mount = orient >> 2;
        // The low two bits are the rotation on the mount face, shifted by 2 before it becomes a
        // facing side.
        int facing = Rotation.rotateSide(mount, ((orient & 3) + 2) % 4);

        int turnedMount = side(transform, mount);
        int turnedFacing = side(transform, facing);

        // Re-encoded with the same +2 shift, which undoes itself mod 4, so an identity turn writes
        // the same orient back.
        int rel = (Rotation.rotationTo(turnedMount, turnedFacing) + 2) % 4;
        part.putByte("orient", (byte) ((turnedMount << 2) | rel));

        // Pure rotations keep left and right, so only orient changes.
        if (!mirrors(transform)) return Outcome.TURNED;

        // A mirror swaps the gate's left and right sides; swap the side-specific
        // settings to match, or report that the gate has no mirror image.
        int shape = part.getByte("shape") & 0xff;
        // Cleared for gates whose "state" byte must not have its side bits swapped.
        boolean swapState = true;
        switch (id.getPath()) {
            case "or_gate", "nor_gate", "and_gate", "nand_gate", "not_gate", "randomizer_gate" ->
                part.putByte("shape", (byte) swapBits(shape, 0, 2));
            case "buffer_gate" ->
                part.putByte("shape", (byte) swapBits(shape, 0, 1));
            // These gates have no side-specific shape, but their state bits are still swapped
            // below.
            case "pulse_gate", "repeater_gate", "xor_gate", "xnor_gate", "toggle_latch_gate",
                    "light_sensor_gate", "rain_sensor_gate", "timer_gate", "and_cell_gate",
                    "stacking_latch_gate",
                    "bus_randomizer_gate", "bus_converter_gate", "bus_input_panel_gate" -> { }
            case "transparent_latch_gate", "sequencer_gate", "state_cell_gate",
                    "bus_transceiver_gate" ->
                part.putByte("shape", (byte) (shape ^ 1));
            case "counter_gate" -> {
                part.putByte("shape", (byte) (shape ^ 1));
                swapState = false;
            }
            case "sr_latch_gate" -> {
                part.putByte("shape", (byte) (shape ^ 1));
                part.putByte("state2", (byte) swapBits(part.getByte("state2") & 0xff, 1, 3));
            }
            case "synchronizer_gate" -> part.putByte("state2", (byte) swapBits(part.getByte("state2") & 0xff, 0, 1));
            case "comparator_gate" -> {
                // Swap the second and fourth nibble of the stored levels.
                int state2 = part.getShort("state2") & 0xffff;
                // Example: 0x1234 becomes 0x3214.
                part.putShort("state2", (short) ((state2 & 0x0f0f)
                        | ((state2 & 0x00f0) << 8) | ((state2 & 0xf000) >> 8)));
            }
            case "dec_randomizer_gate" -> {
                // Only shape 0 has a mirror image; orient is already turned when this returns.
                if (shape != 0) return withoutMirrorImage();
            }
            case "segment_display_gate", "null_cell_gate", "invert_cell_gate", "buffer_cell_gate" ->
                swapState = false;
            // Gates not listed here keep their turned orient but report no mirror image.
            default -> { return withoutMirrorImage(); }
        }
        if (swapState && part.contains("state", Tag.TAG_BYTE)) {
            // Swap the two side bits in both the input and the output nibble.
            part.putByte("state", (byte) swapBits(swapBits(part.getByte("state") & 0xff, 1, 3), 5, 7));
        }
        return Outcome.TURNED;
    }

    private static Outcome withoutMirrorImage() {
        return Outcome.UNMIRRORED;
    }

    /**
     * A multipart wrapping a vanilla block state. The state is turned, then the
     * part is loaded back to check that its side followed the turn exactly.
     */
    private static Outcome transformMinecraftPart(CompoundTag part, DirectionTransform transform) {
        // Only a ToolTransform can turn a block state.
        if (!(transform instanceof ToolTransform tool)) return Outcome.CANNOT_FACE;
        // Loading a copy leaves the tag unchanged if loading alters it.
        if (MultiPartRegistries.loadPart(part.copy(), BLOCK_STATE_REGISTRIES)
                instanceof McSidedStatePart before) {
            BlockState turned = tool.transformApproximately(before.state).orElse(null);
            if (turned == null) return Outcome.CANNOT_FACE;
            part.put("state", NbtUtils.writeBlockState(turned));
            // The state is written before this check, so CANNOT_FACE can come back with the turned
            // state already stored.
            return MultiPartRegistries.loadPart(part.copy(), BLOCK_STATE_REGISTRIES)
                            instanceof McSidedStatePart after
                            && after.getSide() == transform.transform(before.getSide())
                    ? Outcome.TURNED : Outcome.CANNOT_FACE;
        }
        return Outcome.CANNOT_FACE;
    }

    static int side(DirectionTransform transform, int side) {
        // Uses 3D data values 0 to 5 (down, up, north, south, west, east).
        return transform.transform(Direction.from3DDataValue(side)).get3DDataValue();
    }

    /** Exchanges the values of bits {@code a} and {@code b}. */
    private static int swapBits(int value, int a, int b) {
        int bitA = (value >> a) & 1;
        int bitB = (value >> b) & 1;
        // Example: 0b0001 with bits 0 and 2 becomes 0b0100.
        return bitA == bitB ? value : value ^ ((1 << a) | (1 << b));
    }
}
