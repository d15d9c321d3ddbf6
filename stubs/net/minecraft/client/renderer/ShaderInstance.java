// Stand-in for Minecraft's ShaderInstance: only a type here; no shader is ever loaded.
package net.minecraft.client.renderer;

public class ShaderInstance {
}
