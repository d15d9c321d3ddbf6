// Stand-in for Minecraft's DyedItemColor: the dye colour of an item.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;

public record DyedItemColor(int rgb, boolean showInTooltip) {
    public static final Codec<DyedItemColor> CODEC = Codec.INT.xmap(rgb -> new DyedItemColor(rgb, true), DyedItemColor::rgb);
}
