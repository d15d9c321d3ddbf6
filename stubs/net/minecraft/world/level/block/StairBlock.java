// Stand-in for Minecraft's StairBlock: a half slab plus a step over the quarters its facing and shape give, turned and mirrored with its shape, only what this mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class StairBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;
    public static final EnumProperty<StairsShape> SHAPE = BlockStateProperties.STAIRS_SHAPE;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    protected final Block base;
    protected final BlockState baseState;

    public StairBlock(BlockState baseState, BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HALF, Half.BOTTOM)
                .setValue(SHAPE, StairsShape.STRAIGHT)
                .setValue(WATERLOGGED, false));
        this.base = baseState.getBlock();
        this.baseState = baseState;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF, SHAPE, WATERLOGGED);
    }

    /**
     * The slab fills the half given by HALF. The step fills the other half over the quarters on the
     * facing side (straight), only the facing side's left or right quarter (outer), or the facing
     * side plus the left or right side (inner). Left is the facing turned counter-clockwise.
     */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        boolean top = state.getValue(HALF) == Half.TOP;
        Direction facing = state.getValue(FACING);
        Direction left = facing.getCounterClockWise();
        Direction right = facing.getClockWise();
        StairsShape shape = state.getValue(SHAPE);
        VoxelShape result = top ? Block.box(0, 8, 0, 16, 16, 16) : Block.box(0, 0, 0, 16, 8, 16);
        double stepMin = top ? 0 : 8;
        List<VoxelShape> quarters = new ArrayList<>();
        for (int qx = 0; qx < 2; qx++) {
            for (int qz = 0; qz < 2; qz++) {
                boolean back = inHalf(facing, qx, qz);
                boolean filled = switch (shape) {
                    case STRAIGHT -> back;
                    case OUTER_LEFT -> back && inHalf(left, qx, qz);
                    case OUTER_RIGHT -> back && inHalf(right, qx, qz);
                    case INNER_LEFT -> back || inHalf(left, qx, qz);
                    case INNER_RIGHT -> back || inHalf(right, qx, qz);
                };
                if (filled) quarters.add(Block.box(qx * 8, stepMin, qz * 8, qx * 8 + 8, stepMin + 8, qz * 8 + 8));
            }
        }
        for (VoxelShape quarter : quarters) result = Shapes.or(result, quarter);
        return result;
    }

    private static boolean inHalf(Direction side, int qx, int qz) {
        return switch (side) {
            case EAST -> qx == 1;
            case WEST -> qx == 0;
            case SOUTH -> qz == 1;
            case NORTH -> qz == 0;
            default -> false;
        };
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    /** A mirror flips the facing when it lies on the mirrored axis and always swaps left and right corners. */
    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        if (mirror == Mirror.NONE) return state;
        BlockState result = state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
        StairsShape shape = state.getValue(SHAPE);
        StairsShape swapped = switch (shape) {
            case STRAIGHT -> StairsShape.STRAIGHT;
            case INNER_LEFT -> StairsShape.INNER_RIGHT;
            case INNER_RIGHT -> StairsShape.INNER_LEFT;
            case OUTER_LEFT -> StairsShape.OUTER_RIGHT;
            case OUTER_RIGHT -> StairsShape.OUTER_LEFT;
        };
        return result.setValue(SHAPE, swapped);
    }
}
