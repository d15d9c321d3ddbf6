// Stand-in for LaserIO's LaserNode block: only what this mod calls.
package com.direwolf20.laserio.common.blocks;

import com.direwolf20.laserio.common.blockentities.LaserNodeBE;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class LaserNode extends Block implements EntityBlock {
    public LaserNode() {
        super(BlockBehaviour.Properties.of());
    }

    /**
     * No ticker is returned (EntityBlock's default gives null), so nodes never tick here, unlike
     * LaserIO's LaserNode, whose ticker runs its block entity.
     */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LaserNodeBE(pos, state);
    }
}
