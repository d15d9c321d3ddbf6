// Stand-in for Minecraft's BlockItem: the item that places a block; making one records it in Item.BY_BLOCK.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        registerBlocks(BY_BLOCK, this);
    }

    public Block getBlock() {
        return block;
    }

    public void registerBlocks(Map<Block, Item> blockToItemMap, Item item) {
        blockToItemMap.put(block, item);
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }
}
