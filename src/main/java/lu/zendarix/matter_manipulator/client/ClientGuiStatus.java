/*
 * Forwards a status packet to the manipulator screen when it is the open screen; if any other
 * screen or none is open, the packet is dropped.
 */
package lu.zendarix.matter_manipulator.client;

import lu.zendarix.matter_manipulator.client.gui.ManipulatorScreen;
import lu.zendarix.matter_manipulator.common.network.GuiStatusPacket;

import net.minecraft.client.Minecraft;

public final class ClientGuiStatus {
    private ClientGuiStatus() {}

    public static void apply(GuiStatusPacket packet) {
        if (Minecraft.getInstance().screen instanceof ManipulatorScreen screen) {
            screen.acceptStatus(packet);
        }
    }
}
