// Stand-in for Minecraft's EndPortalBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class EndPortalBlock extends Block {
    public EndPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
