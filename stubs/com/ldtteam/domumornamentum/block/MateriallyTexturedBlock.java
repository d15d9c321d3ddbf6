// Stand-in for Domum Ornamentum's materially textured blocks (their common base): the block entity and the textured clone item.
package com.ldtteam.domumornamentum.block;

import com.ldtteam.domumornamentum.client.model.data.MaterialTextureData;
import com.ldtteam.domumornamentum.entity.block.IMateriallyTexturedBlockEntity;
import com.ldtteam.domumornamentum.entity.block.MateriallyTexturedBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;

public class MateriallyTexturedBlock extends Block implements IMateriallyTexturedBlock, EntityBlock {
    public MateriallyTexturedBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MateriallyTexturedBlockEntity(pos, state);
    }

    /** The block's item carrying the block entity's materials, so differently textured blocks are different items. */
    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos pos, Player player) {
        ItemStack stack = new ItemStack(this);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof IMateriallyTexturedBlockEntity textured && !textured.getTextureData().isEmpty()) {
            CompoundTag data = new CompoundTag();
            data.putString("id", BlockEntityType.getKey(blockEntity.getType()).toString());
            data.put(MateriallyTexturedBlockEntity.TEXTURE_DATA,
                    MaterialTextureData.CODEC.encodeStart(NbtOps.INSTANCE, textured.getTextureData()).getOrThrow());
            stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(data));
        }
        return stack;
    }
}
