/*
 * Lists the four shapes, each with a serialized name used both for lookup and for the translation
 * key, plus an English fallback text. next() steps through them in declaration order, and byName
 * maps a stored name back to its constant.
 */
package lu.zendarix.matter_manipulator.common.manipulator;

import lu.zendarix.matter_manipulator.common.localization.LocalizationEnum;

import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;

public enum ShapeType implements StringRepresentable, LocalizationEnum {
    CUBOID("cuboid", "Cuboid"),
    LINE("line", "Line"),
    ELLIPSOID("ellipsoid", "Ellipsoid"),
    CYLINDER("cylinder", "Cylinder");

    private final String serializedName;
    private final String englishText;

    ShapeType(String serializedName, String englishText) {
        this.serializedName = serializedName;
        this.englishText = englishText;
    }

    public ShapeType next() {
        ShapeType[] values = values();
        // Wraps after the last constant, so CYLINDER cycles back to CUBOID.
        return values[(ordinal() + 1) % values.length];
    }

    @Override
    public String getTranslationKey() {
        return "matter_manipulator.shape." + serializedName;
    }

    public Component displayName() {
        return text();
    }

    public static ShapeType byName(String name) {
        for (ShapeType shape : values()) {
            if (shape.serializedName.equals(name)) {
                return shape;
            }
        }
        // Unknown or null names fall back to CUBOID, so a lookup never returns null.
        return CUBOID;
    }

    @Override
    public String getSerializedName() {
        return serializedName;
    }

    @Override
    public String getEnglishText() {
        return englishText;
    }
}
