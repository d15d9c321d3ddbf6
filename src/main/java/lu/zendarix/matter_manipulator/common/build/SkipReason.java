/*
 * Lists the reasons a block is passed over, each carrying its English text and a translation key
 * built from the constant's name. describe turns a count per reason, plus counts of integration
 * refusals that gave their own explanation, into one message of entries separated by "; ".
 */
package lu.zendarix.matter_manipulator.common.build;

import java.util.Locale;
import java.util.Map;

import lu.zendarix.matter_manipulator.common.localization.LocalizationEnum;
import lu.zendarix.matter_manipulator.common.localization.MMIntegrationText;
import lu.zendarix.matter_manipulator.common.localization.MMMessage;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/// Why the server passes over a block instead of placing or removing it.
public enum SkipReason implements LocalizationEnum {
    /**
     * The declaration order here is the order in which describe lists the reasons.
     */
    REMOVE_MODE_NONE("occupied, and remove mode None keeps existing blocks"),
    NOT_REPLACEABLE("occupied by a block that is not replaceable (remove mode Replaceable)"),
    CONFIGURATION_DIFFERS("the block is already there but configured differently, and reconfiguring it means replacing it (remove mode All)"),
    CONFIGURATION_REFUSED("the block is already there, but its configuration could not be changed in place without adding, removing or replacing what it holds"),
    TIER_CANNOT_REMOVE("this tier cannot remove blocks"),
    POLICY("unbreakable or protected block"),
    REMOVAL_REFUSED("its integration refuses to have it removed"),
    OBSTRUCTED("an obstructing block that cannot be swapped out of the way"),
    WORLD_CHANGED("the block changed since the operation was planned"),
    UNKNOWN_BLOCK("the planned block is not registered"),
    ORIENTATION("the block has no state for the rotated or mirrored orientation"),
    UNSUPPORTED_COST("the block cannot be paid for"),
    INTEGRATION_REJECTED("its integration could not install it, so it was taken away again and refunded"),
    COMPANION_MISSING("the other half that carries its cost is missing"),
    MISSING_ITEMS("missing items"),
    NOT_PERMITTED("you may not build there"),
    PROTECTED("a protection or claim refused the change"),
    UNLOADED("the chunk is not loaded"),
    OUT_OF_RANGE("out of range"),
    WORLD_REFUSED("the world refused the change");

    private final String englishText;

    SkipReason(String englishText) {
        this.englishText = englishText;
    }

    @Override
    public String getTranslationKey() {
        // For example, NOT_REPLACEABLE gives the key matter_manipulator.skip.not_replaceable.
        return "matter_manipulator.skip." + name().toLowerCase(Locale.ROOT);
    }

    public static Component describe(Map<SkipReason, Integer> counts) {
        return describe(counts, Map.of());
    }

    /// An integration's refusal, worded with the explanation it gave.
    public static Component explained(Component detail) {
        return MMIntegrationText.SKIP_INTEGRATION_REJECTED_BECAUSE.text(detail);
    }

    /// Joins the count of every reason, then of every explained refusal, into one line.
    public static Component describe(Map<SkipReason, Integer> counts, Map<Component, Integer> explained) {
        MutableComponent details = Component.empty();
        // Walking values() instead of the map keeps the output in declaration order whatever order
        // the map holds; a reason missing from the map is left out, while one mapped to zero is
        // still listed.
        for (SkipReason reason : values()) {
            Integer count = counts.get(reason);
            if (count == null)
                continue;
            // The separator goes before every entry but the first, judged by whether the empty
            // root already has children; two reasons give "entry; entry", and empty maps give an
            // empty component.
            if (!details.getSiblings().isEmpty())
                details.append("; ");
            details.append(MMMessage.COPY_SKIPPED_ENTRY.text(count, reason.text()));
        }

        // Explained refusals follow all plain reasons, in the iteration order of the map passed
        // in.
        explained.forEach((description, count) -> {
            if (!details.getSiblings().isEmpty())
                details.append("; ");
            details.append(MMMessage.COPY_SKIPPED_ENTRY.text(count, description));
        });

        return details;
    }

    @Override
    public String getEnglishText() {
        return englishText;
    }
}
