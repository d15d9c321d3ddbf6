// Stand-in for Minecraft's Biome: colours only, only what this mod calls.
package net.minecraft.world.level.biome;

public class Biome {
    private final int grassColor;
    private final int foliageColor;
    private final int waterColor;

    public Biome(int grassColor, int foliageColor, int waterColor) {
        this.grassColor = grassColor;
        this.foliageColor = foliageColor;
        this.waterColor = waterColor;
    }

    public int getGrassColor(double x, double z) {
        // Fixed value, whereas Minecraft's can vary by position through grass modifiers.
        return grassColor;
    }

    public int getFoliageColor() {
        return foliageColor;
    }

    public int getWaterColor() {
        return waterColor;
    }
}
