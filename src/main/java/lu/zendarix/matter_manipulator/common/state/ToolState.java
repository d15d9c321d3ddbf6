/*
 * Keeps the manipulator's settings in one compound tag under the item's custom data, and gives
 * typed getters and setters for them. Each ToolState wraps one stack and caches a copy of that
 * compound, reading it again whenever the stack's custom-data object changes. Setters edit the
 * cached compound and then call save, which writes the whole compound back into the stack. Markers
 * A to C, the cable waypoints and the stored dimension are linked: recording a different dimension
 * clears the markers and the waypoints. The static placement-speed helpers work on the stack's
 * top-level custom data, outside that compound.
 */
package lu.zendarix.matter_manipulator.common.state;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lu.zendarix.matter_manipulator.common.blueprint.BlueprintRef;
import lu.zendarix.matter_manipulator.common.manipulator.BlockSlot;
import lu.zendarix.matter_manipulator.common.manipulator.CableRouteMode;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorMode;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorTier;
import lu.zendarix.matter_manipulator.common.manipulator.RemoveMode;
import lu.zendarix.matter_manipulator.common.manipulator.ShapeType;
import lu.zendarix.matter_manipulator.common.manipulator.StackAxis;
import lu.zendarix.matter_manipulator.common.manipulator.ToolTransform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Every value the manipulator item remembers between uses, stored as one tag
 * of the item's custom-data component under {@code MatterManipulator}.
 */
public final class ToolState {
    /**
     * Key of the compound inside the custom data that holds every per-instance setting below; the
     * placement speed is stored beside it, not inside it.
     */
    private static final String ROOT = "MatterManipulator";

    /**
     * Keys inside the ROOT compound; renaming one makes stacks saved earlier lose that setting.
     */
    private static final String TAG_MODE = "Mode";
    private static final String TAG_SHAPE = "Shape";
    private static final String TAG_REMOVE = "Remove";
    private static final String TAG_DIMENSION = "Dimension";
    private static final String TAG_COORDS = "Coords";
    private static final String TAG_SLOTS = "Slots";
    private static final String TAG_SLOT_CAPTURES = "SlotCaptures";
    private static final String TAG_REPLACE = "ReplaceWhitelist";
    private static final String TAG_AE_LINK = "AeLink";
    private static final String TAG_UPLINK = "Uplink";
    private static final String TAG_TRANSFORM = "Transform";
    private static final String TAG_FLOATING_PLACEMENT = "FloatingPlacement";
    private static final String TAG_FLOATING_DISTANCE = "FloatingDistance";
    private static final String TAG_AUTO_CRAFT_MISSING = "AutoCraftMissing";
    private static final String TAG_CABLE_ROUTE_MODE = "CableRouteMode";
    private static final String TAG_CABLE_WAYPOINTS = "CableWaypoints";
    private static final String TAG_BLUEPRINT = "Blueprint";
    private static final String TAG_PLACEMENT_SPEED = "PlacementSpeed";

    /** Upper bound on cable waypoints; longer stored lists are truncated when read. */
    public static final int MAX_CABLE_WAYPOINTS = 256;

    /**
     * Builds a fresh wrapper on each call, with an empty cache, so the first getter reads the
     * stack. Two wrappers on one stack stay consistent, because each notices the other's writes
     * through the changed custom-data object.
     */
    public static ToolState get(ItemStack stack) {
        return new ToolState(stack);
    }

    /**
     * Returns a copy of the settings compound, since stackTag copies; it returns null rather than
     * an empty tag when nothing was ever saved, so callers can tell an unused tool apart.
     */
    @Nullable
    public static CompoundTag existingTag(ItemStack stack) {
        CompoundTag whole = stackTag(stack);
        return whole.contains(ROOT, Tag.TAG_COMPOUND) ? whole.getCompound(ROOT) : null;
    }

    /** A copy of the item's custom data as a plain tag. */
    public static CompoundTag stackTag(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /**
     * Replaces the stack's whole custom data with the given tag, so pass a tag taken from stackTag
     * and edited, or any other keys are dropped.
     */
    public static void setStackTag(ItemStack stack, CompoundTag tag) {
        CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
    }

    /**
     * The chosen placement speed in blocks per second, capped at the tier's rate;
     * an unset or non-positive value falls back to the tier's rate.
     */
    public static int placementSpeed(ItemStack stack, ManipulatorTier tier) {
        // getInt yields 0 for a missing key, which counts as unset. With a tier rate of 20: a
        // stored 50 gives 20, a stored 0 or -3 gives 20, and a stored 5 gives 5.
        int chosen = stackTag(stack).getInt(TAG_PLACEMENT_SPEED);
        return chosen <= 0 ? tier.blocksPerSecond() : Math.min(chosen, tier.blocksPerSecond());
    }

    /**
     * Stores the value as given, without clamping, at the top level of custom data, so it is not
     * part of previewHash or copyTag; placementSpeed does the clamping when the value is read.
     */
    public static void setPlacementSpeed(ItemStack stack, int blocksPerSecond) {
        CompoundTag tag = stackTag(stack);
        tag.putInt(TAG_PLACEMENT_SPEED, blocksPerSecond);
        setStackTag(stack, tag);
    }

    private final ItemStack stack;
    /**
     * The custom-data object last copied into root; it is compared by identity to detect that the
     * stack changed.
     */
    private CustomData read;
    /**
     * Mutable cached settings compound; setters edit it in place before save writes it back.
     */
    private CompoundTag root;

    private ToolState(ItemStack stack) {
        this.stack = stack;
    }

    /** A hash of the current tag, which changes when the tag is edited. */
    public int previewHash() {
        // Hashes the cached compound, so the value follows edits made through this wrapper and
        // changes to the stack's data picked up by root().
        return root().hashCode();
    }

    /** A copy of the current tag that can be edited without touching the stack. */
    public CompoundTag copyTag() {
        // The copy keeps callers from editing the cache, which the next save would otherwise write
        // to the stack.
        return root().copy();
    }

    /**
     * The tag is read from the stack and cached until the stack's custom data changes;
     * it is copied back into the stack only by writes.
     */
    private CompoundTag root() {
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // An identity check is enough because the stack receives a new custom-data object whenever
        // its data is set. When ROOT is missing, getCompound gives an empty compound, so getters
        // see defaults.
        if (data != read) {
            read = data;
            root = data.copyTag().getCompound(ROOT);
        }
        return root;
    }

    private void save() {
        // The whole cached compound replaces ROOT; keys outside ROOT, such as the placement speed,
        // are kept by the update.
        CompoundTag whole = root();
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.put(ROOT, whole));
        // Remembers the object just written, so the next root() call keeps this cache instead of
        // copying the data again.
        read = stack.get(DataComponents.CUSTOM_DATA);
    }

    public ManipulatorMode mode() {
        return ManipulatorMode.byName(root().getString(TAG_MODE));
    }

    public void setMode(ManipulatorMode mode) {
        root().putString(TAG_MODE, mode.getSerializedName());
        save();
    }

    public ShapeType shape() {
        return ShapeType.byName(root().getString(TAG_SHAPE));
    }

    public void setShape(ShapeType shape) {
        root().putString(TAG_SHAPE, shape.getSerializedName());
        save();
    }

    public RemoveMode removeMode() {
        return RemoveMode.byName(root().getString(TAG_REMOVE));
    }

    public void setRemoveMode(RemoveMode mode) {
        root().putString(TAG_REMOVE, mode.getSerializedName());
        save();
    }

    public CableRouteMode cableRouteMode() {
        return CableRouteMode.byName(root().getString(TAG_CABLE_ROUTE_MODE));
    }

    public void setCableRouteMode(CableRouteMode mode) {
        root().putString(TAG_CABLE_ROUTE_MODE, mode.getSerializedName());
        save();
    }

    public void cycleCableRouteMode() {
        setCableRouteMode(cableRouteMode().next());
    }

    /** Whether floating placement is enabled. */
    public boolean floatingPlacement() {
        return root().getBoolean(TAG_FLOATING_PLACEMENT);
    }

    public void setFloatingPlacement(boolean floating) {
        root().putBoolean(TAG_FLOATING_PLACEMENT, floating);
        save();
    }

    public void toggleFloatingPlacement() {
        setFloatingPlacement(!floatingPlacement());
    }

    /** The stored floating placement distance; 0 when unset. */
    public int floatingDistance() {
        return root().getInt(TAG_FLOATING_DISTANCE);
    }

    public void setFloatingDistance(int distance) {
        root().putInt(TAG_FLOATING_DISTANCE, distance);
        save();
    }

    /** Whether missing items are to be auto-crafted. */
    public boolean autoCraftMissing() {
        return root().getBoolean(TAG_AUTO_CRAFT_MISSING);
    }

    public void setAutoCraftMissing(boolean autoCraftMissing) {
        root().putBoolean(TAG_AUTO_CRAFT_MISSING, autoCraftMissing);
        save();
    }

    public void toggleAutoCraftMissing() {
        setAutoCraftMissing(!autoCraftMissing());
    }

    /**
     * Records the given dimension; when another dimension was stored before, the
     * markers and cable waypoints are cleared first.
     *
     * @return whether anything was cleared
     */
    public boolean enterDimension(ResourceKey<Level> dimension) {
        String id = dimension.location().toString();
        // Cleared is true only when a dimension was stored before and it differs. On the first use
        // nothing is stored, so nothing is cleared.
        boolean cleared = root().contains(TAG_DIMENSION) && !root().getString(TAG_DIMENSION).equals(id);

        if (cleared) {
            // Markers and waypoints from the old dimension would point at wrong blocks in the new
            // one, so they are dropped before the new id is recorded.
            clearCableSelection();
        }

        root().putString(TAG_DIMENSION, id);
        save();

        return cleared;
    }

    /**
     * Whether the stored dimension is the one {@code level} is in; true when no
     * dimension is stored.
     */
    public boolean isSameDimension(Level level) {
        // With no stored dimension, nothing is bound to one, so any level counts as a match.
        if (!root().contains(TAG_DIMENSION)) {
            return true;
        }

        return root().getString(TAG_DIMENSION).equals(level.dimension().location().toString());
    }

    /** The dimension the markers point into, if any was ever marked. */
    public Optional<ResourceLocation> dimensionId() {
        if (!root().contains(TAG_DIMENSION)) {
            return Optional.empty();
        }

        // tryParse gives null for text that is not a valid location, which becomes an empty
        // Optional rather than an exception.
        return Optional.ofNullable(ResourceLocation.tryParse(root().getString(TAG_DIMENSION)));
    }

    public Optional<BlockPos> coord(String key) {
        CompoundTag coords = root().getCompound(TAG_COORDS);

        if (!coords.contains(key)) {
            return Optional.empty();
        }

        CompoundTag tag = coords.getCompound(key);

        // Missing x, y or z fields read as 0, because getInt defaults to 0.
        return Optional.of(new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")));
    }

    public Optional<BlockPos> coordA() {
        return coord("A");
    }

    public Optional<BlockPos> coordB() {
        return coord("B");
    }

    public Optional<BlockPos> coordC() {
        return coord("C");
    }

    /**
     * Stores the position in the first free marker (A, B, and C outside cable mode),
     * starting over at A once all are set.
     *
     * @return the key that was set
     */
    public String storeNextCoord(Level level, BlockPos pos) {
        return storeNextCoord(level.dimension(), pos);
    }

    public String storeNextCoord(ResourceKey<Level> dimension, BlockPos pos) {
        // Runs first so a position in a new dimension clears the old markers before the free-slot
        // search. Otherwise A and B from the old dimension could be kept beside a new C.
        enterDimension(dimension);
        // Cable mode uses only A and B. Example: with A set and B empty, B is set; with both set,
        // the markers are cleared and A is set again.
        if (mode() == ManipulatorMode.CABLE) {
            if (coordA().isEmpty()) {
                setCoord("A", pos);

                return "A";
            } else if (coordB().isEmpty()) {
                setCoord("B", pos);

                return "B";
            }

            clearCoords();
            setCoord("A", pos);

            return "A";
        }

        // The first empty marker is filled, so if only A was cleared, the next click fills A even
        // while B and C are set.
        if (coordA().isEmpty()) {
            setCoord("A", pos);

            return "A";
        } else if (coordB().isEmpty()) {
            setCoord("B", pos);

            return "B";
        } else if (coordC().isEmpty()) {
            setCoord("C", pos);

            return "C";
        }

        clearCoords();
        setCoord("A", pos);

        return "A";
    }

    public void setCoord(String key, BlockPos pos) {
        // getCompound returns the stored compound, or a new empty one; putting it back afterwards
        // covers the case where no markers existed yet.
        CompoundTag coords = root().getCompound(TAG_COORDS);
        CompoundTag tag = new CompoundTag();
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        coords.put(key, tag);

        root().put(TAG_COORDS, coords);
        save();
    }

    /** Sets a marker and records the dimension it belongs to. */
    public void setCoord(String key, BlockPos pos, ResourceKey<Level> dimension) {
        // The first call makes sure the nested marker compound exists, so the chained getCompound
        // below reaches the stored tag and edits it in place.
        setCoord(key, pos);
        root().getCompound(TAG_COORDS).getCompound(key).putString(TAG_DIMENSION, dimension.location().toString());
        save();
    }

    /** The dimension recorded for a marker, if one was set with it. */
    public Optional<ResourceLocation> coordDimension(String key) {
        CompoundTag tag = root().getCompound(TAG_COORDS).getCompound(key);

        if (!tag.contains(TAG_DIMENSION)) {
            return Optional.empty();
        }

        return Optional.ofNullable(ResourceLocation.tryParse(tag.getString(TAG_DIMENSION)));
    }

    public void clearCoord(String key) {
        CompoundTag coords = root().getCompound(TAG_COORDS);
        coords.remove(key);

        // Removes the empty container so the stored compound does not keep an empty Coords entry.
        if (coords.isEmpty()) {
            root().remove(TAG_COORDS);
        } else {
            root().put(TAG_COORDS, coords);
        }

        save();
    }

    public void clearCoords() {
        root().remove(TAG_COORDS);
        save();
    }

    /** The cable route's waypoints, in order. */
    public List<BlockPos> cableWaypoints() {
        ListTag waypoints = root().getList(TAG_CABLE_WAYPOINTS, Tag.TAG_COMPOUND);
        // Lists longer than the cap are cut to it when read, so callers never get more than 256
        // points; the returned list cannot be modified.
        int count = Math.min(waypoints.size(), MAX_CABLE_WAYPOINTS);
        ArrayList<BlockPos> result = new ArrayList<>(count);

        for (int i = 0; i < count; i++) {
            CompoundTag nbt = waypoints.getCompound(i);
            result.add(new BlockPos(nbt.getInt("x"), nbt.getInt("y"), nbt.getInt("z")));
        }

        return List.copyOf(result);
    }

    /** Appends one point to the cable route. */
    public boolean appendCableWaypoint(Level level, BlockPos pos) {
        return appendCableWaypoint(level.dimension(), pos);
    }

    /**
     * @return whether the point was added; a duplicate of the previous one is ignored, and
     *         the list stops growing at {@link #MAX_CABLE_WAYPOINTS}.
     */
    public boolean appendCableWaypoint(ResourceKey<Level> dimension, BlockPos pos) {
        // A change of dimension first clears the old route, so the new point then starts a fresh
        // list.
        enterDimension(dimension);

        List<BlockPos> waypoints = cableWaypoints();

        // Only the last point is compared, so A, B, A is accepted while A, A is not. Repeated
        // clicks on one block add it only once.
        if (!waypoints.isEmpty() && waypoints.get(waypoints.size() - 1).equals(pos)) {
            return false;
        }

        if (waypoints.size() >= MAX_CABLE_WAYPOINTS) {
            return false;
        }

        // Appends to the stored list itself rather than to the truncated read, then puts the list
        // back in case it was a new empty one.
        ListTag stored = root().getList(TAG_CABLE_WAYPOINTS, Tag.TAG_COMPOUND);
        CompoundTag nbt = new CompoundTag();
        nbt.putInt("x", pos.getX());
        nbt.putInt("y", pos.getY());
        nbt.putInt("z", pos.getZ());
        stored.add(nbt);

        root().put(TAG_CABLE_WAYPOINTS, stored);
        save();

        return true;
    }

    /**
     * Translates every cable waypoint by {@code amount} blocks in the given direction,
     * leaving the markers in place.
     */
    public void moveCableWaypoints(Direction direction, int amount) {
        // The stored list is edited in place and all its entries are moved, including any past the
        // read cap. Example: north with amount 2 lowers z by 2 and leaves x and y unchanged.
        ListTag waypoints = root().getList(TAG_CABLE_WAYPOINTS, Tag.TAG_COMPOUND);

        for (int i = 0; i < waypoints.size(); i++) {
            CompoundTag nbt = waypoints.getCompound(i);
            nbt.putInt("x", nbt.getInt("x") + direction.getStepX() * amount);
            nbt.putInt("y", nbt.getInt("y") + direction.getStepY() * amount);
            nbt.putInt("z", nbt.getInt("z") + direction.getStepZ() * amount);
        }

        save();
    }

    public void clearCableWaypoints() {
        root().remove(TAG_CABLE_WAYPOINTS);
        save();
    }

    /** The markers and the cable route, cleared as one. */
    public void clearCableSelection() {
        clearCoords();
        clearCableWaypoints();
    }

    /**
     * In blueprint mode clears only marker C; otherwise clears all markers and the
     * cable route. The dimension is kept.
     */
    public void clearSelection() {
        // Blueprint mode clears only the placement marker C, so the A–B capture area and the cable
        // route are kept.
        if (mode() == ManipulatorMode.BLUEPRINT) {
            clearCoord("C");
        } else {
            clearCableSelection();
        }
    }

    public Optional<BlockStateSpec> slot(BlockSlot slot) {
        CompoundTag slots = root().getCompound(TAG_SLOTS);

        if (!slots.contains(slot.key())) {
            return Optional.empty();
        }

        return BlockStateSpec.fromTag(slots.getCompound(slot.key()));
    }

    public void setSlot(BlockSlot slot, BlockStateSpec spec) {
        // Storing a plain state drops any capture recorded for the slot, so capturedSlot cannot
        // return data for a block that was replaced.
        CompoundTag slots = root().getCompound(TAG_SLOTS);
        slots.put(slot.key(), spec.save());

        root().put(TAG_SLOTS, slots);

        CompoundTag captures = root().getCompound(TAG_SLOT_CAPTURES);
        captures.remove(slot.key());

        if (captures.isEmpty()) {
            root().remove(TAG_SLOT_CAPTURES);
        } else {
            root().put(TAG_SLOT_CAPTURES, captures);
        }

        save();
    }

    public Optional<CapturedBlock> capturedSlot(BlockSlot slot) {
        CompoundTag captures = root().getCompound(TAG_SLOT_CAPTURES);

        if (!captures.contains(slot.key())) {
            return Optional.empty();
        }

        return CapturedBlock.fromTag(captures.getCompound(slot.key()));
    }

    public void setCapturedSlot(BlockSlot slot, CapturedBlock block) {
        // setSlot has to come first: it removes the slot's capture, and calling it after the put
        // below would erase the capture just stored.
        setSlot(slot, block.state());

        CompoundTag captures = root().getCompound(TAG_SLOT_CAPTURES);
        captures.put(slot.key(), block.save());

        root().put(TAG_SLOT_CAPTURES, captures);
        save();
    }

    /**
     * Slots other than {@link BlockSlot#VOLUME} fall back on the volume slot when
     * they are not set.
     */
    public Optional<BlockStateSpec> preferredSlot(BlockSlot slot) {
        Optional<BlockStateSpec> state = slot(slot);
        if (state.isPresent()) {
            return state;
        }

        return switch (slot) {
            // A switch expression over an enum has to cover every constant, so a new slot constant
            // stops compilation here until it is given a fallback.
            case CORNER, EDGE, FACE, CABLE, EXCHANGE_TARGET -> slot(BlockSlot.VOLUME);
            case VOLUME -> Optional.empty();
        };
    }

    public Optional<CapturedBlock> preferredCapturedSlot(BlockSlot slot) {
        // The fallback depends on whether the slot has a state, not on whether it has a capture. A
        // slot set with a plain state therefore gives an empty capture instead of the volume
        // slot's capture.
        Optional<BlockStateSpec> state = slot(slot);
        if (state.isPresent()) {
            return capturedSlot(slot);
        }

        return switch (slot) {
            case CORNER, EDGE, FACE, CABLE, EXCHANGE_TARGET -> capturedSlot(BlockSlot.VOLUME);
            case VOLUME -> Optional.empty();
        };
    }

    /** The exchange target, falling back on the volume slot when it is not set. */
    public Optional<BlockStateSpec> exchangeTarget() {
        Optional<BlockStateSpec> target = slot(BlockSlot.EXCHANGE_TARGET);

        return target.isPresent() ? target : slot(BlockSlot.VOLUME);
    }

    /** The replace whitelist state, if one was picked. */
    public Optional<BlockStateSpec> replaceWhitelist() {
        if (!root().contains(TAG_REPLACE)) {
            return Optional.empty();
        }

        return BlockStateSpec.fromTag(root().getCompound(TAG_REPLACE));
    }

    public void setReplaceWhitelist(BlockStateSpec spec) {
        root().put(TAG_REPLACE, spec.save());
        save();
    }

    public ToolTransform transform() {
        CompoundTag transform = root().getCompound(TAG_TRANSFORM);

        return new ToolTransform(
                transform.getInt("rotX"),
                transform.contains("rotY") ? transform.getInt("rotY") : transform.getInt("rotation"),
                transform.getInt("rotZ"),
                transform.getBoolean("mirrorX"),
                transform.getBoolean("mirrorY"),
                transform.getBoolean("mirrorZ"),
                transform.contains("stackCount") ? transform.getInt("stackCount") : 1,
                StackAxis.byName(transform.getString("stackAxis")));
    }

    public void setTransform(ToolTransform transform) {
        // Builds a new compound, so keys not written here are dropped from the stored transform.
        CompoundTag tag = new CompoundTag();
        tag.putInt("rotX", transform.rotationX());
        tag.putInt("rotY", transform.rotationY());
        tag.putInt("rotZ", transform.rotationZ());
        tag.putBoolean("mirrorX", transform.mirrorX());
        tag.putBoolean("mirrorY", transform.mirrorY());
        tag.putBoolean("mirrorZ", transform.mirrorZ());
        tag.putInt("stackCount", transform.stackCount());
        tag.putString("stackAxis", transform.stackAxis().name());

        root().put(TAG_TRANSFORM, tag);
        save();
    }

    public void rotateTransform(Direction.Axis axis) {
        setTransform(transform().rotate(axis));
    }

    public void toggleMirrorX() {
        setTransform(transform().toggleMirrorX());
    }

    public void toggleMirrorY() {
        setTransform(transform().toggleMirrorY());
    }

    public void toggleMirrorZ() {
        setTransform(transform().toggleMirrorZ());
    }

    public void changeStackCount(int delta) {
        ToolTransform transform = transform();
        // Only adds the delta; any limit on the result comes from withStackCount.
        setTransform(transform.withStackCount(transform.stackCount() + delta));
    }

    public void cycleStackAxis() {
        setTransform(transform().cycleStackAxis());
    }

    /** The blueprint this tool refers to, if any. */
    public Optional<BlueprintRef> blueprintRef() {
        // getCompound yields an empty compound when no blueprint is stored; what an empty tag
        // produces is decided by BlueprintRef.fromTag.
        return BlueprintRef.fromTag(root().getCompound(TAG_BLUEPRINT));
    }

    public void setBlueprintRef(BlueprintRef ref) {
        root().put(TAG_BLUEPRINT, ref.save());
        save();
    }

    public void clearBlueprintRef() {
        root().remove(TAG_BLUEPRINT);
        save();
    }

    public CompoundTag aeLinkTag() {
        // Returns the stored compound itself when present. Edits to it change the cache but reach
        // the stack only at the next save.
        return root().getCompound(TAG_AE_LINK);
    }

    public void setAeLinkTag(CompoundTag tag) {
        // Stores a copy, so later edits to the caller's tag do not change the saved link.
        root().put(TAG_AE_LINK, tag.copy());
        save();
    }

    public CompoundTag uplinkTag() {
        return root().getCompound(TAG_UPLINK);
    }

    public void setUplinkTag(CompoundTag tag) {
        // The tag is copied so the caller's later edits do not change the stored value.
        root().put(TAG_UPLINK, tag.copy());
        save();
    }
}
