// Stand-in for Minecraft's SolidBucketItem: a bucket that places a block (powder snow).
package net.minecraft.world.item;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Block;

public class SolidBucketItem extends BlockItem {
    private final SoundEvent placeSound;

    public SolidBucketItem(Block block, SoundEvent placeSound, Properties properties) {
        super(block, properties);
        this.placeSound = placeSound;
    }

    @Override
    public String getDescriptionId() {
        return getOrCreateDescriptionId();
    }
}
