/*
 * Two cable routing modes, each with a serialized name and an English fallback text. The
 * serialized name drives both the translation key and byName() parsing, and next() cycles the
 * modes in declaration order.
 */
package lu.zendarix.matter_manipulator.common.manipulator;

import lu.zendarix.matter_manipulator.common.localization.LocalizationEnum;

import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;

/** How cables get routed between the marked points. */
public enum CableRouteMode implements StringRepresentable, LocalizationEnum {
    PATHFIND("pathfind", "Pathfind"),
    EDGES("edges", "Edges");

    private final String serializedName;
    private final String englishText;

    CableRouteMode(String serializedName, String englishText) {
        this.serializedName = serializedName;
        this.englishText = englishText;
    }

    /** The next route mode, wrapping around. */
    public CableRouteMode next() {
        CableRouteMode[] all = values();
        // Wraps with a modulo: EDGES has ordinal 1, and (1 + 1) % 2 = 0 gives PATHFIND.
        return all[(ordinal() + 1) % all.length];
    }

    @Override
    public String getTranslationKey() {
        // For example, EDGES yields matter_manipulator.cable_route.edges.
        return "matter_manipulator.cable_route." + this.serializedName;
    }

    public Component displayName() {
        return this.text();
    }

    /**
     * An unmatched name, null included, falls back to PATHFIND instead of throwing, so a bad
     * stored value still gives a usable mode.
     */
    public static CableRouteMode byName(String name) {
        for (CableRouteMode m : values()) {
            if (m.serializedName.equals(name)) return m;
        }
        return PATHFIND;
    }

    @Override
    public String getSerializedName() {
        return this.serializedName;
    }

    @Override
    public String getEnglishText() {
        return this.englishText;
    }
}
