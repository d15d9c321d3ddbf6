// Stand-in for Rechiseled's RechiseledSlabBlock: only what this mod calls.
package com.supermartijn642.rechiseled.blocks;

import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A chiseled variant of a slab. */
public class RechiseledSlabBlock extends SlabBlock {
    public RechiseledSlabBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
