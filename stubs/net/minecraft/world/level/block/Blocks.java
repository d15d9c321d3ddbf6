// Stand-in for Minecraft's Blocks: the vanilla blocks this mod names plus a few common ones to build with, each registered under its vanilla id.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.common.Tags;

/**
 * Only the blocks listed here are registered in this stub, unlike the game, whose Blocks class
 * registers every vanilla block.
 */
public class Blocks {
    public static final Block AIR = register("air", new AirBlock(BlockBehaviour.Properties.of().replaceable().noCollission().noLootTable().air()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.GRASS).strength(0.6F)));
    public static final Block DIRT = register("dirt", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.DIRT).strength(0.5F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F)));
    public static final Block BEDROCK = register("bedrock", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, BlockBehaviour.Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().strength(100.0F).noLootTable().liquid()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, BlockBehaviour.Properties.of().mapColor(MapColor.FIRE).replaceable().noCollission().strength(100.0F).lightLevel(state -> 15).noLootTable().liquid()));
    public static final Block SAND = register("sand", new ColoredFallingBlock(BlockBehaviour.Properties.of().mapColor(MapColor.SAND).strength(0.5F)));
    public static final Block COAL_ORE = register("coal_ore", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block IRON_ORE = register("iron_ore", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F)));
    public static final Block GLASS = register("glass", new Block(BlockBehaviour.Properties.of().strength(0.3F).noOcclusion()));
    public static final Block STICKY_PISTON = register("sticky_piston", new PistonBaseBlock(true, BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F)));
    public static final Block PISTON = register("piston", new PistonBaseBlock(false, BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F)));
    public static final Block PISTON_HEAD = register("piston_head", new PistonHeadBlock(BlockBehaviour.Properties.of().strength(1.5F).noLootTable()));
    public static final Block MOVING_PISTON = register("moving_piston", new MovingPistonBlock(BlockBehaviour.Properties.of().strength(-1.0F).noCollission().noLootTable().noOcclusion()));
    public static final Block TORCH = register("torch", new TorchBlock(BlockBehaviour.Properties.of().noCollission().instabreak().lightLevel(state -> 14)));
    public static final Block WALL_TORCH = register("wall_torch", new WallTorchBlock(BlockBehaviour.Properties.of().noCollission().instabreak().lightLevel(state -> 14)));
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.5F)));
    public static final Block OAK_STAIRS = register("oak_stairs", new StairBlock(OAK_PLANKS.defaultBlockState(), BlockBehaviour.Properties.ofFullCopy(OAK_PLANKS)));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(3.0F).noOcclusion()));
    public static final Block LEVER = register("lever", new LeverBlock(BlockBehaviour.Properties.of().noCollission().strength(0.5F)));
    public static final Block OAK_FENCE = register("oak_fence", new FenceBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F)));
    public static final Block COBBLESTONE_STAIRS = register("cobblestone_stairs", new StairBlock(COBBLESTONE.defaultBlockState(), BlockBehaviour.Properties.ofFullCopy(COBBLESTONE)));
    public static final Block OAK_SLAB = register("oak_slab", new SlabBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F)));
    public static final Block STONE_SLAB = register("stone_slab", new SlabBlock(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.5F, 6.0F)));
    public static final Block SMOOTH_QUARTZ = register("smooth_quartz", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.SNOW).requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    public static final Block GLASS_PANE = register("glass_pane", new IronBarsBlock(BlockBehaviour.Properties.of().strength(0.3F).noOcclusion()));
    public static final Block IRON_BLOCK = register("iron_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).requiresCorrectToolForDrops().strength(5.0F, 6.0F)));
    public static final Block GOLD_BLOCK = register("gold_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).requiresCorrectToolForDrops().strength(3.0F, 6.0F)));
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.DIAMOND).requiresCorrectToolForDrops().strength(5.0F, 6.0F)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.FIRE).requiresCorrectToolForDrops().strength(5.0F, 6.0F)));
    public static final Block GLOWSTONE = register("glowstone", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.SAND).strength(0.3F).lightLevel(state -> 15)));
    /**
     * Redstone wire is a plain Block here, so it has no power, connection or other state
     * properties, unlike the game's RedStoneWireBlock.
     */
    public static final Block REDSTONE_WIRE = register("redstone_wire", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    /**
     * The redstone torches are plain torch blocks with light 7 in every state, while the game's
     * redstone torches give light only while lit.
     */
    public static final Block REDSTONE_TORCH = register("redstone_torch", new TorchBlock(BlockBehaviour.Properties.of().noCollission().instabreak().lightLevel(state -> 7)));
    public static final Block REDSTONE_WALL_TORCH = register("redstone_wall_torch", new WallTorchBlock(BlockBehaviour.Properties.of().noCollission().instabreak().lightLevel(state -> 7)));
    public static final Block CAKE = register("cake", new CakeBlock(BlockBehaviour.Properties.of().strength(0.5F)));
    /**
     * Kelp, bamboo, both vines, big dripleaf and their plant, stem and sapling forms are plain
     * Blocks with no state properties here, while the game gives each its own block class; only
     * the cave vines use their own classes in this stub.
     */
    public static final Block KELP = register("kelp", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WATER).noCollission().instabreak()));
    public static final Block BAMBOO = register("bamboo", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).strength(1.0F).noOcclusion()));
    public static final Block WEEPING_VINES = register("weeping_vines", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED).noCollission().instabreak()));
    public static final Block TWISTING_VINES = register("twisting_vines", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.DIAMOND).noCollission().instabreak()));
    public static final Block CAVE_VINES = register("cave_vines", new CaveVinesBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().instabreak()));
    public static final Block BIG_DRIPLEAF = register("big_dripleaf", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).strength(0.1F)));
    public static final Block KELP_PLANT = register("kelp_plant", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WATER).noCollission().instabreak()));
    public static final Block WEEPING_VINES_PLANT = register("weeping_vines_plant", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED).noCollission().instabreak()));
    public static final Block TWISTING_VINES_PLANT = register("twisting_vines_plant", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.DIAMOND).noCollission().instabreak()));
    public static final Block CAVE_VINES_PLANT = register("cave_vines_plant", new CaveVinesPlantBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().instabreak()));
    public static final Block BIG_DRIPLEAF_STEM = register("big_dripleaf_stem", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().strength(0.1F)));
    public static final Block BAMBOO_SAPLING = register("bamboo_sapling", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).noCollission().strength(1.0F)));

    static {
        // Ore tag membership is bound here when the class loads, whereas the game takes it from
        // data-pack tag files when tags load; in this stub only these three ores carry the tag.
        COAL_ORE.bindTag(Tags.Blocks.ORES);
        IRON_ORE.bindTag(Tags.Blocks.ORES);
        DIAMOND_ORE.bindTag(Tags.Blocks.ORES);
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
