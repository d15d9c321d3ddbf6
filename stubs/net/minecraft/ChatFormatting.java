// Stand-in for Minecraft's ChatFormatting: the legacy colours and formats, only what this mod and its stand-ins use.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Matches getByName on the exact lowercase name only, so "Dark_Red" gives null here, while the
 * real enum lowercases the name and drops non-letters before looking it up, so it finds DARK_RED.
 */
public enum ChatFormatting {
    BLACK("black", '0', 0x000000),
    DARK_BLUE("dark_blue", '1', 0x0000AA),
    DARK_GREEN("dark_green", '2', 0x00AA00),
    DARK_AQUA("dark_aqua", '3', 0x00AAAA),
    DARK_RED("dark_red", '4', 0xAA0000),
    DARK_PURPLE("dark_purple", '5', 0xAA00AA),
    GOLD("gold", '6', 0xFFAA00),
    GRAY("gray", '7', 0xAAAAAA),
    DARK_GRAY("dark_gray", '8', 0x555555),
    BLUE("blue", '9', 0x5555FF),
    GREEN("green", 'a', 0x55FF55),
    AQUA("aqua", 'b', 0x55FFFF),
    RED("red", 'c', 0xFF5555),
    LIGHT_PURPLE("light_purple", 'd', 0xFF55FF),
    YELLOW("yellow", 'e', 0xFFFF55),
    WHITE("white", 'f', 0xFFFFFF),
    OBFUSCATED("obfuscated", 'k', null),
    BOLD("bold", 'l', null),
    STRIKETHROUGH("strikethrough", 'm', null),
    UNDERLINE("underline", 'n', null),
    ITALIC("italic", 'o', null),
    RESET("reset", 'r', null);

    private final String name;
    private final char code;
    private final @Nullable Integer color;

    ChatFormatting(String name, char code, @Nullable Integer color) {
        this.name = name;
        this.code = code;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public char getChar() {
        return code;
    }

    public @Nullable Integer getColor() {
        return color;
    }

    public boolean isColor() {
        return color != null;
    }

    public boolean isFormat() {
        return color == null && this != RESET;
    }

    public static @Nullable ChatFormatting getByName(@Nullable String name) {
        for (ChatFormatting f : values()) {
            if (f.name.equals(name)) return f;
        }
        return null;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
