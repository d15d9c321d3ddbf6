// Stand-in for LevelTickAccess: only what this mod calls.
package net.minecraft.world.ticks;

public class LevelTickAccess<A> {
}
