// Stand-in for Applied Energistics 2's IOrientationStrategy: only what this mod and the stand-ins call.
package appeng.api.orientation;

import java.util.Collection;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

public interface IOrientationStrategy {
    /** Quarter turns of the top around the front, 0 to 3. */
    IntegerProperty SPIN = IntegerProperty.create("spin", 0, 3);

    static IOrientationStrategy get(BlockState state) {
        return state.getBlock() instanceof IOrientableBlock block ? block.getOrientationStrategy() : OrientationStrategies.none();
    }

    Direction getFacing(BlockState state);

    int getSpin(BlockState state);

    BlockState setOrientation(BlockState state, Direction facing, int spin);

    /** The block state properties this strategy uses. */
    Collection<Property<?>> getProperties();
}
