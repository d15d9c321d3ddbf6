// Stand-in for NeoForge's common tags: only the tags this mod names.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class Tags {
    public static class Blocks {
        public static final TagKey<Block> ORES = TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("c", "ores"));
    }

    public static class Items {
        public static final TagKey<Item> DUSTS_GLOWSTONE = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", "dusts/glowstone"));
    }
}
