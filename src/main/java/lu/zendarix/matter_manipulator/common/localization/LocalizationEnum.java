/*
 * Pairs constants with a translation key and English text, and builds Minecraft translatable chat
 * components from the key alone.
 */
package lu.zendarix.matter_manipulator.common.localization;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public interface LocalizationEnum {
    String getEnglishText();

    String getTranslationKey();

    default MutableComponent text() {
        return Component.translatable(getTranslationKey());
    }

    /**
     * Args fill the translated string's placeholders; neither default method reads getEnglishText.
     */
    default MutableComponent text(Object... args) {
        return Component.translatable(getTranslationKey(), args);
    }
}
