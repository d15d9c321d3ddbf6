// Stand-in for Minecraft's MapItemColor: the colour of a filled map item.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;

public record MapItemColor(int rgb) {
    public static final MapItemColor DEFAULT = new MapItemColor(0x46402E);
    public static final Codec<MapItemColor> CODEC = Codec.INT.xmap(MapItemColor::new, MapItemColor::rgb);
}
