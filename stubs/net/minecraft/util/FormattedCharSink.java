// Stand-in for Minecraft's FormattedCharSink: receives the characters of a text with their style.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** False stops the walk. */
    boolean accept(int index, Style style, int codePoint);
}
