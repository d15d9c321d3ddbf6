// Stand-in for Minecraft's Items: the vanilla items this mod names, and an item for each stand-in block that has one in the game.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = registerItem("air", new Item(new Item.Properties()));
    public static final Item STONE = registerBlock(Blocks.STONE);
    public static final Item GRASS_BLOCK = registerBlock(Blocks.GRASS_BLOCK);
    public static final Item DIRT = registerBlock(Blocks.DIRT);
    public static final Item COBBLESTONE = registerBlock(Blocks.COBBLESTONE);
    public static final Item OAK_PLANKS = registerBlock(Blocks.OAK_PLANKS);
    public static final Item BEDROCK = registerBlock(Blocks.BEDROCK);
    public static final Item SAND = registerBlock(Blocks.SAND);
    public static final Item COAL_ORE = registerBlock(Blocks.COAL_ORE);
    public static final Item IRON_ORE = registerBlock(Blocks.IRON_ORE);
    public static final Item DIAMOND_ORE = registerBlock(Blocks.DIAMOND_ORE);
    public static final Item OAK_LOG = registerBlock(Blocks.OAK_LOG);
    public static final Item GLASS = registerBlock(Blocks.GLASS);
    public static final Item STICKY_PISTON = registerBlock(Blocks.STICKY_PISTON);
    public static final Item PISTON = registerBlock(Blocks.PISTON);
    public static final Item TORCH = registerBlock(new StandingAndWallBlockItem(Blocks.TORCH, Blocks.WALL_TORCH, new Item.Properties(), Direction.DOWN));
    public static final Item CHEST = registerBlock(Blocks.CHEST);
    public static final Item OAK_STAIRS = registerBlock(Blocks.OAK_STAIRS);
    /**
     * A plain BlockItem here; the game uses its DoubleHighBlockItem class for doors.
     */
    public static final Item OAK_DOOR = registerBlock(Blocks.OAK_DOOR);
    public static final Item LEVER = registerBlock(Blocks.LEVER);
    public static final Item OAK_FENCE = registerBlock(Blocks.OAK_FENCE);
    public static final Item COBBLESTONE_STAIRS = registerBlock(Blocks.COBBLESTONE_STAIRS);
    public static final Item OAK_SLAB = registerBlock(Blocks.OAK_SLAB);
    public static final Item STONE_SLAB = registerBlock(Blocks.STONE_SLAB);
    public static final Item POLISHED_DEEPSLATE = registerBlock(Blocks.POLISHED_DEEPSLATE);
    public static final Item SMOOTH_QUARTZ = registerBlock(Blocks.SMOOTH_QUARTZ);
    public static final Item GLASS_PANE = registerBlock(Blocks.GLASS_PANE);
    public static final Item IRON_BLOCK = registerBlock(Blocks.IRON_BLOCK);
    public static final Item GOLD_BLOCK = registerBlock(Blocks.GOLD_BLOCK);
    public static final Item DIAMOND_BLOCK = registerBlock(Blocks.DIAMOND_BLOCK);
    public static final Item REDSTONE_BLOCK = registerBlock(Blocks.REDSTONE_BLOCK);
    public static final Item GLOWSTONE = registerBlock(Blocks.GLOWSTONE);
    public static final Item REDSTONE_TORCH = registerBlock(new StandingAndWallBlockItem(Blocks.REDSTONE_TORCH, Blocks.REDSTONE_WALL_TORCH, new Item.Properties(), Direction.DOWN));
    public static final Item CAKE = registerBlock(new BlockItem(Blocks.CAKE, new Item.Properties().stacksTo(1)));
    public static final Item KELP = registerBlock(Blocks.KELP);
    public static final Item BAMBOO = registerBlock(Blocks.BAMBOO);
    public static final Item WEEPING_VINES = registerBlock(Blocks.WEEPING_VINES);
    public static final Item TWISTING_VINES = registerBlock(Blocks.TWISTING_VINES);
    public static final Item BIG_DRIPLEAF = registerBlock(Blocks.BIG_DRIPLEAF);
    public static final Item REDSTONE = registerItem("redstone", new ItemNameBlockItem(Blocks.REDSTONE_WIRE, new Item.Properties()));
    /**
     * No food component here, though glow berries are food in the game.
     */
    public static final Item GLOW_BERRIES = registerItem("glow_berries", new ItemNameBlockItem(Blocks.CAVE_VINES, new Item.Properties()));
    public static final Item DIAMOND = registerItem("diamond", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = registerItem("iron_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = registerItem("gold_ingot", new Item(new Item.Properties()));
    public static final Item NETHERITE_INGOT = registerItem("netherite_ingot", new Item(new Item.Properties()));
    public static final Item LAPIS_LAZULI = registerItem("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item GLOWSTONE_DUST = registerItem("glowstone_dust", new Item(new Item.Properties()));
    public static final Item PAPER = registerItem("paper", new Item(new Item.Properties()));
    /**
     * Plain Item here; the game's ender eye and end crystal have their own item classes with use
     * behaviour.
     */
    public static final Item ENDER_EYE = registerItem("ender_eye", new Item(new Item.Properties()));
    public static final Item END_CRYSTAL = registerItem("end_crystal", new Item(new Item.Properties().rarity(Rarity.RARE)));
    public static final Item NETHER_STAR = registerItem("nether_star", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item SHULKER_SHELL = registerItem("shulker_shell", new Item(new Item.Properties()));

    /** Vanilla blocks that have no item of their own (fluids, technical and wall variants, plant bodies, crops). */
    private static final Set<String> NO_ITEM = Set.of("water", "lava", "piston_head", "moving_piston", "fire", "soul_fire",
            "nether_portal", "end_portal", "end_gateway", "bubble_column", "void_air", "cave_air", "frosted_ice", "tripwire",
            "kelp_plant", "weeping_vines_plant", "twisting_vines_plant", "cave_vines_plant", "big_dripleaf_stem", "bamboo_sapling",
            "tall_seagrass", "wheat", "carrots", "potatoes", "beetroots", "cocoa", "sweet_berry_bush", "torchflower_crop",
            "pitcher_crop", "pumpkin_stem", "melon_stem", "powder_snow", "water_cauldron", "lava_cauldron", "powder_snow_cauldron");
    private static final List<String> NO_ITEM_PATTERNS = List.of("potted_.*", "attached_.*", ".*candle_cake", ".*wall_torch",
            ".*wall_sign", ".*wall_hanging_sign", ".*wall_banner", ".*wall_head", ".*wall_skull", ".*wall_fan");

    static {
        // Blocks of the stand-in Blocks not listed above get a plain block item under their own id, as in the game.
        for (Block block : BuiltInRegistries.BLOCK) {
            // Each block picked up here gets a plain BlockItem, even where the game uses a special
            // item class, such as beds or signs.
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            if (Item.BY_BLOCK.containsKey(block) || BuiltInRegistries.ITEM.containsKey(id) || !id.getNamespace().equals("minecraft")) continue;
            if (NO_ITEM.contains(id.getPath()) || NO_ITEM_PATTERNS.stream().anyMatch(id.getPath()::matches)) continue;
            registerBlock(block);
        }
        // The common tag data the stand-ins ship: c:dusts/glowstone holds glowstone dust.
        BuiltInRegistries.ITEM.bindTags(Map.of(
                TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", "dusts/glowstone")),
                List.of(BuiltInRegistries.ITEM.wrapAsHolder(GLOWSTONE_DUST))));
    }

    private Items() {
    }

    private static Item registerBlock(Block block) {
        return registerBlock(new BlockItem(block, new Item.Properties()));
    }

    /** Registered under the block's id. */
    private static Item registerBlock(BlockItem item) {
        return registerItem(BuiltInRegistries.BLOCK.getKey(item.getBlock()), item);
    }

    private static Item registerItem(String name, Item item) {
        return registerItem(ResourceLocation.withDefaultNamespace(name), item);
    }

    private static Item registerItem(ResourceLocation id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, id, item);
    }
}
