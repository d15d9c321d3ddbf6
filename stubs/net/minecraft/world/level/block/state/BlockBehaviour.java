// Stand-in for Minecraft's BlockBehaviour: block properties, the overridable block hooks and the shared state base, only what this mod calls.
package net.minecraft.world.level.block.state;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected static final Direction[] UPDATE_SHAPE_ORDER = {Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH, Direction.DOWN, Direction.UP};

    protected final BlockBehaviour.Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;
    /** The tags this block is in; a stand-in for the tag bindings of the block's registry holder. */
    private final Set<TagKey<Block>> tags = new HashSet<>();

    public BlockBehaviour(BlockBehaviour.Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
    }

    public BlockBehaviour.Properties properties() {
        return properties;
    }

    /** Puts this block in a tag, as loading a tag file would. */
    public void bindTag(TagKey<Block> tag) {
        tags.add(tag);
    }

    public boolean isInTag(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    public float getExplosionResistance() {
        return explosionResistance;
    }

    public float defaultDestroyTime() {
        return properties.destroyTime;
    }

    public MapColor defaultMapColor() {
        return properties.mapColor;
    }

    protected boolean hasLoot() {
        return !properties.noLootTable;
    }

    public abstract Item asItem();

    protected abstract Block asBlock();

    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        if (!state.canBeReplaced()) return false;
        ItemStack held = context.getItemInHand();
        return held.isEmpty() || held.getItem() != asItem();
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.isAir ? Shapes.empty() : Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos, context) : Shapes.empty();
    }

    protected RenderShape getRenderShape(BlockState state) {
        return properties.isAir ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    protected FluidState getFluidState(BlockState state) {
        // Minecraft's base method always gives an empty fluid and only waterloggable blocks
        // override it; this stub reports a still water source for any block whose state has
        // WATERLOGGED set to true.
        if (state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)) {
            return Fluids.WATER.getSource(false);
        }
        return Fluids.EMPTY.defaultFluidState();
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) {
            level.removeBlockEntity(pos);
        }
    }

    /**
     * Turns every direction-valued property (facing), the axis and the 16-step rotation. Blocks
     * with a shape that depends on more (stairs) override this.
     */
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Minecraft's base rotate returns the state unchanged and each block turns its own
        // properties; this stub turns them generically, so with CLOCKWISE_90 an X axis becomes Z
        // and Z becomes X, while a Y axis or any 180-degree turn keeps the axis, and a direction
        // is kept only if the property allows the turned value.
        if (rotation == Rotation.NONE) return state;
        BlockState result = state;
        for (Property<?> property : state.getProperties()) {
            Comparable<?> value = state.getValue(property);
            Comparable<?> turned = value;
            if (value instanceof Direction direction) {
                turned = rotation.rotate(direction);
            } else if (value instanceof Direction.Axis axis) {
                turned = axis == Direction.Axis.Y || rotation == Rotation.CLOCKWISE_180 ? axis
                        : axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
            } else if (property == BlockStateProperties.ROTATION_16) {
                turned = rotation.rotate((Integer) value, 16);
            }
            if (turned != value && property.getPossibleValues().contains(turned)) {
                result = withValue(result, property, turned);
            }
        }
        return result;
    }

    /** Mirrors every direction-valued property and the 16-step rotation; axes are unchanged by a mirror. */
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Minecraft's base mirror returns the state unchanged and leaves each block to mirror its
        // own properties; this stub mirrors every direction value and ROTATION_16 generically.
        if (mirror == Mirror.NONE) return state;
        BlockState result = state;
        for (Property<?> property : state.getProperties()) {
            Comparable<?> value = state.getValue(property);
            Comparable<?> mirrored = value;
            if (value instanceof Direction direction) {
                mirrored = mirror.mirror(direction);
            } else if (property == BlockStateProperties.ROTATION_16) {
                mirrored = mirror.mirror((Integer) value, 16);
            }
            if (mirrored != value && property.getPossibleValues().contains(mirrored)) {
                result = withValue(result, property, mirrored);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, Comparable<?> value) {
        return state.setValue(property, (T) value);
    }

    public static class Properties {
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isAir;
        boolean replaceable;
        boolean noLootTable;
        boolean requiresCorrectToolForDrops;
        boolean liquid;
        MapColor mapColor = MapColor.NONE;
        ToIntFunction<BlockState> lightEmission = state -> 0;

        private Properties() {
        }

        public static Properties of() {
            return new Properties();
        }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties source = block.properties;
            Properties copy = new Properties();
            copy.destroyTime = source.destroyTime;
            copy.explosionResistance = source.explosionResistance;
            copy.hasCollision = source.hasCollision;
            copy.canOcclude = source.canOcclude;
            copy.isAir = source.isAir;
            copy.replaceable = source.replaceable;
            copy.noLootTable = source.noLootTable;
            copy.requiresCorrectToolForDrops = source.requiresCorrectToolForDrops;
            copy.liquid = source.liquid;
            copy.mapColor = source.mapColor;
            copy.lightEmission = source.lightEmission;
            return copy;
        }

        public static Properties ofLegacyCopy(BlockBehaviour block) {
            return ofFullCopy(block);
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            return destroyTime(destroyTime).explosionResistance(explosionResistance);
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties instabreak() {
            return strength(0.0F);
        }

        public Properties destroyTime(float destroyTime) {
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties explosionResistance(float explosionResistance) {
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties noCollission() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties liquid() {
            this.liquid = true;
            return this;
        }

        public Properties noLootTable() {
            this.noLootTable = true;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties mapColor(MapColor mapColor) {
            this.mapColor = mapColor;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        protected abstract BlockState asState();

        public Block getBlock() {
            return owner;
        }

        public boolean isAir() {
            return owner.properties.isAir;
        }

        public boolean is(Block block) {
            return owner == block;
        }

        public boolean is(TagKey<Block> tag) {
            return owner.isInTag(tag);
        }

        public boolean canBeReplaced() {
            return owner.properties.replaceable;
        }

        public boolean canBeReplaced(BlockPlaceContext context) {
            return owner.canBeReplaced(asState(), context);
        }

        public boolean liquid() {
            return owner.properties.liquid;
        }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) {
            return owner.properties.destroyTime;
        }

        public boolean requiresCorrectToolForDrops() {
            return owner.properties.requiresCorrectToolForDrops;
        }

        public int getLightEmission() {
            return owner.properties.lightEmission.applyAsInt(asState());
        }

        public MapColor getMapColor(BlockGetter level, BlockPos pos) {
            return owner.properties.mapColor;
        }

        public boolean canOcclude() {
            return owner.properties.canOcclude;
        }

        public boolean isSolidRender(BlockGetter level, BlockPos pos) {
            return canOcclude() && Block.isShapeFullBlock(getShape(level, pos));
        }

        public boolean hasBlockEntity() {
            return owner instanceof EntityBlock;
        }

        public RenderShape getRenderShape() {
            return owner.getRenderShape(asState());
        }

        public FluidState getFluidState() {
            return owner.getFluidState(asState());
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) {
            return getShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getShape(asState(), level, pos, context);
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return getCollisionShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getCollisionShape(asState(), level, pos, context);
        }

        /** Whether the collision shape covers the whole face on that side. */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
            // Each box is tested alone, so a face covered only by several boxes together, such as
            // two boxes each spanning half of it, is not sturdy here; Minecraft tests the block's
            // support shape, which blocks may override, as one joined shape and would count that
            // face as full.
            for (net.minecraft.world.phys.AABB box : getCollisionShape(level, pos).toAabbs()) {
                Direction.Axis axis = face.getAxis();
                boolean touches = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? box.max(axis) >= 1 : box.min(axis) <= 0;
                boolean covers = true;
                for (Direction.Axis other : Direction.Axis.values()) {
                    if (other != axis && (box.min(other) > 0 || box.max(other) < 1)) covers = false;
                }
                if (touches && covers) return true;
            }
            return false;
        }

        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
            return Block.isShapeFullBlock(getCollisionShape(level, pos));
        }

        public long getSeed(BlockPos pos) {
            long seed = (long) (pos.getX() * 3129871) ^ (long) pos.getZ() * 116129781L ^ (long) pos.getY();
            seed = seed * seed * 42317861L + seed * 11L;
            return seed >> 16;
        }

        public boolean canSurvive(LevelReader level, BlockPos pos) {
            return owner.canSurvive(asState(), level, pos);
        }

        public BlockState updateShape(Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
            return owner.updateShape(asState(), direction, neighborState, level, pos, neighborPos);
        }

        public final void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) {
            updateNeighbourShapes(level, pos, flags, 512);
        }

        /** Each neighbour, in the game's order (west, east, north, south, down, up), updates its shape towards this block. */
        public final void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
            for (Direction direction : UPDATE_SHAPE_ORDER) {
                level.neighborShapeChanged(direction.getOpposite(), asState(), pos.relative(direction), pos, flags, recursionLeft);
            }
        }

        public final void updateIndirectNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) {
            updateIndirectNeighbourShapes(level, pos, flags, 512);
        }

        // Only the game's redstone wire updates blocks that are not its neighbours; no stand-in block does.
        public void updateIndirectNeighbourShapes(LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
        }

        public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
            owner.neighborChanged(asState(), level, pos, neighborBlock, neighborPos, movedByPiston);
        }

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            owner.onPlace(asState(), level, pos, oldState, movedByPiston);
        }

        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
            owner.onRemove(asState(), level, pos, newState, movedByPiston);
        }

        public BlockState rotate(Rotation rotation) {
            return owner.rotate(asState(), rotation);
        }

        public BlockState mirror(Mirror mirror) {
            return owner.mirror(asState(), mirror);
        }
    }
}
