/*
 * Maps a copied block selection through quarter-turn rotations about X, Y and Z plus per-axis
 * mirrors, for positions, directions and block states. Positions pass through applyVector and are
 * shifted by the minimum transformed corner so pasted offsets stay non-negative; stackOffset
 * spaces repeated copies one transformed size apart. Block states are rewritten according to where
 * UP lands: the block's own mirror and rotate while upright, a vertical flip and then that when UP
 * lands on DOWN, and a property-by-property rewrite otherwise. Unrepresentable states yield empty
 * unless the approximate entry point is used, and stair results are memoised in a shared
 * concurrent cache.
 */
package lu.zendarix.matter_manipulator.common.manipulator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lu.zendarix.matter_manipulator.api.DirectionTransform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.HangingSignItem;
import net.minecraft.world.item.StandingAndWallBlockItem;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Tool-local geometry transform. Rotations are positive quarter-turns around the local tool axes; mirrors apply
 * before rotations. Source-local vectors are converted to an unshifted matrix-local frame, then translated so the
 * pasted selection remains positive.
 */
public record ToolTransform(int rotationX, int rotationY, int rotationZ, boolean mirrorX, boolean mirrorY, boolean mirrorZ, int stackCount, StackAxis stackAxis) implements DirectionTransform {
    /**
     * No rotation, no mirror, one copy stacked along X. MIRROR_X, VERTICAL_FLIP and the generic Y
     * rotations in transformHorizontal are all derived from it. Static fields initialise in
     * textual order, so it must stay declared above them.
     */
    public static final ToolTransform IDENTITY = new ToolTransform(0, 0, 0, false, false, false, 1, StackAxis.X);

    /**
     * Normalises every instance: floorMod turns -1 into 3 and 4 into 0, so applyVector never loops
     * more than three quarter-turns. stackCount is clamped to 1..64, so 0 becomes 1 and 100
     * becomes 64, and a null stackAxis becomes X. This is why rotate and the with/toggle methods
     * can pass raw incremented values.
     */
    public ToolTransform {
        rotationX = Math.floorMod(rotationX, 4);
        rotationY = Math.floorMod(rotationY, 4);
        rotationZ = Math.floorMod(rotationZ, 4);
        stackCount = Math.max(1, Math.min(64, stackCount));
        stackAxis = stackAxis == null ? StackAxis.X : stackAxis;
    }

    public boolean isIdentity() {
        // Compares the effect rather than the fields. applyVector is linear, so if the three
        // positive basis directions map to themselves, every vector does. mirrorX with mirrorZ and
        // rotationY=2 therefore counts as identity: (x,y,z) becomes (-x,y,-z) and the half turn
        // restores it. Stack count and axis are ignored.
        return transform(Direction.EAST) == Direction.EAST && transform(Direction.UP) == Direction.UP && transform(Direction.SOUTH) == Direction.SOUTH;
    }

    /**
     * Adds one quarter-turn, and the constructor wraps 3+1 back to 0. Turns are stored only as
     * counts and applyVector always applies X, then Y, then Z, so the order of rotate calls is not
     * recorded.
     */
    public ToolTransform rotate(Direction.Axis axis) {
        return switch (axis) {
            case X -> new ToolTransform(rotationX + 1, rotationY, rotationZ, mirrorX, mirrorY, mirrorZ, stackCount, stackAxis);
            case Y -> new ToolTransform(rotationX, rotationY + 1, rotationZ, mirrorX, mirrorY, mirrorZ, stackCount, stackAxis);
            case Z -> new ToolTransform(rotationX, rotationY, rotationZ + 1, mirrorX, mirrorY, mirrorZ, stackCount, stackAxis);
        };
    }

    public ToolTransform toggleMirrorX() { return new ToolTransform(rotationX, rotationY, rotationZ, !mirrorX, mirrorY, mirrorZ, stackCount, stackAxis); }

    public ToolTransform toggleMirrorY() { return new ToolTransform(rotationX, rotationY, rotationZ, mirrorX, !mirrorY, mirrorZ, stackCount, stackAxis); }

    public ToolTransform toggleMirrorZ() { return new ToolTransform(rotationX, rotationY, rotationZ, mirrorX, mirrorY, !mirrorZ, stackCount, stackAxis); }

    /**
     * Out-of-range counts are clamped to 1..64 by the constructor rather than rejected.
     */
    public ToolTransform withStackCount(int count) { return new ToolTransform(rotationX, rotationY, rotationZ, mirrorX, mirrorY, mirrorZ, count, stackAxis); }

    public ToolTransform cycleStackAxis() { return new ToolTransform(rotationX, rotationY, rotationZ, mirrorX, mirrorY, mirrorZ, stackCount, stackAxis.next()); }

    /**
     * Rotates the offset, then subtracts the minimum transformed corner of the source box. Example
     * with rotationY=1 and sourceSize (0,0,3): corner (0,0,3) becomes (-3,0,0), so min is
     * (-3,0,0). Relative (0,0,1) becomes (-1,0,0) and then (2,0,0).
     */
    public BlockPos transformRelative(BlockPos relative, BlockPos sourceSize) {
        Bounds bounds = transformedBounds(sourceSize);
        return applyVector(relative).subtract(bounds.min());
    }

    /**
     * Size here is the largest corner offset, so it is never negative on any axis. Example:
     * (4,1,2) under rotationY=1 has corners with x in -2..0 and z in 0..4, giving (2,1,4).
     */
    public BlockPos transformedSize(BlockPos sourceSize) {
        Bounds bounds = transformedBounds(sourceSize);
        return bounds.max().subtract(bounds.min());
    }

    /**
     * Index 0 or below is the original copy at zero offset. The span adds one because the size is
     * the largest offset, not the block count. A transformed X size of 4 spans 5 blocks, so index
     * 2 passes 10 to stackAxis.offset.
     */
    public BlockPos stackOffset(BlockPos transformedSize, int stackIndex) {
        if (stackIndex <= 0) return BlockPos.ZERO;
        int span = switch (stackAxis) {
            case X -> transformedSize.getX() + 1;
            case Y -> transformedSize.getY() + 1;
            case Z -> transformedSize.getZ() + 1;
        };
        return stackAxis.offset(span * stackIndex);
    }

    @Override
    public Direction transform(Direction direction) {
        BlockPos vector = applyVector(directionVector(direction));
        return Direction.getNearest(vector.getX(), vector.getY(), vector.getZ());
    }

    @Override
    public Direction.Axis transform(Direction.Axis axis) {
        return transform(positive(axis)).getAxis();
    }

    /**
     * Exact form: empty as soon as any part of the state has no counterpart after the transform.
     * transformApproximately instead keeps, resets or substitutes the parts that would be lost.
     */
    public Optional<BlockState> transform(BlockState state) {
        return transform(state, false);
    }

    public Optional<BlockState> transformApproximately(BlockState state) {
        return transform(state, true);
    }

    private Optional<BlockState> transform(BlockState state, boolean approximate) {
        // The identity check comes first, so an unchanged tool returns the input state without any
        // lookup or cache entry.
        if (isIdentity()) {
            return Optional.of(state);
        }
        Direction up = transform(Direction.UP);
        // Stairs take the octant path in every orientation, upright ones included.
        if (isStairs(state)) {
            return transformProperties(state, approximate);
        } else if (up == Direction.UP) {
            return Optional.of(transformHorizontal(state));
        } else if (up == Direction.DOWN) {
            return VERTICAL_FLIP.transformProperties(state, approximate).map(this::transformHorizontal);
        } else {
            return transformProperties(state, approximate);
        }
    }

    /**
     * Precondition: UP maps to UP or DOWN, so EAST and SOUTH land on horizontal directions. It
     * tries the eight combinations of no mirror or FRONT_BACK with the four Rotation values. It
     * takes the first whose mirror-then-rotate sends EAST and SOUTH to the same images as this
     * transform.
     */
    private BlockState transformHorizontal(BlockState state) {
        Direction east = transform(Direction.EAST);
        Direction south = transform(Direction.SOUTH);
        for (Mirror mirror : new Mirror[]{Mirror.NONE, Mirror.FRONT_BACK}) {
            for (Rotation rotation : Rotation.values()) {
                if (rotation.rotate(mirror.mirror(Direction.EAST)) == east && rotation.rotate(mirror.mirror(Direction.SOUTH)) == south) {
                    // The block's mirror runs before its rotate, matching the order tested above.
                    // Each step falls back to the generic property rewrite when the block leaves
                    // the state unchanged.
                    BlockState mirrored = mirror == Mirror.NONE ? state : ownOrGeneric(state, state.mirror(mirror), MIRROR_X);
                    return rotation == Rotation.NONE
                            ? mirrored
                            : ownOrGeneric(mirrored, mirrored.rotate(rotation), IDENTITY.withRotationY(rotation.ordinal()));
                }
            }
        }
        // Reached only if none of the eight combinations matches; the summary names the transform
        // in the message.
        throw new IllegalStateException("No horizontal rotation matches " + summary());
    }

    /**
     * Any block carrying all three stair properties is treated as a stair, whatever its class.
     */
    private static boolean isStairs(BlockState state) {
        return state.hasProperty(StairBlock.FACING) && state.hasProperty(StairBlock.HALF) && state.hasProperty(StairBlock.SHAPE);
    }

    // Prefer the block's own mirror/rotate result; fall back to the generic property transform when the block
    // left the state unchanged.
    private static BlockState ownOrGeneric(BlockState before, BlockState own, ToolTransform generic) {
        // Block states are shared instances, so reference inequality shows that the block changed
        // something. If the generic rewrite cannot express the state either, the state is returned
        // unchanged.
        if (own != before) return own;
        return generic.transformProperties(before, false).orElse(before);
    }

    /**
     * X mirror used as the generic fallback for Mirror.FRONT_BACK.
     */
    private static final ToolTransform MIRROR_X = IDENTITY.toggleMirrorX();
    /**
     * Y mirror: turns UP into DOWN while leaving EAST and SOUTH fixed.
     */
    private static final ToolTransform VERTICAL_FLIP = IDENTITY.toggleMirrorY();

    /**
     * Replaces only the Y turn count. Callers pass a Rotation ordinal, so the generic fallback
     * turns by as many quarter-turns as that ordinal.
     */
    private ToolTransform withRotationY(int rotation) {
        return new ToolTransform(rotationX, rotation, rotationZ, mirrorX, mirrorY, mirrorZ, stackCount, stackAxis);
    }

    /**
     * Inclusive minimum and maximum corners of the transformed source box.
     */
    private record Bounds(BlockPos min, BlockPos max) {}

    /**
     * Builds the result in passes. First comes a wall/standing block swap that ends early, then
     * stairs or attached blocks, then properties named after sides, then every remaining
     * multi-valued property. The handled set stops later passes from rewriting what an earlier
     * pass produced.
     */
    private Optional<BlockState> transformProperties(BlockState state, boolean approximate) {
        Direction up = transform(Direction.UP);
        // True when UP lands on a horizontal direction, so the tool is tipped sideways.
        boolean flatVariant = up.getAxis() != Direction.Axis.Y;
        if (flatVariant) {
            BlockState variant = WallVariants.transform(this, state);
            // A swap changes the block, so exact mode refuses it and approximate mode accepts it
            // without further property work.
            if (variant != null) return approximate ? Optional.of(variant) : Optional.empty();
        }
        BlockState result = state;
        Set<Property<?>> handled = new HashSet<>();
        if (isStairs(state)) {
            Optional<BlockState> stairs = transformStairs(state, approximate);
            if (stairs.isEmpty()) return stairs;
            result = stairs.get();
            handled.addAll(List.of(StairBlock.FACING, StairBlock.HALF, StairBlock.SHAPE));
        } else if (flatVariant
                && state.hasProperty(BlockStateProperties.ATTACH_FACE)
                && state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            // Only reached when the tool is tipped sideways, which transformAttached relies on.
            result = transformAttached(state);
            handled.addAll(List.of(BlockStateProperties.ATTACH_FACE, BlockStateProperties.HORIZONTAL_FACING));
        }

        // Side properties are found by direction name, as on fences or vines. Each value moves to
        // the property named after the transformed side: with rotationY=1, NORTH maps to EAST, so
        // the north value is written to east. sidesSet records which side properties received or
        // kept a value.
        boolean sidesLost = false;
        Set<Property<?>> sidesSet = new HashSet<>();
        for (Direction side : Direction.values()) {
            Property<?> source = sideProperty(state, side);
            if (source == null) continue;
            handled.add(source);
            Property<?> target = sideProperty(state, this.transform(side));
            // No property exists for the transformed side, for example on a block with only
            // horizontal sides when the side lands on UP.
            if (target == null) {
                // While the tool stays upright, a Y side without a transformed counterpart keeps its value.
                if (flatVariant || side.getAxis() != Direction.Axis.Y) {
                    if (!approximate) return Optional.empty();
                    sidesLost = true;
                } else {
                    sidesSet.add(source);
                }
                continue;
            }
            Comparable<?> value = state.getValue(source);
            // The target side accepts a different value set than the source side.
            if (!target.getPossibleValues().contains(value)) {
                if (!approximate) return Optional.empty();
                sidesLost = true;
                continue;
            }
            result = setValue(result, target, value);
            sidesSet.add(target);
        }
        // Sides not written in the loop still hold their pre-transform values, which now describe
        // other sides, so each is reset to the block's default value.
        if (sidesLost) {
            for (Direction side : Direction.values()) {
                Property<?> property = sideProperty(state, side);
                if (property == null || sidesSet.contains(property)) continue;
                result = setValue(result, property, state.getBlock().defaultBlockState().getValue(property));
            }
        }
        // Approximate only presentation-loss properties. Door halves and bed parts still fail.
        boolean chestLost = false;
        // Properties with one possible value need no change, and handled ones were set above.
        for (Property<?> property : state.getProperties()) {
            if (handled.contains(property) || property.getPossibleValues().size() < 2) continue;
            Comparable<?> original = state.getValue(property);
            Comparable<?> value = transformValue(property, original, up);
            if (value != null && property.getPossibleValues().contains(value)) {
                result = setValue(result, property, value);
            } else if (approximate && !(original instanceof DoubleBlockHalf) && !state.hasProperty(BlockStateProperties.BED_PART)) {
                chestLost |= original instanceof ChestType;
                if (original instanceof RailShape rail && rail.isAscending()) {
                    // An ascending rail becomes the flat rail on the same axis, e.g.
                    // ASCENDING_NORTH becomes NORTH_SOUTH.
                    result = setValue(result, property, switch (rail) {
                        case ASCENDING_EAST, ASCENDING_WEST -> RailShape.EAST_WEST;
                        default -> RailShape.NORTH_SOUTH;
                    });
                }
            } else {
                return Optional.empty();
            }
        }
        if (chestLost) {
            // The pairing is derived after the loop so it sees the final HORIZONTAL_FACING in
            // result.
            result = result.setValue(BlockStateProperties.CHEST_TYPE, chestType(state, result));
        }
        return Optional.of(result);
    }

    /**
     * Finds the other half of a double chest through ChestBlock.getConnectedDirection, transforms
     * that direction and compares it with the new facing. A partner clockwise of the facing gives
     * LEFT and counter-clockwise gives RIGHT. Anything else, such as a partner now above, gives
     * SINGLE, as does a state without a horizontal facing.
     */
    private ChestType chestType(BlockState state, BlockState result) {
        if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return ChestType.SINGLE;
        Direction partner = transform(ChestBlock.getConnectedDirection(state));
        Direction facing = result.getValue(BlockStateProperties.HORIZONTAL_FACING);
        if (partner == facing.getClockWise()) return ChestType.LEFT;
        if (partner == facing.getCounterClockWise()) return ChestType.RIGHT;
        return ChestType.SINGLE;
    }

    /**
     * Transforms a single property value. Upright transforms keep non-directional values. Returns null when the
     * value cannot be expressed after the transform.
     */
    @Nullable
    private Comparable<?> transformValue(Property<?> property, Comparable<?> value, Direction up) {
        // Directions and axes are always mapped, even when the image cannot be stored.
        // HORIZONTAL_FACING mapped to UP then fails the possible-values check in the caller.
        if (value instanceof Direction direction) return transform(direction);
        if (value instanceof Direction.Axis axis) return transform(axis);
        if (up == Direction.UP) return value;
        // Past the upright case UP lands on DOWN or sideways. flip is the DOWN case, and sideways
        // returns null for every vertical-dependent value below.
        boolean flip = up == Direction.DOWN;
        if (value instanceof Half half) return flip ? (half == Half.TOP ? Half.BOTTOM : Half.TOP) : null;
        // A double slab fills the whole block, so it survives any orientation.
        if (value instanceof SlabType slab) return slab == SlabType.DOUBLE ? slab : (flip ? (slab == SlabType.TOP ? SlabType.BOTTOM : SlabType.TOP) : null);
        if (value instanceof DoubleBlockHalf doubleHalf) return flip ? (doubleHalf == DoubleBlockHalf.UPPER ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER) : null;
        if (value instanceof AttachFace face) return flip ? switch (face) {
            case FLOOR -> AttachFace.CEILING;
            case CEILING -> AttachFace.FLOOR;
            case WALL -> AttachFace.WALL;
        } : null;
        if (value instanceof BellAttachType bell) return flip ? switch (bell) {
            case FLOOR -> BellAttachType.CEILING;
            case CEILING -> BellAttachType.FLOOR;
            default -> bell;
        } : null;
        // Flat rails survive a flip unchanged; ascending rails and any sideways rail do not.
        if (value instanceof RailShape rail) return flip && !rail.isAscending() ? rail : null;
        if (value instanceof ChestType chest) {
            // A single chest survives any orientation; a paired one survives only a flip, which
            // leaves its horizontal layout untouched.
            if (flip || chest == ChestType.SINGLE) return chest;
            return null;
        }
        // The hanging flag inverts under a flip.
        if (property == BlockStateProperties.HANGING) return flip ? !((Boolean) value) : null;
        // 16-position rotation only survives a vertical flip.
        if (property == BlockStateProperties.ROTATION_16) return flip ? value : null;
        // Values of any other type, such as numbers and plain booleans, pass through unchanged.
        return value;
    }

    /**
     * Stair shape is relative to an adjacent state, so rotating FACING alone can be wrong. Choose the local state
     * whose exact collision octants equal the transformed collision.
     */
    private record StairKey(BlockState state, Direction east, Direction up, Direction south, boolean approximate) {}

    /**
     * Once the cache holds this many entries, results are still computed but no longer stored.
     */
    private static final int STAIR_CACHE_LIMIT = 65536;
    /**
     * Shared across all transforms and threads. The key holds the images of EAST, UP and SOUTH,
     * which fully determine applyVector, so field combinations with the same effect share entries.
     */
    private static final ConcurrentHashMap<StairKey, Optional<BlockState>> STAIRS = new ConcurrentHashMap<>();

    /**
     * The approximate path first reuses the exact answer, which is cached under its own key. It
     * falls back to the nearest stair state only when no exact match exists.
     */
    private Optional<BlockState> transformStairs(BlockState state, boolean approximate) {
        StairKey key = new StairKey(state, transform(Direction.EAST), transform(Direction.UP), transform(Direction.SOUTH), approximate);
        Optional<BlockState> cached = STAIRS.get(key);
        if (cached != null) return cached;
        Optional<BlockState> result = approximate
                ? transformStairs(state, false).or(() -> Optional.of(nearestStairs(state)))
                : matchStairs(state);
        if (STAIRS.size() < STAIR_CACHE_LIMIT) STAIRS.putIfAbsent(key, result);
        return result;
    }

    /**
     * Tries all 40 stair states of the same block (4 facings, 2 halves, 5 shapes). It keeps one
     * whose octant mask equals the transformed mask, or returns empty if none does.
     */
    private Optional<BlockState> matchStairs(BlockState state) {
        int target = transformOctants(octants(state));
        Direction preferredFacing = transform(state.getValue(StairBlock.FACING));
        BlockState match = null;
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            for (Half half : Half.values()) {
                for (StairsShape shape : StairsShape.values()) {
                    BlockState candidate = state.setValue(StairBlock.FACING, facing).setValue(StairBlock.HALF, half).setValue(StairBlock.SHAPE, shape);
                    if (octants(candidate) != target) continue;
                    // Several states can share the same collision; prefer the one facing the transformed direction.
                    if (match == null || facing == preferredFacing) {
                        match = candidate;
                    }
                }
            }
        }
        return Optional.ofNullable(match);
    }

    // Picks the stair state whose collision octants differ least from the transformed ones.
    private BlockState nearestStairs(BlockState state) {
        int target = transformOctants(octants(state));
        Direction preferredFacing = transform(state.getValue(StairBlock.FACING));
        // Starts at the input state with an unreachable distance, so the first candidate always
        // replaces it.
        BlockState nearest = state;
        int nearestDistance = Integer.MAX_VALUE;
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            for (Half half : Half.values()) {
                for (StairsShape shape : StairsShape.values()) {
                    BlockState candidate = state.setValue(StairBlock.FACING, facing).setValue(StairBlock.HALF, half).setValue(StairBlock.SHAPE, shape);
                    int distance = Integer.bitCount(octants(candidate) ^ target);
                    // Distance is the number of octants that differ. A tie switches to the
                    // preferred facing only if the current best does not already face it.
                    if (distance < nearestDistance || distance == nearestDistance
                            && facing == preferredFacing && nearest.getValue(StairBlock.FACING) != preferredFacing) {
                        nearest = candidate;
                        nearestDistance = distance;
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * Samples the centre of each half-cube octant of the collision shape at the origin, with no
     * neighbours. The bit index is x + 2y + 4z over the upper halves, so a bottom half slab covers
     * octants 0, 1, 4 and 5, giving mask 51.
     */
    private static int octants(BlockState state) {
        List<AABB> boxes = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).toAabbs();
        int mask = 0;
        for (int octant = 0; octant < 8; octant++) {
            double x = (octant & 1) == 0 ? 0.25 : 0.75;
            double y = (octant & 2) == 0 ? 0.25 : 0.75;
            double z = (octant & 4) == 0 ? 0.25 : 0.75;
            for (AABB box : boxes) {
                if (box.contains(x, y, z)) {
                    mask |= 1 << octant;
                    break;
                }
            }
        }
        return mask;
    }

    /**
     * Moves each set octant by sending its corner (±1 per axis, centred on the block) through
     * applyVector and reading the signs back as the new index. With rotationY=1, octant 1 at
     * (1,-1,-1) becomes (1,-1,1), which is octant 5.
     */
    private int transformOctants(int mask) {
        int result = 0;
        for (int octant = 0; octant < 8; octant++) {
            if ((mask & (1 << octant)) == 0) continue;
            BlockPos corner = applyVector(new BlockPos((octant & 1) == 0 ? -1 : 1, (octant & 2) == 0 ? -1 : 1, (octant & 4) == 0 ? -1 : 1));
            result |= 1 << ((corner.getX() > 0 ? 1 : 0) | (corner.getY() > 0 ? 2 : 0) | (corner.getZ() > 0 ? 4 : 0));
        }
        return result;
    }

    /**
     * Turns FLOOR, CEILING and WALL into the direction the block points, transforms it, and
     * rebuilds face and facing. This runs only when UP lands horizontally, so FLOOR and CEILING
     * always come out as WALL. A WALL block pointing vertically afterwards becomes FLOOR or
     * CEILING.
     */
    private BlockState transformAttached(BlockState state) {
        AttachFace face = state.getValue(BlockStateProperties.ATTACH_FACE);
        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        Direction direction = switch (face) {
            case FLOOR -> Direction.UP;
            case CEILING -> Direction.DOWN;
            case WALL -> facing;
        };
        Direction pointing = this.transform(direction);
        if (pointing.getAxis() != Direction.Axis.Y) {
            return state.setValue(BlockStateProperties.ATTACH_FACE, AttachFace.WALL)
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, pointing);
        }
        // For a former wall block, the new horizontal facing is the image of UP, which is
        // horizontal whenever this method runs.
        Direction localUp = this.transform(face == AttachFace.WALL ? Direction.UP : facing);
        return state.setValue(BlockStateProperties.ATTACH_FACE, pointing == Direction.UP ? AttachFace.FLOOR : AttachFace.CEILING)
                .setValue(BlockStateProperties.HORIZONTAL_FACING, localUp);
    }

    /**
     * Maps standing blocks to their wall variants and back (e.g. torches and signs) for transforms that tip the
     * tool sideways. A wall variant only becomes standing when its back ends up pointing down.
     */
    private static final class WallVariants {
        /**
         * Paired lookup maps, filled once from the block registry when the class first loads.
         */
        private static final Map<Block, Block> WALL_BY_STANDING = new HashMap<>();
        private static final Map<Block, Block> STANDING_BY_WALL = new HashMap<>();

        static {
            // Keeps a block only when its item places both a standing and a wall block, the block
            // is the wall one, it has HORIZONTAL_FACING and the standing block lacks it.
            // Hanging-sign items are excluded.
            for (Block block : BuiltInRegistries.BLOCK) {
                if (!(block.asItem() instanceof StandingAndWallBlockItem item)
                        || item instanceof HangingSignItem
                        || item.getBlock() == block
                        || !block.defaultBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                        || item.getBlock().defaultBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                    continue;
                }
                Block standing = item.getBlock();
                WALL_BY_STANDING.put(standing, block);
                STANDING_BY_WALL.put(block, standing);
            }
        }

        /**
         * Only called when UP lands sideways. A standing block becomes its wall variant facing
         * where UP now points. A wall block becomes standing only when its back, the opposite of
         * its facing, now points DOWN, and any ROTATION_16 is taken from the old facing. Returns
         * null when no swap applies, so the caller continues with the ordinary property passes.
         */
        @Nullable
        static BlockState transform(ToolTransform transform, BlockState state) {
            Block wall = WALL_BY_STANDING.get(state.getBlock());
            if (wall != null) {
                return shared(state, wall.defaultBlockState())
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, transform.transform(Direction.UP));
            }
            Block standing = STANDING_BY_WALL.get(state.getBlock());
            if (standing == null) return null;
            Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            if (transform.transform(facing.getOpposite()) != Direction.DOWN) return null;
            BlockState result = shared(state, standing.defaultBlockState());
            return result.hasProperty(BlockStateProperties.ROTATION_16)
                    ? result.setValue(BlockStateProperties.ROTATION_16, RotationSegment.convertToSegment(facing))
                    : result;
        }

        /**
         * Copies each target property whose name matches a source property and whose value the
         * target accepts. Facing and ROTATION_16 are skipped because the caller sets them.
         */
        private static BlockState shared(BlockState source, BlockState target) {
            BlockState result = target;
            for (Property<?> property : target.getProperties()) {
                if (property == BlockStateProperties.HORIZONTAL_FACING || property == BlockStateProperties.ROTATION_16) continue;
                for (Property<?> sourceProperty : source.getProperties()) {
                    Comparable<?> value = source.getValue(sourceProperty);
                    if (sourceProperty.getName().equals(property.getName()) && property.getPossibleValues().contains(value)) {
                        result = setValue(result, property, value);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Matches on property name only, such as north or up, regardless of property type; null when
     * the block has none.
     */
    @Nullable
    private static Property<?> sideProperty(BlockState state, Direction side) {
        String name = side.getName();
        for (Property<?> property : state.getProperties()) {
            if (property.getName().equals(name)) return property;
        }
        return null;
    }

    /**
     * Bridges wildcard-typed properties and values to BlockState.setValue with an unchecked cast,
     * so the value must belong to the property's value type.
     */
    private static <T extends Comparable<T>> BlockState setValue(BlockState state, Property<T> property, Comparable<?> value) {
        return state.setValue(property, (T) value);
    }

    /**
     * Transforms the eight corners of the box from the origin to sourceSize. The map is linear and
     * keeps axes, so those corners bound every transformed point.
     */
    private Bounds transformedBounds(BlockPos sourceSize) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (int x : new int[]{0, sourceSize.getX()}) {
            for (int y : new int[]{0, sourceSize.getY()}) {
                for (int z : new int[]{0, sourceSize.getZ()}) {
                    BlockPos transformed = applyVector(new BlockPos(x, y, z));
                    minX = Math.min(minX, transformed.getX());
                    minY = Math.min(minY, transformed.getY());
                    minZ = Math.min(minZ, transformed.getZ());
                    maxX = Math.max(maxX, transformed.getX());
                    maxY = Math.max(maxY, transformed.getY());
                    maxZ = Math.max(maxZ, transformed.getZ());
                }
            }
        }
        return new Bounds(new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ));
    }

    /**
     * Mirrors first, then X, Y and Z quarter-turns in that fixed order. One X turn sends (y,z) to
     * (-z,y), one Y turn sends (x,z) to (-z,x), and one Z turn sends (x,y) to (-y,x). So UP
     * becomes SOUTH under X, EAST becomes SOUTH under Y, and EAST becomes UP under Z.
     */
    private BlockPos applyVector(BlockPos vector) {
        int x = mirrorX ? -vector.getX() : vector.getX();
        int y = mirrorY ? -vector.getY() : vector.getY();
        int z = mirrorZ ? -vector.getZ() : vector.getZ();
        for (int i = 0; i < rotationX; i++) {
            int nextY = -z;
            z = y;
            y = nextY;
        }
        for (int i = 0; i < rotationY; i++) {
            int nextX = -z;
            z = x;
            x = nextX;
        }
        for (int i = 0; i < rotationZ; i++) {
            int nextX = -y;
            y = x;
            x = nextX;
        }
        return new BlockPos(x, y, z);
    }

    private static BlockPos directionVector(Direction direction) {
        return new BlockPos(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    /**
     * Any direction on the axis would give the same axis back; the positive one is used for
     * definiteness.
     */
    private static Direction positive(Direction.Axis axis) {
        return switch (axis) {
            case X -> Direction.EAST;
            case Y -> Direction.UP;
            case Z -> Direction.SOUTH;
        };
    }

    /**
     * Angles are shown in degrees, e.g. rotationY=3 shows Y=270. The exception from
     * transformHorizontal also uses this text.
     */
    public String summary() {
        return "R[X=" + rotationX * 90 + " Y=" + rotationY * 90 + " Z=" + rotationZ * 90 + "] F[X=" + mirrorX + " Y=" + mirrorY + " Z=" + mirrorZ + "] Stack=" + stackCount + " " + stackAxis.name();
    }
}
