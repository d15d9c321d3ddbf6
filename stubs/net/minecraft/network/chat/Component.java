// Stand-in for Minecraft's Component: chat text whose getString resolves translation keys through the lang files.
package net.minecraft.network.chat;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface Component {
    String getString();

    List<Component> getSiblings();

    Style getStyle();

    MutableComponent copy();

    /** This text without its siblings and style. */
    MutableComponent plainCopy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static Component nullToEmpty(@Nullable String text) {
        return text != null ? literal(text) : empty();
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }
}
