// Stand-in for CB Multipart's content: the multipart block, its tile type and the vanilla state parts.
package codechicken.multipart.init;

import codechicken.multipart.block.BlockMultipart;
import codechicken.multipart.block.TileMultipart;
import codechicken.multipart.minecraft.McSidedStatePart;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class CBMultipartModContent {
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "cb_multipart");
    private static final DeferredRegister<BlockEntityType<?>> TILES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "cb_multipart");

    public static final DeferredHolder<Block, BlockMultipart> MULTIPART_BLOCK =
        BLOCKS.register("multipart", BlockMultipart::new);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TileMultipart>> MULTIPART_TILE_TYPE =
        TILES.register("saved_multipart",
            () -> BlockEntityType.Builder.of(TileMultipart::new, MULTIPART_BLOCK.get()).build(null));

    static {
        // Vanilla blocks that can sit in a multipart cell, each as a part keeping its block state
        for (String block : new String[] {"torch", "soul_torch", "redstone_torch", "lever"}) {
            MultiPartRegistries.register(ResourceLocation.withDefaultNamespace(block), tag -> new McSidedStatePart(ResourceLocation.withDefaultNamespace(block)));
        }
    }

    /** Registers the content on the mod bus, as the mod does when it loads. */
    public static void init(IEventBus modBus) {
        BLOCKS.register(modBus);
        TILES.register(modBus);
    }
}
