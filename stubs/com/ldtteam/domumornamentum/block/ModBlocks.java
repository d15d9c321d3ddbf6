// Stand-in for Domum Ornamentum's ModBlocks: the blocks and items a run places, registered on the mod bus by init.
package com.ldtteam.domumornamentum.block;

import com.ldtteam.domumornamentum.block.decorative.DynamicTimberFrameBlock;
import com.ldtteam.domumornamentum.block.decorative.ShingleSlabBlock;
import com.ldtteam.domumornamentum.entity.block.ModBlockEntityTypes;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    public static final String MOD_ID = "domum_ornamentum";
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, MOD_ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);

    /**
     * Only two blocks, with their items, are registered here, while Domum Ornamentum itself
     * registers many more.
     */
    public static final DeferredHolder<Block, Block> SHINGLE_SLAB = block("shingle_slab", ShingleSlabBlock::new);
    public static final DeferredHolder<Block, Block> DYNAMIC_TIMBER_FRAME = block("dynamic_timber_frame", DynamicTimberFrameBlock::new);

    private ModBlocks() {
    }

    /** Registers the blocks, their items and their block entity types. */
    public static void init(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ModBlockEntityTypes.BLOCK_ENTITY_TYPES.register(modBus);
    }

    private static DeferredHolder<Block, Block> block(String name, Supplier<Block> factory) {
        DeferredHolder<Block, Block> block = BLOCKS.register(name, factory);
        ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties()));
        return block;
    }
}
