// Stand-in for Rechiseled's RechiseledBlock: only what this mod calls.
package com.supermartijn642.rechiseled.blocks;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A chiseled variant of a full block; a connecting one joins its texture with like neighbours. */
public class RechiseledBlock extends Block {
    public final boolean connecting;

    public RechiseledBlock(boolean connecting, BlockBehaviour.Properties properties) {
        super(properties);
        this.connecting = connecting;
    }
}
