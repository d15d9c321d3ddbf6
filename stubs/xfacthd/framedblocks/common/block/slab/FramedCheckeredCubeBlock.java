// Stand-in for FramedBlocks' FramedCheckeredCubeBlock: a cube of eight cells, the camos alternating like a checkerboard.
package xfacthd.framedblocks.common.block.slab;

import xfacthd.framedblocks.common.block.FramedBlock;
import xfacthd.framedblocks.common.data.BlockType;

public class FramedCheckeredCubeBlock extends FramedBlock {
    public FramedCheckeredCubeBlock(BlockType type) {
        super(type);
    }
}
