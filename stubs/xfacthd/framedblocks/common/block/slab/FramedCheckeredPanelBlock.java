// Stand-in for FramedBlocks' FramedCheckeredPanelBlock: a panel of four cells, the camos alternating like a checkerboard.
package xfacthd.framedblocks.common.block.slab;

import xfacthd.framedblocks.common.block.FramedBlock;
import xfacthd.framedblocks.common.data.BlockType;

public class FramedCheckeredPanelBlock extends FramedBlock {
    public FramedCheckeredPanelBlock(BlockType type) {
        super(type);
    }
}
