// Stand-in for FramedBlocks' IFramedBlock: only what this mod calls.
package xfacthd.framedblocks.api.block;

import net.minecraft.world.level.block.EntityBlock;

import xfacthd.framedblocks.api.type.IBlockType;

/** Every framed block has a framed block entity holding its camo. */
public interface IFramedBlock extends EntityBlock {
    IBlockType getBlockType();
}
