// Stand-in for Minecraft's EndGatewayBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class EndGatewayBlock extends Block {
    public EndGatewayBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
