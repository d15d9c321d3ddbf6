// Stand-in for Applied Energistics 2's FacadeRenderState: the block a facade shows.
package appeng.client.render.cablebus;

import net.minecraft.world.level.block.state.BlockState;

public final class FacadeRenderState {
    private final BlockState sourceBlock;
    private final boolean transparent;

    public FacadeRenderState(BlockState sourceBlock, boolean transparent) {
        this.sourceBlock = sourceBlock;
        this.transparent = transparent;
    }

    public BlockState getSourceBlock() {
        return sourceBlock;
    }

    public boolean isTransparent() {
        return transparent;
    }
}
