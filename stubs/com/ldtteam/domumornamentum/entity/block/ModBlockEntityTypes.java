// Stand-in for Domum Ornamentum's ModBlockEntityTypes: the block entity types of the blocks a run places.
package com.ldtteam.domumornamentum.entity.block;

import com.ldtteam.domumornamentum.block.ModBlocks;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntityTypes {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ModBlocks.MOD_ID);

    /**
     * Valid only for the shingle slab here, whereas the library lists all of its materially
     * textured blocks for this type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MateriallyTexturedBlockEntity>> MATERIALLY_TEXTURED = BLOCK_ENTITY_TYPES.register(
            "materially_textured", () -> BlockEntityType.Builder.of(MateriallyTexturedBlockEntity::new, ModBlocks.SHINGLE_SLAB.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DynamicTimberFrameBlockEntity>> DYNAMIC_TIMBER_FRAME = BLOCK_ENTITY_TYPES.register(
            "dynamic_timber_frame", () -> BlockEntityType.Builder.of(DynamicTimberFrameBlockEntity::new, ModBlocks.DYNAMIC_TIMBER_FRAME.get()).build(null));

    private ModBlockEntityTypes() {
    }
}
