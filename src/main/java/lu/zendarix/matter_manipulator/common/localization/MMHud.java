/*
 * Holds the HUD texts, each a translation key paired with English text whose %s slots take
 * arguments; every constant here uses the one-argument constructor, so every key is derived from
 * its name.
 */
package lu.zendarix.matter_manipulator.common.localization;

import java.util.Locale;

public enum MMHud implements LocalizationEnum
{
	ANCHOR_FOLLOWING("Following %s"),
	ANCHOR_PINNED("Pinned %s"),
	ANCHOR_OUT_OF_RANGE("Out of range %s"),
	SELECTION_SIZE("%s x %s x %s (%s blocks)"),
	SCROLL_MOVE_ANCHOR("Scroll: move paste %s"),
	SCROLL_MOVE_SELECTION("Scroll: move selection %s"),
	SCROLL_RESIZE("Scroll: resize %s face"),
	SCROLL_DISTANCE("Scroll: distance %s");
	private final String translationKey;
	private final String englishText;

	MMHud(String englishText)
	{
		this(null, englishText);
	}

	MMHud(String translationKey, String englishText)
	{
		this.translationKey = translationKey != null ? translationKey : "matter_manipulator.hud." + name().toLowerCase(Locale.ROOT);
		this.englishText = englishText;
	}

	@Override
	public String getTranslationKey()
	{
		return translationKey;
	}

	@Override
	public String getEnglishText()
	{
		return englishText;
	}
}
