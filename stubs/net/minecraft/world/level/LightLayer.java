// Stand-in for Minecraft's LightLayer: only what this mod calls.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
