/*
 * Paints a fixed design gallery of the Ore UI widgets, redrawn from scratch on every render call
 * through OrePainter and OreText at hard-coded pixel positions. render fills the background, then
 * calls each section in turn. The sections use the default theme, per-row accent themes and a
 * shared three-color TINTED theme. Call order matters: drawTinted fills its own band from y 416
 * down, so anything drawn earlier in that band is covered. drawDropdowns comes last so its open
 * lists, including the one inside the tinted band, sit on top. The only shared data is the static
 * constant arrays; the screen keeps no mutable state.
 */
package lu.zendarix.oreui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Design reference screen that draws every variant, every state and every widget. */
public final class OreGalleryScreen extends Screen {

    public static final int WIDTH = 1032;
    public static final int HEIGHT = 584;
    /**
     * X positions of the five sample columns, 108 px apart. Each sample is 96 wide, which leaves a
     * 12 px gap; index 3 is the column that drawSheet leaves without a header.
     */
    private static final int[] COLUMNS = {96, 204, 312, 420, 528};
    /**
     * Position in this list is also the column index, so the first three columns show default,
     * hover and pressed in that order.
     */
    private static final List<OreState> ENABLED_STATES = List.of(OreState.DEFAULT, OreState.HOVER, OreState.PRESSED);

    /**
     * Each value becomes one accent row in drawCustomAccents and is printed as its own hex label.
     */
    private static final int[] CUSTOM_ACCENTS = {0x101010, 0xF2F2F2, 0xFFE600};
    private static final int[] TINTED_COLORS = {0x7345E5, 0xACF2FF, 0x3B4252};
    /**
     * Built once and shared by drawTinted and the tinted dropdown; the three arguments match the
     * accent, buttons and interface order printed in drawTinted's label.
     */
    private static final OreTheme TINTED = OreTheme.of(TINTED_COLORS[0], TINTED_COLORS[1], TINTED_COLORS[2]);

    public OreGalleryScreen() {
        super(Component.literal("Ore UI gallery"));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        OreTheme theme = OreTheme.DEFAULT;
        // The OreColors colors here and below are ARGB with the top alpha byte set, so they are
        // opaque.
        graphics.fill(0, 0, width, height, OreColors.GRAY_80);
        // Sections paint over one another where they overlap, so keep this order: the tinted band
        // must follow anything above it, and the dropdowns must come last.
        drawSheet(graphics, theme);
        drawCustomAccents(graphics);
        drawSwatchesAndTabs(graphics, theme);
        drawNavBar(graphics, theme, 16, 384, 608);
        text(graphics, "Well, tags, small destructive button", 656, 236, OreColors.GRAY_40);
        drawSelection(graphics, theme, 656, 248);
        text(graphics, "List rows, scrollbar scrolled by one row", 656, 130, OreColors.GRAY_40);
        drawMaterials(graphics, theme, 656, 142, 4);
        drawHexFields(graphics, theme, 904);
        drawTinted(graphics, 416);
        drawDropdowns(graphics, theme);
    }

    private void drawSheet(GuiGraphics graphics, OreTheme theme) {
        // Columns always read left to right: normal, hover, pressed, gap, disabled.
        String[] headers = {"Default", "Hover", "Pressed", "", "Disabled"};
        // headers and COLUMNS both have five entries; adding a column needs a matching header or
        // this loop throws.
        for (int column = 0; column < COLUMNS.length; column++) {
            text(graphics, headers[column], COLUMNS[column], 8, OreColors.GRAY_40);
        }
        // Button rows are 28 px apart: 22, 50, 78, 106, 134.
        buttonRow(graphics, theme, 22, "Primary", OreVariant.PRIMARY, false);
        buttonRow(graphics, theme, 50, "Hero", OreVariant.PRIMARY, true);
        buttonRow(graphics, theme, 78, "Secondary", OreVariant.SECONDARY, false);
        buttonRow(graphics, theme, 106, "Neutral", OreVariant.NEUTRAL, false);
        buttonRow(graphics, theme, 134, "Destructive", OreVariant.DESTRUCTIVE, false);

        int y = 168;
        text(graphics, "Switch", 10, y + 4, OreColors.GRAY_30);
        // The switch row uses all five columns, including column 3, which button rows leave empty.
        switchSample(graphics, theme, COLUMNS[0], y, false, OreState.DEFAULT, "Off");
        switchSample(graphics, theme, COLUMNS[1], y, false, OreState.HOVER, "Off, hover");
        switchSample(graphics, theme, COLUMNS[2], y, true, OreState.DEFAULT, "On");
        switchSample(graphics, theme, COLUMNS[3], y, true, OreState.PRESSED, "On, pressed");
        switchSample(graphics, theme, COLUMNS[4], y, false, OreState.DISABLED, "Disabled");

        y = 194;
        text(graphics, "Tab", 10, y + 7, OreColors.GRAY_30);
        // The unselected tab is drawn as a neutral list button, not through a tab method.
        OrePainter.listButton(graphics, font, theme, 96, y, 96, 22, theme.neutral(), OreState.DEFAULT,
                OreIcons.GEOMETRY, Component.literal("Geometry"), Component.empty(), null);
        OrePainter.selectedTab(graphics, font, theme, 204, y, 96, 22, OreIcons.CABLE, Component.literal("Cable"));
        OrePainter.listButton(graphics, font, theme, 312, y, 96, 22, theme.neutral(), OreState.DISABLED,
                OreIcons.LOCK, Component.literal("Move"), Component.literal("Locked"), null);
        text(graphics, "Off, selected, locked", 420, y + 7, OreColors.GRAY_40);

        y = 226;
        text(graphics, "Other", 10, y + 2, OreColors.GRAY_30);
        text(graphics, "provisional", 10, y + 13, OreColors.WARN);
        OrePainter.listButton(graphics, font, theme, 96, y, 96, 22, theme.buttons(), OreState.DEFAULT, null,
                Component.literal("Cuboid"), Component.empty(), OreIcons.CHEVRON);
        OrePainter.progressBar(graphics, theme, 204, y + 7, 96, 0.62);
        int x = 312;
        // tag returns the width it drew, so x advances by that width plus a 4 px gap before the
        // next tag.
        x += OrePainter.tag(graphics, font, x, y + 5, Component.literal("MKI"), OreColors.INFO_TAG) + 4;
        x += OrePainter.tag(graphics, font, x, y + 5, Component.literal("1352 ops, 1 missing"), OreColors.WARN) + 4;
        OrePainter.tag(graphics, font, x, y + 5, Component.literal("Ready"), OreColors.SUCCESS_TAG);
    }

    /**
     * Fills columns 0 to 2 with the enabled states and column 4 with the disabled state, leaving
     * column 3 free; drawTinted places its selected tab there.
     */
    private void buttonRow(GuiGraphics graphics, OreTheme theme, int y, String name, OreVariant variant, boolean hero) {
        text(graphics, name, 10, y + 7, OreColors.GRAY_30);
        for (int column = 0; column < ENABLED_STATES.size(); column++) {
            sampleButton(graphics, theme, COLUMNS[column], y, variant, ENABLED_STATES.get(column), hero);
        }
        sampleButton(graphics, theme, COLUMNS[4], y, variant, OreState.DISABLED, hero);
    }

    private void sampleButton(GuiGraphics graphics, OreTheme theme, int x, int y, OreVariant variant, OreState state, boolean hero) {
        // Hero rows go through heroButton with their own label; all others use the regular button.
        if (hero) {
            OrePainter.heroButton(graphics, font, theme, x, y, 96, 22, variant, state, Component.literal("START COPY"));
        } else {
            OrePainter.button(graphics, font, theme, x, y, 96, 22, variant, state, Component.literal("Pick Volume"));
        }
    }

    private void switchSample(GuiGraphics graphics, OreTheme theme, int x, int y, boolean on, OreState state, String label) {
        OrePainter.toggleSwitch(graphics, theme, x, y, on, state);
        // The label starts 34 px right of the switch's x.
        text(graphics, label, x + 34, y + 4, OreColors.GRAY_40);
    }

    private void drawCustomAccents(GuiGraphics graphics) {
        for (int row = 0; row < CUSTOM_ACCENTS.length; row++) {
            // Rows land at 270, 298 and 326; the last ends at 348, just above the swatch row at
            // 354.
            int y = 270 + row * 28;
            // A fresh theme per row, built each frame: the accent from the array, the SECONDARY
            // face for buttons, and GRAY_70 for the interface.
            OreTheme theme = OreTheme.of(CUSTOM_ACCENTS[row], OreVariant.SECONDARY.face(), OreColors.GRAY_70);
            // %06X zero-pads to six hex digits, so 0x101010 prints as "#101010".
            text(graphics, String.format("#%06X", CUSTOM_ACCENTS[row]), 10, y + 7, OreColors.GRAY_30);
            for (int column = 0; column < ENABLED_STATES.size(); column++) {
                OrePainter.button(graphics, font, theme, COLUMNS[column], y, 96, 22, theme.accent(),
                        ENABLED_STATES.get(column), Component.literal("Done"));
            }
            // The hero sample takes gap column 3.
            OrePainter.heroButton(graphics, font, theme, COLUMNS[3], y, 96, 22, theme.accent(), OreState.DEFAULT,
                    Component.literal("START COPY"));
            OrePainter.toggleSwitch(graphics, theme, COLUMNS[4], y + 3, true, OreState.DEFAULT);
            // Starts 34 px into column 4 and is 62 wide, so it ends at COLUMNS[4] + 96, the same
            // right edge as a button.
            OrePainter.progressBar(graphics, theme, COLUMNS[4] + 34, y + 7, 62, 0.62);
        }
    }

    private void drawSwatchesAndTabs(GuiGraphics graphics, OreTheme theme) {
        int y = 354;
        text(graphics, "Swatches", 10, y + 7, OreColors.GRAY_30);
        List<OreVariant> presets = OreVariant.ACCENT_PRESETS;
        // Swatches step 40 px with width 36, leaving a 4 px gap; only the first preset carries the
        // tick icon.
        for (int index = 0; index < presets.size(); index++) {
            OrePainter.iconButton(graphics, theme, 96 + index * 40, y, 36, 22, presets.get(index),
                    OreState.DEFAULT, index == 0 ? OreIcons.TICK : null);
        }
        // One more custom swatch, in hover state, goes in the slot after the last preset.
        OrePainter.iconButton(graphics, theme, 96 + presets.size() * 40, y, 36, 22,
                OreVariant.custom(0x2E6BE5), OreState.HOVER, null);
        // The two toggle tabs differ only in their boolean argument, and sit 4 px apart at width
        // 100.
        OrePainter.toggleTab(graphics, font, theme, 420, y, 100, 22, OreState.DEFAULT, false, Component.literal("Preview"));
        OrePainter.toggleTab(graphics, font, theme, 524, y, 100, 22, OreState.DEFAULT, true, Component.literal("Materials"));
    }

    private void drawNavBar(GuiGraphics graphics, OreTheme theme, int x, int y, int w) {
        OrePainter.navBar(graphics, font, theme, x, y, w, Component.literal("Matter Manipulator"));
        OrePainter.iconButton(graphics, theme, x + 3, y + 1, 20, 20, theme.buttons(), OreState.DEFAULT, OreIcons.CROSS);
        // The right side is laid out right to left from this edge. With x 16 and w 608, right is
        // 616; the bar spans 530 to 594, leaving 22 px for the percent text that ends at 616.
        int right = x + w - 8;
        String percent = "87%";
        text(graphics, percent, right - font.width(percent), y + 7, OreColors.GRAY_100);
        int barX = right - 22 - 64;
        OrePainter.progressBar(graphics, theme, barX, y + 7, 64, 0.87);
        String energy = "Energy";
        // "Energy" ends 5 px before the bar's left edge.
        int energyX = barX - 5 - font.width(energy);
        text(graphics, energy, energyX, y + 7, OreColors.GRAY_60);
        MutableComponent tier = Component.literal("MKII");
        // tagWidth gives the tag's width before drawing, so the tag can end 8 px left of "Energy".
        OrePainter.tag(graphics, font, energyX - 8 - OrePainter.tagWidth(font, tier), y + 5, tier, OreColors.INFO_TAG);
    }

    private void drawSelection(GuiGraphics graphics, OreTheme theme, int x, int y) {
        String[][] marks = {{"A", "128, 64, -302"}, {"B", "140, 71, -290"}, {"C", "134, 79, -296"}};
        int w = 232;
        // Three 15 px rows plus 6 px padding give 51.
        int h = marks.length * 15 + 6;
        OrePainter.well(graphics, theme, x, y, w, h);
        for (int row = 0; row < marks.length; row++) {
            // Coordinate text starts 4 px after the tag's right edge, since x + 5 + tagWidth + 4 =
            // x + 9 + tagWidth.
            int tagWidth = OrePainter.tag(graphics, font, x + 5, y + 5 + row * 15, Component.literal(marks[row][0]), OreColors.GRAY_30);
            text(graphics, marks[row][1], x + 9 + tagWidth, y + 7 + row * 15, OreColors.WHITE);
        }
        // The 44 px button leaves a 5 px right margin and is centered vertically: with h 51, (51 -
        // 22) / 2 = 14 by integer division.
        OrePainter.button(graphics, font, theme, x + w - 49, y + (h - 22) / 2, 44, 22,
                OreVariant.DESTRUCTIVE, OreState.DEFAULT, Component.literal("Clear"));
    }

    /**
     * Shows the list scrolled by one row: visible row r draws item r + 1, so the first item is
     * never shown. visibleRows must be at most 4, or stacks.get(index) goes out of bounds.
     */
    private void drawMaterials(GuiGraphics graphics, OreTheme theme, int x, int y, int visibleRows) {
        List<Item> stacks = List.of(Items.GOLD_BLOCK, Items.POLISHED_DEEPSLATE, Items.SMOOTH_QUARTZ, Items.GLASS, Items.STONE);
        int[][] counts = {{416, 416}, {312, 416}, {1352, 1352}, {98, 98}, {0, 64}};
        int w = 300;
        // Two extra pixels give the well a 1 px border above and below the rows.
        OrePainter.well(graphics, theme, x, y, w, visibleRows * 20 + 2);
        for (int row = 0; row < visibleRows; row++) {
            int index = row + 1;
            int rowY = y + 1 + row * 20;
            // The width leaves room for the scrollbar at x + w - 3. The row gets the item index
            // rather than the visible row, and only item 2 gets true.
            OrePainter.listRow(graphics, theme, x + 1, rowY, w - 5, 20, index, index == 2);
            var stack = new ItemStack(stacks.get(index));
            graphics.renderItem(stack, x + 3, rowY + 2);
            String count = counts[index][0] + " / " + counts[index][1];
            int countX = x + w - 9 - font.width(count);
            text(graphics, count, countX, rowY + 7,
                    counts[index][0] >= counts[index][1] ? OreColors.OK : OreColors.MISSING);
            // The item name is shortened to the space between x + 24 and 6 px before the
            // right-aligned count.
            text(graphics, OreText.shorten(font, stack.getHoverName().getString(), countX - 6 - (x + 24)), x + 24, rowY + 7, OreColors.WHITE);
        }
        // Viewport is visibleRows * 20 and content is five rows, 100 px. The last argument equals
        // one row height, matching the one-row shift applied through index.
        OrePainter.scrollbar(graphics, theme, x + w - 3, y + 1, visibleRows * 20, stacks.size() * 20, 20);
    }

    private void drawHexFields(GuiGraphics graphics, OreTheme theme, int x) {
        text(graphics, "Custom swatch, hex field", x, 8, OreColors.GRAY_40);
        var custom = OreVariant.custom(0x2E6BE5);
        OrePainter.iconButton(graphics, theme, x, 22, 36, 22, custom, OreState.DEFAULT, OreIcons.TICK);
        // The two fields differ only in their boolean. The second shows a partly typed value,
        // drawn by hand 7 px inside the field.
        OrePainter.field(graphics, theme, x + 40, 22, 80, 22, false);
        text(graphics, "#2E6BE5", x + 47, 30, OreColors.WHITE);
        OrePainter.iconButton(graphics, theme, x, 50, 36, 22, custom, OreState.HOVER, null);
        OrePainter.field(graphics, theme, x + 40, 50, 80, 22, true);
        text(graphics, "#2E6B", x + 47, 58, OreColors.WHITE);
    }

    /** The same widgets drawn with a custom three-color theme. */
    private void drawTinted(GuiGraphics graphics, int top) {
        OreTheme theme = TINTED;
        // Repaints everything from top to the screen bottom in the tinted interface color,
        // covering earlier drawing in that band.
        OrePainter.rect(graphics, 0, top, width, height - top, theme.gray80());
        text(graphics, String.format("Accent #%06X, buttons #%06X, interface #%06X", TINTED_COLORS[0], TINTED_COLORS[1], TINTED_COLORS[2]),
                10, top + 8, OreColors.GRAY_40);
        // The variant comes from the tinted theme, and column 3 stays free for the selected tab
        // drawn next.
        buttonRow(graphics, theme, top + 22, "Neutral", theme.neutral(), false);
        OrePainter.selectedTab(graphics, font, theme, COLUMNS[3], top + 22, 96, 22, OreIcons.CABLE, Component.literal("Cable"));
        drawNavBar(graphics, theme, 16, top + 52, 608);
        drawSelection(graphics, theme, 96, top + 84);
        OrePainter.listButton(graphics, font, theme, 336, top + 84, 112, 22, theme.buttons(), OreState.DEFAULT,
                null, Component.literal("Replaceable"), Component.empty(), OreIcons.CHEVRON);
        OrePainter.toggleSwitch(graphics, theme, 460, top + 88, true, OreState.DEFAULT);
        OrePainter.toggleSwitch(graphics, theme, 500, top + 88, false, OreState.HOVER);
        // Three visible rows, items 1 to 3, so the well is 62 px tall.
        drawMaterials(graphics, theme, 656, top + 22, 3);
    }

    /** Dropdown buttons with their open lists, including one in the tinted theme. */
    private void drawDropdowns(GuiGraphics graphics, OreTheme theme) {
        text(graphics, "Dropdown lists: hovered row, pressed row", 656, 8, OreColors.GRAY_40);
        List<Component> remove = List.of(Component.literal("None"), Component.literal("Replaceable"), Component.literal("All"));
        OrePainter.listButton(graphics, font, theme, 656, 22, 112, 22, theme.buttons(),
                OreState.DEFAULT, null, Component.literal("Replaceable"), Component.empty(), OreIcons.CHEVRON);
        // Each list starts at y 43, one pixel above the 22 px button's bottom edge, so the two
        // overlap. The int pair and flag vary per list; the header names hovered-row and
        // pressed-row cases.
        OrePainter.dropdownList(graphics, font, theme, 656, 43, 112, remove, 1, 0, false);
        List<Component> shapes = List.of(Component.literal("Cuboid"), Component.literal("Line"),
                Component.literal("Ellipsoid"), Component.literal("Cylinder"));
        OrePainter.listButton(graphics, font, theme, 780, 22, 112, 22, theme.buttons(),
                OreState.DEFAULT, null, Component.literal("Cuboid"), Component.empty(), OreIcons.CHEVRON);
        OrePainter.dropdownList(graphics, font, theme, 780, 43, 112, shapes, 0, 2, true);
        List<Component> tinted = List.of(Component.literal("None"), Component.literal("Replaceable"), Component.literal("All"));
        // Placed under the tinted "Replaceable" button, which drawTinted draws at 336, 500, again
        // with a one-pixel overlap. It uses TINTED instead of the passed theme and is drawn here
        // so the tinted band's fill does not cover it.
        OrePainter.dropdownList(graphics, font, TINTED, 336, 521, 112, tinted, 1, 2, false);
    }

    private void text(GuiGraphics graphics, String text, int x, int y, int color) {
        // All labels go through OreText.draw with this screen's font.
        OreText.draw(graphics, font, text, x, y, color);
    }
}
