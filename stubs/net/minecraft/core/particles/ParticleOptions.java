// Stand-in for Minecraft's ParticleOptions: a particle to spawn (this mod never spawns one).
package net.minecraft.core.particles;

public interface ParticleOptions {
}
