/*
 * Defines the mod's client and server NeoForge config specs in one static initializer and exposes
 * typed accessors over them. The client spec holds the GUI theme, stored as "#RRGGBB" strings plus
 * an opacity percent, and the preview and diagnostic limits. The server spec holds the building
 * limits and the energy cost per block for each tier. The server accessors read live values only
 * once SERVER_SPEC is loaded and fall back to the declared defaults before that, and the queue
 * limit is further clamped to SYNCHRONOUS_PLAN_CEILING. Neither spec is attached to the mod until
 * register hands both to the mod container.
 */
package lu.zendarix.matter_manipulator.common.config;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class MMConfig {
    /**
     * Theme defaults as 24-bit RGB ints; formatGuiColor turns them into the config's string
     * defaults, e.g. 0x3C8527 becomes "#3C8527".
     */
    public static final int DEFAULT_GUI_ACCENT_RGB = 0x3C8527;
    public static final int DEFAULT_GUI_BUTTON_RGB = 0xD0D1D4;
    public static final int DEFAULT_GUI_INTERFACE_RGB = 0x48494A;

    public static final ModConfigSpec CLIENT_SPEC;
    public static final ModConfigSpec.ConfigValue<String> GUI_ACCENT_COLOR;
    public static final ModConfigSpec.ConfigValue<String> GUI_BUTTON_COLOR;
    public static final ModConfigSpec.ConfigValue<String> GUI_INTERFACE_COLOR;
    public static final ModConfigSpec.IntValue GUI_OPACITY;
    public static final ModConfigSpec.BooleanValue SHOW_CABLE_SEARCH_PROGRESS;
    public static final ModConfigSpec.BooleanValue CABLE_SEARCH_MESSAGES;
    public static final ModConfigSpec.IntValue MAX_PREVIEW_BLOCKS;
    public static final ModConfigSpec.IntValue MAX_CABLE_PREVIEW_BLOCKS;
    public static final ModConfigSpec.IntValue MAX_PREVIEW_INSPECTIONS;
    public static final ModConfigSpec.IntValue CABLE_PATH_STEPS_PER_TICK;
    public static final ModConfigSpec.IntValue WORLD_PREVIEW_REFRESH_TICKS;
    public static final ModConfigSpec.IntValue MAX_SEARCH_PROGRESS_BOXES;
    public static final ModConfigSpec.IntValue MAX_SEARCH_FRONTIER_BOXES;
    public static final ModConfigSpec.IntValue MAX_CABLE_FLOW_MARKERS;
    public static final ModConfigSpec.IntValue PREVIEW_RULER_LENGTH;
    public static final ModConfigSpec.IntValue GHOST_ALPHA;

    /**
     * Whether this spec is loaded decides if maxQueuedBlocks, maxAtomicMoveGroup and
     * maxBlueprintBytes return configured values or defaults.
     */
    public static final ModConfigSpec SERVER_SPEC;

    /**
     * Hard ceiling for a single queued operation; larger configured queue
     * limits are clamped to it at runtime because planning is synchronous.
     */
    public static final int SYNCHRONOUS_PLAN_CEILING = 262_144;

    /**
     * Upper bound of the configurable region volume scanned while planning.
     */
    public static final int REGION_VOLUME_CEILING = 16_777_216;

    /**
     * Upper bound of the configurable blueprint size, in uncompressed bytes.
     */
    public static final int BLUEPRINT_BYTES_CEILING = 67_108_864;

    public static final ModConfigSpec.IntValue MAX_QUEUED_BLOCKS;
    public static final ModConfigSpec.IntValue MAX_REGION_VOLUME;
    public static final ModConfigSpec.IntValue MAX_ATOMIC_MOVE_GROUP;
    public static final ModConfigSpec.IntValue MAX_BLUEPRINT_BYTES;
    public static final ModConfigSpec.IntValue PROTOTYPE_FE_PER_BLOCK;
    public static final ModConfigSpec.IntValue MKI_FE_PER_BLOCK;
    public static final ModConfigSpec.IntValue MKII_FE_PER_BLOCK;
    public static final ModConfigSpec.IntValue MKIII_FE_PER_BLOCK;

    static {
        // Every spec field is final and is assigned exactly once here; push and pop nest the keys
        // under "interface" and "preview" sections, and every value must be defined before build()
        // is called.
        ModConfigSpec.Builder client = new ModConfigSpec.Builder();
        client.push("interface");
        // The isGuiColor validator rejects any stored value that is not a seven-character "#" plus
        // hex-digit string.
        GUI_ACCENT_COLOR = client.comment("Matter Manipulator GUI accent in #RRGGBB format.")
                .define("accentColor", formatGuiColor(DEFAULT_GUI_ACCENT_RGB), MMConfig::isGuiColor);
        GUI_BUTTON_COLOR = client.comment("Matter Manipulator button color in #RRGGBB format.")
                .define("buttonColor", formatGuiColor(DEFAULT_GUI_BUTTON_RGB), MMConfig::isGuiColor);
        GUI_INTERFACE_COLOR = client.comment("Matter Manipulator panel and border tint in #RRGGBB format.")
                .define("interfaceColor", formatGuiColor(DEFAULT_GUI_INTERFACE_RGB), MMConfig::isGuiColor);
        GUI_OPACITY = client.comment("Matter Manipulator panel opacity in percent; 0 shows the world through the panel.")
                .defineInRange("opacity", 100, 0, 100);
        client.pop();

        client.push("preview");
        SHOW_CABLE_SEARCH_PROGRESS = client.comment("Render cable pathfinder visited/frontier diagnostics in the world.")
                .define("showCableSearchProgress", false);
        CABLE_SEARCH_MESSAGES = client.comment("Show cable path search completion and failure messages in chat.")
                .define("cableSearchMessages", true);
        MAX_PREVIEW_BLOCKS = client.comment("Maximum non-cable ghost blocks prepared for world and GUI previews. Larger previews render with less detail (simplified blocks above 10000, occupancy bricks above 50000).")
                .defineInRange("maxPreviewBlocks", 131_072, 256, 262_144);
        MAX_CABLE_PREVIEW_BLOCKS = client.comment("Maximum cable or pipe ghost blocks prepared for world and GUI previews.")
                .defineInRange("maxCablePreviewBlocks", 8_192, 256, 131_072);
        // The default equals SYNCHRONOUS_PLAN_CEILING (262,144), but the range allows values up to
        // REGION_VOLUME_CEILING (16,777,216).
        MAX_PREVIEW_INSPECTIONS = client.comment("Largest exchange, copy or move source box (in blocks) the preview inspects. It is read over several frames; a larger box previews its bounds only.")
                .defineInRange("maxPreviewInspections", SYNCHRONOUS_PLAN_CEILING, 256, REGION_VOLUME_CEILING);
        CABLE_PATH_STEPS_PER_TICK = client.comment("Cable pathfinder work performed per client tick while preparing a preview.")
                .defineInRange("cablePathStepsPerTick", 512, 16, 65_536);
        WORLD_PREVIEW_REFRESH_TICKS = client.comment("Ticks between refreshes for world-sensitive exchange, copy, and move previews.")
                .defineInRange("worldPreviewRefreshTicks", 10, 1, 200);
        MAX_SEARCH_PROGRESS_BOXES = client.comment("Maximum visited-node boxes drawn by cable search diagnostics.")
                .defineInRange("maxSearchProgressBoxes", 4_096, 1, 65_536);
        MAX_SEARCH_FRONTIER_BOXES = client.comment("Maximum frontier boxes drawn by cable search diagnostics.")
                .defineInRange("maxSearchFrontierBoxes", 512, 1, 16_384);
        MAX_CABLE_FLOW_MARKERS = client.comment("Maximum animated direction markers drawn along cable previews.")
                .defineInRange("maxCableFlowMarkers", 512, 1, 8_192);
        PREVIEW_RULER_LENGTH = client.comment("Length in blocks of the world-preview axis rulers.")
                .defineInRange("rulerLength", 16, 1, 128);
        GHOST_ALPHA = client.comment("Maximum alpha of rendered ghost block models.")
                .defineInRange("ghostAlpha", 128, 16, 255);
        client.pop();
        CLIENT_SPEC = client.build();

        ModConfigSpec.Builder server = new ModConfigSpec.Builder();
        server.push("building");
        // The allowed range goes up to 5,000,000, but maxQueuedBlocks() clamps the result, so any
        // setting above 262,144 acts as 262,144.
        MAX_QUEUED_BLOCKS = server.comment("Hard cap for a single queued manipulator operation. Planning is synchronous on the server thread, so values above "
                        + SYNCHRONOUS_PLAN_CEILING + " are clamped to it at runtime.")
                .defineInRange("maxQueuedBlocks", 131_072, 1, 5_000_000);
        MAX_REGION_VOLUME = server.comment("Largest bounding-box volume that exchange, copy, and move may scan while planning. Checked before any block is inspected.")
                .defineInRange("maxRegionVolume", SYNCHRONOUS_PLAN_CEILING, 1, REGION_VOLUME_CEILING);
        MAX_ATOMIC_MOVE_GROUP = server.comment("Largest group of connected blocks (doors, rails and their supports, redstone, fluids, ...) that a move transfers at once, within one server tick. Larger groups are left in place and reported when the move is planned.")
                .defineInRange("maxAtomicMoveGroup", 512, 1, 8_192);
        // The default is BLUEPRINT_BYTES_CEILING / 8 = 8,388,608 bytes (8 MiB), and the minimum is
        // 65,536 bytes.
        MAX_BLUEPRINT_BYTES = server.comment("Largest blueprint, in uncompressed bytes, that a player may upload or the server saves or reads. A blueprint also holds at most maxRegionVolume blocks.")
                .defineInRange("maxBlueprintBytes", BLUEPRINT_BYTES_CEILING / 8, 64 * 1024, BLUEPRINT_BYTES_CEILING);
        // These per-tier energy costs have no comment attached, and a value of 0 lies within their
        // allowed range.
        PROTOTYPE_FE_PER_BLOCK = server.defineInRange("prototypeFePerBlock", 100, 0, 1_000_000);
        MKI_FE_PER_BLOCK = server.defineInRange("mkiFePerBlock", 250, 0, 1_000_000);
        MKII_FE_PER_BLOCK = server.defineInRange("mkiiFePerBlock", 500, 0, 1_000_000);
        MKIII_FE_PER_BLOCK = server.defineInRange("mkiiiFePerBlock", 1_000, 0, 1_000_000);
        server.pop();
        SERVER_SPEC = server.build();
    }

    /**
     * The class only holds static state, so it cannot be instantiated.
     */
    private MMConfig() {
    }

    /**
     * Before the server config is loaded this uses the default of 131,072, which passes the clamp
     * unchanged; a configured 5,000,000 returns 262,144.
     */
    public static int maxQueuedBlocks() {
        int value = SERVER_SPEC.isLoaded() ? MAX_QUEUED_BLOCKS.get() : MAX_QUEUED_BLOCKS.getDefault();
        return effectiveQueueLimit(value);
    }

    /** Largest group of connected blocks a move may transfer within one tick. */
    public static int maxAtomicMoveGroup() {
        return SERVER_SPEC.isLoaded() ? MAX_ATOMIC_MOVE_GROUP.get() : MAX_ATOMIC_MOVE_GROUP.getDefault();
    }

    /** Largest blueprint a player may upload or the server saves or reads, in bytes. */
    public static int maxBlueprintBytes() {
        return SERVER_SPEC.isLoaded() ? MAX_BLUEPRINT_BYTES.get() : MAX_BLUEPRINT_BYTES.getDefault();
    }

    /**
     * Clamps the value into [1, SYNCHRONOUS_PLAN_CEILING] by taking the minimum with the ceiling
     * first and then the maximum with 1, so 0 or a negative value becomes 1. It is package-private
     * so the clamp can be reached without a loaded config.
     */
    static int effectiveQueueLimit(int configured) {
        return Math.max(1, Math.min(configured, SYNCHRONOUS_PLAN_CEILING));
    }

    /**
     * If the stored string does not parse, for example after a hand edit, this returns the
     * built-in default instead of throwing.
     */
    public static int guiAccentColor() {
        return guiColor(GUI_ACCENT_COLOR, DEFAULT_GUI_ACCENT_RGB);
    }

    public static int guiButtonColor() {
        return guiColor(GUI_BUTTON_COLOR, DEFAULT_GUI_BUTTON_RGB);
    }

    public static int guiInterfaceColor() {
        return guiColor(GUI_INTERFACE_COLOR, DEFAULT_GUI_INTERFACE_RGB);
    }

    /**
     * Each color is written in canonical uppercase "#RRGGBB" form. Only one save call follows the
     * three sets, and it is made on a value that lives in the same client spec as the other two.
     */
    public static void setGuiThemeColors(int accentRgb, int buttonRgb, int interfaceRgb) {
        GUI_ACCENT_COLOR.set(formatGuiColor(accentRgb));
        GUI_BUTTON_COLOR.set(formatGuiColor(buttonRgb));
        GUI_INTERFACE_COLOR.set(formatGuiColor(interfaceRgb));
        GUI_INTERFACE_COLOR.save();
    }

    /**
     * Unlike the server accessors, this reads the client value directly, with no isLoaded check
     * and no fallback.
     */
    public static int guiOpacity() {
        return GUI_OPACITY.get();
    }

    /**
     * The value is written and saved immediately, so it is persisted without waiting for a later
     * save.
     */
    public static void setGuiOpacity(int percent) {
        GUI_OPACITY.set(percent);
        GUI_OPACITY.save();
    }

    /**
     * Goes through setGuiThemeColors, so the defaults are saved as well as applied.
     */
    public static void resetGuiThemeColors() {
        setGuiThemeColors(DEFAULT_GUI_ACCENT_RGB, DEFAULT_GUI_BUTTON_RGB, DEFAULT_GUI_INTERFACE_RGB);
    }

    /**
     * Requires exactly seven characters with a leading '#' and parses the remaining six as base
     * 16. A NumberFormatException from non-hex digits is an IllegalArgumentException, so callers
     * need only one catch, and the mask keeps the result within 24 bits. For example, "#3C8527"
     * gives 0x3C8527.
     */
    public static int parseGuiColor(String value) {
        if (value == null || value.length() != 7 || value.charAt(0) != '#') {
            throw new IllegalArgumentException("Expected #RRGGBB");
        }
        return Integer.parseInt(value.substring(1), 16) & 0xFFFFFF;
    }

    /**
     * Masking drops any high byte before formatting, so 0xFF3C8527 becomes "#3C8527" and 0x00FF00
     * becomes "#00FF00", padded with zeros to six uppercase digits.
     */
    public static String formatGuiColor(int rgb) {
        return String.format("#%06X", rgb & 0xFFFFFF);
    }

    /**
     * Turns any parse failure into the supplied fallback.
     */
    private static int guiColor(ModConfigSpec.ConfigValue<String> value, int fallback) {
        try {
            return parseGuiColor(value.get());
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    /**
     * A non-String value is passed on as null, which parseGuiColor rejects, so the validator
     * returns false for it.
     */
    private static boolean isGuiColor(Object value) {
        try {
            parseGuiColor(value instanceof String string ? string : null);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Registers the client spec as CLIENT type and the server spec as SERVER type on the given mod
     * container.
     */
    public static void register(ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, CLIENT_SPEC);
        container.registerConfig(ModConfig.Type.SERVER, SERVER_SPEC);
    }
}
