// Stand-in for FramedBlocks' BlockCamoContainer: a block camo, paid for with the block's item.
package xfacthd.framedblocks.api.camo.block;

import net.minecraft.world.level.block.state.BlockState;

import xfacthd.framedblocks.api.camo.CamoContainer;

public final class BlockCamoContainer extends CamoContainer<BlockCamoContent, BlockCamoContainer> {
    public BlockCamoContainer(BlockCamoContent content) {
        super(content);
    }

    public BlockCamoContainer(BlockState state) {
        this(new BlockCamoContent(state));
    }

    public BlockState getState() {
        return content.getState();
    }

    @Override
    public boolean canTriviallyConvertToItemStack() {
        return true;
    }
}
