// Stand-in for Applied Energistics 2's AEBaseBlock: a block whose state carries its orientation strategy's properties.
package appeng.block;

import appeng.api.orientation.IOrientableBlock;
import appeng.api.orientation.IOrientationStrategy;
import appeng.api.orientation.OrientationStrategies;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class AEBaseBlock extends Block implements IOrientableBlock {
    protected AEBaseBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Called while the state definition is built, so subclasses return a constant. */
    @Override
    public IOrientationStrategy getOrientationStrategy() {
        return OrientationStrategies.none();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(getOrientationStrategy().getProperties().toArray(new Property<?>[0]));
    }
}
