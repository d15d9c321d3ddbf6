// Stand-in for FramedBlocks' FramedDoubleSlabBlock: a bottom and a top slab in one block, the first camo below.
package xfacthd.framedblocks.common.block.slab;

import xfacthd.framedblocks.common.block.FramedBlock;
import xfacthd.framedblocks.common.data.BlockType;

public class FramedDoubleSlabBlock extends FramedBlock {
    public FramedDoubleSlabBlock(BlockType type) {
        super(type);
    }
}
