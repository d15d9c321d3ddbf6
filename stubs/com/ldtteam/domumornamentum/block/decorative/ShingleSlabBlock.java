// Stand-in for Domum Ornamentum's ShingleSlabBlock: only what this mod calls.
package com.ldtteam.domumornamentum.block.decorative;

import com.ldtteam.domumornamentum.block.MateriallyTexturedBlock;
import com.ldtteam.domumornamentum.block.types.ShingleSlabShapeType;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** A textured slab of shingles; its shape says which sides slope down, its facing turns that shape. */
public class ShingleSlabBlock extends MateriallyTexturedBlock {
    /**
     * Declares only FACING and SHAPE on top of what the parent adds, and gives the block bare
     * Properties.of() defaults, so no hardness, sound or map colour is set here.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<ShingleSlabShapeType> SHAPE = EnumProperty.create("shape", ShingleSlabShapeType.class);

    public ShingleSlabBlock() {
        super(BlockBehaviour.Properties.of());
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(SHAPE, ShingleSlabShapeType.TOP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING, SHAPE);
    }
}
