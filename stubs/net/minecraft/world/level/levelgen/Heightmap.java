// Stand-in for Minecraft's Heightmap: only what this mod calls.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG(state -> !state.isAir()),
        WORLD_SURFACE(state -> !state.isAir()),
        OCEAN_FLOOR_WG(state -> !state.isAir() && !state.liquid()),
        OCEAN_FLOOR(state -> !state.isAir() && !state.liquid()),
        /**
         * Counts every non-air block; Minecraft counts only motion-blocking blocks or fluids, and
         * its no-leaves type also skips leaves.
         */
        MOTION_BLOCKING(state -> !state.isAir()),
        MOTION_BLOCKING_NO_LEAVES(state -> !state.isAir());

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
