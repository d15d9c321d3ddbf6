// Stand-in for TickPriority: only what this mod calls.
package net.minecraft.world.ticks;

public class TickPriority {
}
