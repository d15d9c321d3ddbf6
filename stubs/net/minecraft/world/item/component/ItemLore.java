// Stand-in for Minecraft's ItemLore: extra tooltip lines of an item.
package net.minecraft.world.item.component;

import java.util.List;

import com.mojang.serialization.Codec;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

public record ItemLore(List<Component> lines, List<Component> styledLines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());
    public static final Codec<ItemLore> CODEC = ComponentSerialization.CODEC.listOf().xmap(ItemLore::new, ItemLore::lines);

    public ItemLore(List<Component> lines) {
        // Both lists hold the same lines here; the game gives styledLines dark purple italic
        // styling.
        this(List.copyOf(lines), List.copyOf(lines));
    }
}
