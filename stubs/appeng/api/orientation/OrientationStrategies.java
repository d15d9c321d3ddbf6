// Stand-in for Applied Energistics 2's OrientationStrategies: none, facing only, and facing with spin.
package appeng.api.orientation;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public final class OrientationStrategies {
    private static final IOrientationStrategy NONE = new IOrientationStrategy() {
        @Override
        public Direction getFacing(BlockState state) {
            return Direction.NORTH;
        }

        @Override
        public int getSpin(BlockState state) {
            return 0;
        }

        @Override
        public BlockState setOrientation(BlockState state, Direction facing, int spin) {
            return state;
        }

        @Override
        public Collection<Property<?>> getProperties() {
            return List.of();
        }
    };

    private static final IOrientationStrategy FACING = new IOrientationStrategy() {
        @Override
        public Direction getFacing(BlockState state) {
            return state.getValue(BlockStateProperties.FACING);
        }

        @Override
        public int getSpin(BlockState state) {
            return 0;
        }

        @Override
        public BlockState setOrientation(BlockState state, Direction facing, int spin) {
            return state.setValue(BlockStateProperties.FACING, facing);
        }

        @Override
        public Collection<Property<?>> getProperties() {
            return List.of(BlockStateProperties.FACING);
        }
    };

    private static final IOrientationStrategy FULL = new IOrientationStrategy() {
        @Override
        public Direction getFacing(BlockState state) {
            return state.getValue(BlockStateProperties.FACING);
        }

        @Override
        public int getSpin(BlockState state) {
            return state.getValue(IOrientationStrategy.SPIN);
        }

        @Override
        public BlockState setOrientation(BlockState state, Direction facing, int spin) {
            return state.setValue(BlockStateProperties.FACING, facing).setValue(IOrientationStrategy.SPIN, spin);
        }

        @Override
        public Collection<Property<?>> getProperties() {
            return List.of(BlockStateProperties.FACING, IOrientationStrategy.SPIN);
        }
    };

    private OrientationStrategies() {
    }

    public static IOrientationStrategy none() {
        return NONE;
    }

    public static IOrientationStrategy facing() {
        return FACING;
    }

    public static IOrientationStrategy full() {
        return FULL;
    }
}
