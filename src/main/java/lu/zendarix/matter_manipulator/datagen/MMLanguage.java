/*
 * Generates the en_us language file for the "matter_manipulator" namespace. Entries come from
 * three sources: the creative tab title, the item display names held in ModItems.ENGLISH_NAMES,
 * and every constant of the listed localization enums. Each enum constant supplies its own key and
 * English text through LocalizationEnum.
 */
package lu.zendarix.matter_manipulator.datagen;

import lu.zendarix.matter_manipulator.common.build.BlockCost;
import lu.zendarix.matter_manipulator.common.build.SkipReason;
import lu.zendarix.matter_manipulator.common.localization.LocalizationEnum;
import lu.zendarix.matter_manipulator.common.localization.MMHud;
import lu.zendarix.matter_manipulator.common.localization.MMIntegrationText;
import lu.zendarix.matter_manipulator.common.localization.MMKey;
import lu.zendarix.matter_manipulator.common.localization.MMMessage;
import lu.zendarix.matter_manipulator.common.localization.MMScreen;
import lu.zendarix.matter_manipulator.common.localization.MMScreenTooltip;
import lu.zendarix.matter_manipulator.common.localization.MMTooltip;
import lu.zendarix.matter_manipulator.common.manipulator.CableRouteMode;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorMode;
import lu.zendarix.matter_manipulator.common.manipulator.RemoveMode;
import lu.zendarix.matter_manipulator.common.manipulator.ShapeType;
import lu.zendarix.matter_manipulator.common.registry.ModItems;

import net.minecraft.data.PackOutput;
import net.neoforged.neoforge.common.data.LanguageProvider;

public class MMLanguage extends LanguageProvider {

    public MMLanguage(PackOutput output) {
        super(output, "matter_manipulator", "en_us");
    }

    @Override
    protected void addTranslations() {
        this.add("itemGroup.matter_manipulator", "Matter Manipulator");

        // Each item's translation key is taken from the item itself, so the map only needs to pair
        // an item with its English name.
        ModItems.ENGLISH_NAMES.forEach((item, name) -> this.add(item.get(), name));

        // Any new LocalizationEnum type gets translations only if it is added to this list.
        // LanguageProvider rejects a key that is added twice, so two enums that share a key make
        // data generation fail.
        addAll(MMMessage.values());
        addAll(MMTooltip.values());
        addAll(MMHud.values());
        addAll(MMIntegrationText.values());
        addAll(MMScreen.values());
        addAll(MMScreenTooltip.values());
        addAll(MMKey.values());
        addAll(ManipulatorMode.values());
        addAll(ShapeType.values());
        addAll(RemoveMode.values());
        addAll(CableRouteMode.values());
        addAll(SkipReason.values());
        addAll(BlockCost.Reason.values());
    }

    /**
     * Takes the common interface array, so one helper serves every enum listed above.
     */
    private void addAll(LocalizationEnum[] entries) {
        for (LocalizationEnum entry : entries) {
            this.add(entry.getTranslationKey(), entry.getEnglishText());
        }
    }
}
