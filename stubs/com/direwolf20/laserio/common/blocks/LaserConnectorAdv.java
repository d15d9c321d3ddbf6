// Stand-in for LaserIO's LaserConnectorAdv block: only what this mod calls.
package com.direwolf20.laserio.common.blocks;

import com.direwolf20.laserio.common.blockentities.LaserConnectorAdvBE;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class LaserConnectorAdv extends Block implements EntityBlock {
    public LaserConnectorAdv() {
        super(BlockBehaviour.Properties.of());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LaserConnectorAdvBE(pos, state);
    }
}
