// Stand-in for Minecraft's CommandSourceStack: who runs a command; the mod's commands read nothing from it.
package net.minecraft.commands;

public class CommandSourceStack {
    public CommandSourceStack() {
    }
}
