// Stand-in for Minecraft's StandingAndWallBlockItem: one item for a standing block and its wall variant.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;

public class StandingAndWallBlockItem extends BlockItem {
    protected final Block wallBlock;
    private final Direction attachmentDirection;

    public StandingAndWallBlockItem(Block block, Block wallBlock, Properties properties, Direction attachmentDirection) {
        super(block, properties);
        this.wallBlock = wallBlock;
        this.attachmentDirection = attachmentDirection;
        // The game's constructor does not map the wall block to the item; only registerBlocks does
        // that.
        BY_BLOCK.put(wallBlock, this);
    }

    @Override
    public void registerBlocks(Map<Block, Item> blockToItemMap, Item item) {
        super.registerBlocks(blockToItemMap, item);
        if (wallBlock != null) blockToItemMap.put(wallBlock, item);
    }

    public Direction getAttachmentDirection() {
        return attachmentDirection;
    }
}
