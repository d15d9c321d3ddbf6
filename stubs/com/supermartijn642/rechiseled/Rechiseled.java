// Stand-in for Rechiseled's main class: registered on the mod bus by init, a few of its blocks with their items, and the chiseling recipe it loads from its data.
package com.supermartijn642.rechiseled;

import com.supermartijn642.rechiseled.api.chiseling.ChiselingBlockShape;
import com.supermartijn642.rechiseled.api.chiseling.ChiselingEntry;
import com.supermartijn642.rechiseled.api.chiseling.ChiselingRecipe;
import com.supermartijn642.rechiseled.api.chiseling.ChiselingRecipeManager;
import com.supermartijn642.rechiseled.api.chiseling.ItemWithWorth;
import com.supermartijn642.rechiseled.blocks.RechiseledBlock;
import com.supermartijn642.rechiseled.blocks.RechiseledSlabBlock;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class Rechiseled {
    public static final String MODID = "rechiseled";
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, MODID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);

    public static final DeferredHolder<Block, Block> STONE_BRICKS = block("stone_bricks", () -> new RechiseledBlock(BlockBehaviour.Properties.of()));
    public static final DeferredHolder<Block, Block> STONE_BRICKS_CONNECTING = block("stone_bricks_connecting", () -> new RechiseledBlock(BlockBehaviour.Properties.of()));
    public static final DeferredHolder<Block, Block> STONE_TILES = block("stone_tiles", () -> new RechiseledBlock(BlockBehaviour.Properties.of()));
    public static final DeferredHolder<Block, Block> STONE_TILES_CONNECTING = block("stone_tiles_connecting", () -> new RechiseledBlock(BlockBehaviour.Properties.of()));
    public static final DeferredHolder<Block, Block> STONE_BRICKS_SLAB = block("stone_bricks_slab", () -> new RechiseledSlabBlock(BlockBehaviour.Properties.of()));

    private Rechiseled() {
    }

    public static void init(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(FMLCommonSetupEvent.class, event -> loadRecipes());
    }

    /**
     * Stands for the data load of the chiseling recipes (data/rechiseled/chiseling_recipes), on both sides: stone,
     * its slab and Rechiseled's stone variants are one recipe, each item worth one block of its shape.
     */
    private static void loadRecipes() {
        // The recipe is fixed in code and built at common setup, whereas Rechiseled reads its
        // chiseling recipes from data files as they load.
        ChiselingRecipe stone = new ChiselingRecipe(ResourceLocation.fromNamespaceAndPath(MODID, "stone"), List.of(
            entry(Items.STONE, null, Items.STONE_SLAB),
            entry(STONE_BRICKS.get().asItem(), STONE_BRICKS_CONNECTING.get().asItem(), STONE_BRICKS_SLAB.get().asItem()),
            entry(STONE_TILES.get().asItem(), STONE_TILES_CONNECTING.get().asItem(), null)));
        for (boolean clientSide : new boolean[]{false, true}) {
            ChiselingRecipeManager.get(clientSide).clear();
            ChiselingRecipeManager.get(clientSide).addRecipe(stone);
        }
    }

    private static ChiselingEntry entry(Item regular, Item connecting, Item slab) {
        Map<ChiselingBlockShape, ItemWithWorth> regularItems = new EnumMap<>(ChiselingBlockShape.class);
        regularItems.put(ChiselingBlockShape.FULL_BLOCK, new ItemWithWorth(regular, 1));
        if (slab != null) regularItems.put(ChiselingBlockShape.SLAB, new ItemWithWorth(slab, 1));
        return new ChiselingEntry(regularItems, connecting == null ? Map.of() : Map.of(ChiselingBlockShape.FULL_BLOCK, new ItemWithWorth(connecting, 1)));
    }

    private static DeferredHolder<Block, Block> block(String name, Supplier<Block> factory) {
        DeferredHolder<Block, Block> block = BLOCKS.register(name, factory);
        ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties()));
        return block;
    }
}
