/*
 * Holds the key-binding labels: each constant pairs a translation key with its English label, and
 * the key is built from the constant's name unless one is passed.
 */
package lu.zendarix.matter_manipulator.common.localization;

import java.util.Locale;

public enum MMKey implements LocalizationEnum
{
	OPEN_MENU("Open Manipulator Menu"),
	PICK_BLOCK("Pick Block"),
	COPY("Copy"),
	CUT("Cut"),
	PASTE("Paste"),
	NUDGE_MODIFIER("Nudge modifier"),
	RESIZE_MODIFIER("Resize modifier"),
	CYCLE_MODE("Cycle Operation Mode"),
	MODE_GEOMETRY("Select Geometry Mode"),
	MODE_CABLE("Select Cable Mode"),
	MODE_EXCHANGE("Select Exchange Mode"),
	MODE_COPY("Select Copy Mode"),
	MODE_MOVE("Select Move Mode"),
	MODE_BLUEPRINT("Select Blueprint Mode"),
	CYCLE_SHAPE("Cycle Shape"),
	CYCLE_REMOVE("Cycle Removal Mode"),
	CYCLE_CABLE_ROUTE("Cycle Cable Route Mode"),
	CLEAR_SELECTION("Clear Selection"),
	TOGGLE_FLOATING_PLACEMENT("Toggle Floating Placement"),
	TOGGLE_AUTO_CRAFT_MISSING("Toggle Auto-craft Missing"),
	ROTATE_X("Rotate on X Axis"),
	ROTATE_Y("Rotate on Y Axis"),
	ROTATE_Z("Rotate on Z Axis"),
	MIRROR_X("Mirror on X Axis"),
	MIRROR_Y("Mirror on Y Axis"),
	MIRROR_Z("Mirror on Z Axis"),
	STACK_MINUS("Decrease Stack Count"),
	STACK_AXIS("Cycle Stack Axis"),
	STACK_PLUS("Increase Stack Count"),
	REQUEST_MISSING("Request Missing Materials"),
	START_OPERATION("Start Operation"),
	TOGGLE_CABLE_SEARCH_PROGRESS("Toggle Cable Search Progress"),
	TOGGLE_CABLE_PATH_MESSAGES("Toggle Cable Path Messages"),
	/**
	 * CATEGORY passes its own key because deriving it would give key.matter_manipulator.category
	 * instead of the key.categories prefix used here.
	 */
	CATEGORY("key.categories.matter_manipulator", "Matter Manipulator");
	private final String translationKey;
	private final String englishText;

	/**
	 * Passes a null key, which the other constructor treats as a request to derive one.
	 */
	MMKey(String englishText)
	{
		this(null, englishText);
	}

	MMKey(String translationKey, String englishText)
	{
		// Example: ROTATE_X becomes key.matter_manipulator.rotate_x. Renaming a constant that has
		// no explicit key also changes its key, so a translation stored under the old key stops
		// matching.
		this.translationKey = translationKey != null ? translationKey : "key.matter_manipulator." + name().toLowerCase(Locale.ROOT);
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
