// Stand-in for FramedBlocks' FramedCheckeredSlabBlock: a slab of four cells, the camos alternating like a checkerboard.
package xfacthd.framedblocks.common.block.slab;

import xfacthd.framedblocks.common.block.FramedBlock;
import xfacthd.framedblocks.common.data.BlockType;

public class FramedCheckeredSlabBlock extends FramedBlock {
    public FramedCheckeredSlabBlock(BlockType type) {
        super(type);
    }
}
