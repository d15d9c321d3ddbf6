// Stand-in for Rechiseled's RechiseledStairBlock: only what this mod calls.
package com.supermartijn642.rechiseled.blocks;

import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A chiseled variant of stairs, shaped after a base block. */
public class RechiseledStairBlock extends StairBlock {
    public RechiseledStairBlock(BlockState baseState, BlockBehaviour.Properties properties) {
        super(baseState, properties);
    }
}
