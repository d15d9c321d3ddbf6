// Stand-in for Minecraft's LevelLightEngine: light is not simulated; every place is fully lit.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

public class LevelLightEngine {
    private static final LayerLightEventListener FULL = pos -> 15;

    public void checkBlock(BlockPos pos) {
    }

    public boolean hasLightWork() {
        return false;
    }

    public int runLightUpdates() {
        return 0;
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return FULL;
    }

    /**
     * Ignores block light: Minecraft returns the larger of block light and sky light minus
     * darkness, while here it is 15 minus darkness.
     */
    public int getRawBrightness(BlockPos pos, int darkness) {
        return Math.max(0, 15 - darkness);
    }

    @FunctionalInterface
    public interface LayerLightEventListener {
        int getLightValue(BlockPos pos);
    }
}
