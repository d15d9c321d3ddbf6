// Stand-in for Minecraft's DimensionType: the vertical extent of a dimension, only what this mod calls.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, int minY, int height, int logicalHeight) {
    /** The overworld's shape: build height -64 to 320. */
    public static final DimensionType OVERWORLD = new DimensionType(true, false, -64, 384, 384);
}
