// Stand-in for Minecraft's HangingSignItem: a hanging sign, under a block or on a wall.
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;

public class HangingSignItem extends SignItem {
    public HangingSignItem(Block block, Block wallBlock, Properties properties) {
        super(properties, block, wallBlock, Direction.UP);
    }
}
