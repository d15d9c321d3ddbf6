// Stand-in for GTCEu's PipeBlock: a pipe block of one pipe type that makes pipe block entities, only what this mod calls.
package com.gregtechceu.gtceu.api.block;

import com.gregtechceu.gtceu.api.blockentity.PipeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * This class is concrete and its type parameters are unbounded, unlike GTCEu's PipeBlock, which is
 * abstract and bounds its pipe type.
 */
public class PipeBlock<PipeType, NodeDataType, WorldPipeNetType> extends Block implements EntityBlock {
    public final PipeType pipeType;
    private BlockEntityType<PipeBlockEntity<PipeType, NodeDataType>> blockEntityType;

    public PipeBlock(BlockBehaviour.Properties properties, PipeType pipeType) {
        super(properties);
        this.pipeType = pipeType;
        this.blockEntityType = BlockEntityType.Builder.<PipeBlockEntity<PipeType, NodeDataType>>of(
            (pos, state) -> new PipeBlockEntity<>(this.blockEntityType, pos, state), this).build(null);
    }

    public BlockEntityType<PipeBlockEntity<PipeType, NodeDataType>> getBlockEntityType() {
        return blockEntityType;
    }

    @Override
    @Nullable
    public PipeBlockEntity<PipeType, NodeDataType> newBlockEntity(BlockPos pos, BlockState state) {
        return blockEntityType.create(pos, state);
    }
}
