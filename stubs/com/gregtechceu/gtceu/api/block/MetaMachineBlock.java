// Stand-in for GTCEu's MetaMachineBlock: a machine block whose front (and, with extended facing, upwards facing) lives in its state, only what this mod calls.
package com.gregtechceu.gtceu.api.block;

import com.gregtechceu.gtceu.api.block.property.GTBlockStateProperties;
import com.gregtechceu.gtceu.api.blockentity.MetaMachineBlockEntity;
import com.gregtechceu.gtceu.api.machine.MetaMachine;
import com.gregtechceu.gtceu.api.machine.RotationState;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class MetaMachineBlock extends Block implements EntityBlock {
    /** Block's constructor builds the states before this class's fields are set, so the facing rules wait here. */
    private static final ThreadLocal<Facing> CONSTRUCTING = new ThreadLocal<>();

    private final RotationState rotationState;
    private final Function<MetaMachineBlockEntity, MetaMachine> machineFactory;
    private BlockEntityType<MetaMachineBlockEntity> blockEntityType;

    /**
     * GTCEu takes these from a machine definition. {@code allowExtendedFacing} adds
     * UPWARDS_FACING to all-facing machines, as for multiblock controllers.
     */
    public MetaMachineBlock(BlockBehaviour.Properties properties, RotationState rotationState, boolean allowExtendedFacing,
        Function<MetaMachineBlockEntity, MetaMachine> machineFactory) {
        super(constructing(properties, new Facing(rotationState, allowExtendedFacing)));
        CONSTRUCTING.remove();
        this.rotationState = rotationState;
        this.machineFactory = machineFactory;
        this.blockEntityType = BlockEntityType.Builder.<MetaMachineBlockEntity>of(
            (pos, state) -> new MetaMachineBlockEntity(this.blockEntityType, pos, state), this).build(null);
        BlockState state = stateDefinition.any();
        if (rotationState != RotationState.NONE) {
            state = state.setValue(rotationState.property, rotationState.defaultDirection);
        }
        if (state.hasProperty(GTBlockStateProperties.UPWARDS_FACING)) {
            state = state.setValue(GTBlockStateProperties.UPWARDS_FACING, Direction.NORTH);
        }
        // Placed machines keep this default facing because this stub has no placement logic,
        // unlike GTCEu, which turns a machine's front toward the player placing it.
        registerDefaultState(state);
    }

    private static BlockBehaviour.Properties constructing(BlockBehaviour.Properties properties, Facing facing) {
        CONSTRUCTING.set(facing);
        return properties;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        Facing facing = CONSTRUCTING.get();
        if (facing.rotationState() != RotationState.NONE) {
            builder.add(facing.rotationState().property);
        }
        if (facing.rotationState() == RotationState.ALL && facing.allowExtendedFacing()) {
            builder.add(GTBlockStateProperties.UPWARDS_FACING);
        }
    }

    public RotationState getRotationState() {
        return rotationState;
    }

    public BlockEntityType<MetaMachineBlockEntity> getBlockEntityType() {
        return blockEntityType;
    }

    public MetaMachine createMachine(MetaMachineBlockEntity holder) {
        return machineFactory.apply(holder);
    }

    @Override
    public MetaMachineBlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return blockEntityType.create(pos, state);
    }

    private record Facing(RotationState rotationState, boolean allowExtendedFacing) {
    }
}
