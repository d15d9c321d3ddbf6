// Stand-in for Rechiseled's RechiseledBlock: only what this mod calls.
package com.supermartijn642.rechiseled.blocks;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A chiseled variant of a full block. */
public class RechiseledBlock extends Block {
    public RechiseledBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
