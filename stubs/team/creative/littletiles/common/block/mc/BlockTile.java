// Stand-in for LittleTiles' BlockTile: only what this mod calls.
package team.creative.littletiles.common.block.mc;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import team.creative.littletiles.common.block.entity.BETiles;

/** The block that holds little tiles; the four variants differ only in ticking and rendering. */
public class BlockTile extends Block implements EntityBlock {
    public final boolean ticking;
    public final boolean rendered;

    public BlockTile(boolean ticking, boolean rendered) {
        super(BlockBehaviour.Properties.of());
        this.ticking = ticking;
        this.rendered = rendered;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BETiles(pos, state);
    }
}
