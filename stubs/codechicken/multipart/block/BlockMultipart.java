// Stand-in for CB Multipart's BlockMultipart: the block that holds a multipart tile, shaped by its parts.
package codechicken.multipart.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockMultipart extends Block implements EntityBlock {
    public BlockMultipart() {
        super(BlockBehaviour.Properties.of());
    }

    /** An empty tile; parts are added to it afterwards. */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TileMultipart(pos, state);
    }

    /** The union of the parts' shapes; empty without a tile. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(state, level, pos, context);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape shape = Shapes.empty();
        if (level.getBlockEntity(pos) instanceof TileMultipart tile) {
            for (var part : tile.getPartList()) shape = Shapes.or(shape, part.getCollisionShape(context));
        }
        return shape;
    }
}
