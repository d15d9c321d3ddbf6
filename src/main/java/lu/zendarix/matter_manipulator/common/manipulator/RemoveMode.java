/*
 * Three removal settings, stored by serialized name and shown through translation keys. They cycle
 * in declaration order, and parsing falls back to NONE.
 */
package lu.zendarix.matter_manipulator.common.manipulator;

import lu.zendarix.matter_manipulator.common.localization.LocalizationEnum;

import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;

public enum RemoveMode implements StringRepresentable, LocalizationEnum {
    NONE("none", "None"),
    REPLACEABLE("replaceable", "Replaceable"),
    ALL("all", "All");

    private final String serializedName;
    private final String englishText;

    RemoveMode(String serializedName, String englishText) {
        this.serializedName = serializedName;
        this.englishText = englishText;
    }

    /** The next remove mode, wrapping around. */
    public RemoveMode next() {
        RemoveMode[] all = values();
        // From ALL at ordinal 2, (2 + 1) % 3 = 0 wraps back to NONE.
        return all[(ordinal() + 1) % all.length];
    }

    @Override
    public String getTranslationKey() {
        // For example, REPLACEABLE yields matter_manipulator.remove.replaceable.
        return "matter_manipulator.remove." + this.serializedName;
    }

    public Component displayName() {
        return this.text();
    }

    /**
     * An unmatched name, null included, yields NONE instead of throwing.
     */
    public static RemoveMode byName(String name) {
        for (RemoveMode m : values()) {
            if (m.serializedName.equals(name)) return m;
        }
        return NONE;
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
