// Stand-in for CB Multipart's BlockMultipart: the block that holds a multipart tile.
package codechicken.multipart.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BlockMultipart extends Block implements EntityBlock {
    public BlockMultipart() {
        super(BlockBehaviour.Properties.of());
    }

    /** An empty tile; parts are added to it afterwards. */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TileMultipart(pos, state);
    }
}
