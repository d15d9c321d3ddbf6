/*
 * Six tool modes, each with a serialized name used for storage lookup and translation keys.
 * Cycling follows DISPLAY_ORDER rather than declaration order, and byName() maps unknown names to
 * GEOMETRY.
 */
package lu.zendarix.matter_manipulator.common.manipulator;

import java.util.List;

import lu.zendarix.matter_manipulator.common.localization.LocalizationEnum;

import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;

public enum ManipulatorMode implements StringRepresentable, LocalizationEnum {
    GEOMETRY("geometry", "Geometry"),
    CABLE("cable", "Cable"),
    EXCHANGE("exchange", "Exchange"),
    COPY("copy", "Copy"),
    MOVE("move", "Move"),
    BLUEPRINT("blueprint", "Blueprint");

    /** Order in which the modes are displayed and cycled. */
    private static final List<ManipulatorMode> DISPLAY_ORDER = List.of(COPY, BLUEPRINT, CABLE, MOVE, EXCHANGE, GEOMETRY);

    private final String serializedName;
    private final String englishText;

    ManipulatorMode(String serializedName, String englishText) {
        this.serializedName = serializedName;
        this.englishText = englishText;
    }

    /** The next mode in display order, wrapping around. */
    public ManipulatorMode next() {
        // Uses the list index, not the ordinal: from GEOMETRY at index 5, (5 + 1) % 6 = 0 gives
        // COPY. A constant left out of DISPLAY_ORDER would get -1 here and cycle to COPY.
        int i = DISPLAY_ORDER.indexOf(this);
        return DISPLAY_ORDER.get((i + 1) % DISPLAY_ORDER.size());
    }

    /**
     * Hands out the shared list itself; List.of made it unmodifiable, so callers cannot reorder
     * the cycle.
     */
    public static List<ManipulatorMode> displayOrder() {
        return DISPLAY_ORDER;
    }

    @Override
    public String getTranslationKey() {
        return "matter_manipulator.mode." + this.serializedName;
    }

    public Component displayName() {
        return this.text();
    }

    /**
     * An unmatched name, null included, yields GEOMETRY.
     */
    public static ManipulatorMode byName(String name) {
        for (ManipulatorMode m : values()) {
            if (m.serializedName.equals(name)) return m;
        }
        return GEOMETRY;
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
