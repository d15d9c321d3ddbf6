// Stand-in for LittleTiles' LittleTilesRegistry: only what this mod calls.
package team.creative.littletiles;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import team.creative.littletiles.common.block.entity.BETiles;
import team.creative.littletiles.common.block.mc.BlockTile;
import team.creative.littletiles.common.structure.registry.LittleStructureRegistry;

public class LittleTilesRegistry {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "littletiles");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "littletiles");

    public static final DeferredHolder<Block, BlockTile> BLOCK_TILES = BLOCKS.register("tiles", () -> new BlockTile(false, false));
    public static final DeferredHolder<Block, BlockTile> BLOCK_TILES_TICKING = BLOCKS.register("tiles_ticking", () -> new BlockTile(true, false));
    public static final DeferredHolder<Block, BlockTile> BLOCK_TILES_RENDERED = BLOCKS.register("tiles_rendered", () -> new BlockTile(false, true));
    public static final DeferredHolder<Block, BlockTile> BLOCK_TILES_TICKING_RENDERED = BLOCKS.register("tiles_ticking_rendered", () -> new BlockTile(true, true));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BETiles>> BE_TILES_TYPE = BLOCK_ENTITIES.register("tiles",
            () -> BlockEntityType.Builder.of(BETiles::new, BLOCK_TILES.get(), BLOCK_TILES_TICKING.get(), BLOCK_TILES_RENDERED.get(),
                    BLOCK_TILES_TICKING_RENDERED.get()).build(null));

    /** Hooks the LittleTiles registers to the mod bus and registers the structure types, as the mod's constructor does. */
    public static void init(IEventBus modBus) {
        // Only the four tile blocks and their block entity type are hooked to the bus here, while
        // LittleTiles itself also registers its items and more.
        BLOCKS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        // In this stub that registers just the door type, while LittleTiles registers many
        // structure types as it loads.
        LittleStructureRegistry.initStructures();
    }
}
