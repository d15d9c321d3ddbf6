/*
 * Sends text to one server player: status shows it on the action bar (overlay flag true), while
 * info and error put it in chat.
 */
package lu.zendarix.matter_manipulator.common.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ChatUtil {

    private ChatUtil() {}

    /** Action-bar status text. */
    public static void status(ServerPlayer player, Component text) {
        player.displayClientMessage(text, true);
    }

    /** Ordinary chat text. */
    public static void info(ServerPlayer player, Component text) {
        player.displayClientMessage(text, false);
    }

    public static void error(ServerPlayer player, Component text) {
        // The text is styled red on a copy, so the caller's component keeps its own style.
        player.displayClientMessage(text.copy().withStyle(ChatFormatting.RED), false);
    }
}
