// Stand-in for FramedBlocks' BlockCamoContent: a camo showing a block state.
package xfacthd.framedblocks.api.camo.block;

import net.minecraft.world.level.block.state.BlockState;

import xfacthd.framedblocks.api.camo.CamoContent;

public final class BlockCamoContent extends CamoContent<BlockCamoContent> {
    private final BlockState state;

    public BlockCamoContent(BlockState state) {
        this.state = state;
    }

    public BlockState getState() {
        return state;
    }

    @Override
    public boolean isEmpty() {
        return state.isAir();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockCamoContent content && content.state == state;
    }

    @Override
    public int hashCode() {
        return state.hashCode();
    }
}
