/*
 * Lists item tooltip lines as enum constants pairing a translation key with English text.
 * Constants without a named key derive it as "matter_manipulator.tooltip." plus the lowercased
 * constant name, without the screen prefix that the screen enums use.
 */
package lu.zendarix.matter_manipulator.common.localization;

import java.util.Locale;

public enum MMTooltip implements LocalizationEnum {
    ENERGY("Energy: %s / %s FE"),
    TIER("Tier: %s"),
    BLUEPRINT_SIZE("Size: %s"),
    BLUEPRINT_HASH("Hash: %s"),
    BLUEPRINT_READ("Sneak and use to copy it into your blueprint library."),
    BLUEPRINT_BLANK("Blank. Use it with a Blueprint mode manipulator in your off hand."),
    MODE("Mode: %s"),
    SHAPE("Shape: %s"),
    REMOVE_MODE("Remove: %s"),
    CABLE_ROUTE("Cable Route: %s (%s points)"),
    FLOATING("Floating: %s"),
    TRANSFORM("Transform: %s"),
    /**
     * AE_LINK has four %s slots, filled in order: a name, then three coordinates.
     */
    AE_LINK("ME Link: %s @ %s, %s, %s"),
    RANGE("Range: %s"),
    RANGE_UNLIMITED("Unlimited"),
    SLOT("%s: %s"),
    /**
     * BLUEPRINT_WRITTEN is the only constant here with an explicit key, placed under item. rather
     * than under the tooltip prefix.
     */
    BLUEPRINT_WRITTEN(
        "item.matter_manipulator.blueprint.written",
        "Blueprint: %s"
    );

    private final String translationKey;
    private final String englishText;

    MMTooltip(String englishText) {
        this(null, englishText);
    }

    MMTooltip(String translationKey, String englishText) {
        this.translationKey = translationKey != null ? translationKey :
        "matter_manipulator.tooltip." + this.name().toLowerCase(Locale.ROOT);
        this.englishText = englishText;
    }

    @Override
    public String getTranslationKey() {
        return translationKey;
    }

    @Override
    public String getEnglishText() {
        return englishText;
    }
}
