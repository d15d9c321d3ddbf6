// Stand-in for Minecraft's DifficultyInstance: only named by this mod, never built.
package net.minecraft.world;

public class DifficultyInstance {
}
