package lu.zendarix.oreui;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The Ore widget set: bevelled buttons, tabs, switches, sliders, inset wells, the nav bar,
 * list rows, dropdown lists and tags. Stateless — pass in the {@link OreTheme} and the state
 * the widget is in.
 */
public final class OrePainter {

    /** Height of one option row in a {@link #dropdownList}. */
    public static final int DROPDOWN_ROW_HEIGHT = 18;

    public static final int LIST_ROW_HEIGHT = 20;

    private static final int LABEL_CAP = 7;

    private OrePainter() {}

    /**
     * Paints one bevelled panel — the stroke, the lip, the highlight, the face, and the sink
     * that hovering and pressing add — and returns the y where the highlight row starts.
     */
    public static int buttonFrame(GuiGraphics graphics, OreTheme theme, int x, int y, int w, int h,
            OreVariant variant, OreState state) {
        // Hovering sinks the whole frame 1px and pressing sinks it 2px, but the stroke's bottom
        // always stays at y + h, so the panel gets shorter instead of moving down.
        int sink = sink(state);
        // Layers are painted back to front and each one overwrites the last: stroke, lip,
        // highlight, face.
        rect(graphics, x, y + sink, w, h - sink, state == OreState.DISABLED ? OreColors.GRAY_50 : theme.gray100());
        // The lip is 2px tall at rest, 1px when hovered and 0px when pressed, so rect skips it
        // then. With h = 20 at rest it fills rows y+17 and y+18.
        rect(graphics, x + 1, y + h - 3 + sink, w - 2, 2 - sink, variant.lip(state));
        // The highlight ends exactly where the lip begins. With h = 20 at rest it spans y+1 to
        // y+16, and the face spans y+2 to y+15.
        rect(graphics, x + 1, y + 1 + sink, w - 2, h - 4, variant.highlight(state));
        rect(graphics, x + 2, y + 2 + sink, w - 4, h - 6, variant.face(state));
        // This is the highlight's top. labelY and the icon centring measure from it, so labels and
        // icons sink with the face.
        return y + 1 + sink;
    }

    /** An action button: the bevelled frame with a centred label. */
    public static void button(GuiGraphics graphics, Font font, OreTheme theme, int x, int y, int w, int h,
            OreVariant variant, OreState state, Component label) {
        int top = buttonFrame(graphics, theme, x, y, w, h, variant, state);
        // fit is all or nothing, so a label wider than w - 8 (4px a side) leaves the button blank
        // rather than showing part of it.
        String text = OreText.fit(font, label.getString(), w - 8, false);
        OreText.draw(graphics, font, text, x + (w - font.width(text)) / 2, labelY(top, h), variant.text(state));
    }

    /**
     * A hero button: like {@link #button}, but with a bold label, and a text shadow under
     * white labels so they stay legible on bright faces.
     */
    public static void heroButton(GuiGraphics graphics, Font font, OreTheme theme, int x, int y, int w, int h,
            OreVariant variant, OreState state, Component label) {
        int top = buttonFrame(graphics, theme, x, y, w, h, variant, state);
        // The label is measured in bold, so fitting and centring match the bold glyphs that are
        // drawn.
        String text = OreText.fit(font, label.getString(), w - 8, true);
        int color = variant.text(state);
        // The shadow is drawn only when the ink is opaque white (0xFFFFFFFF).
        OreText.drawBold(graphics, font, text, x + (w - OreText.width(font, text, true)) / 2, labelY(top, h),
                color, color == OreColors.WHITE);
    }

    /** An icon-only button. */
    public static void iconButton(GuiGraphics graphics, OreTheme theme, int x, int y, int w, int h,
            OreVariant variant, OreState state, @Nullable OreIcons icon) {
        int top = buttonFrame(graphics, theme, x, y, w, h, variant, state);
        if (icon != null) {
            // The icon is centred in the h - 4 band below the returned top, so it follows the
            // sink.
            icon.draw(graphics, x + (w - icon.width()) / 2, top + (h - 4 - icon.height()) / 2,
                    variant.text(state));
        }
    }

    /**
     * A button for lists — an optional leading icon, the label, and an optional trailing text
     * and icon on the right. The trailing text is omitted entirely when it would not fit
     * beside the whole label.
     */
    public static void listButton(GuiGraphics graphics, Font font, OreTheme theme, int x, int y, int w, int h,
            OreVariant variant, OreState state, @Nullable OreIcons icon, Component label, Component trailing,
            @Nullable OreIcons trailingIcon) {
        int top = buttonFrame(graphics, theme, x, y, w, h, variant, state);
        int color = variant.text(state);
        int ink = labelY(top, h);

        int left = x + 7;
        if (icon != null) {
            icon.draw(graphics, left, top + (h - 4 - icon.height()) / 2, color);
            // This 12px slot holds the leading icon plus its gap.
            left += 12;
        }
        int right = x + w - 7;
        if (trailingIcon != null) {
            right -= trailingIcon.width();
            trailingIcon.draw(graphics, right, top + (h - 4 - trailingIcon.height()) / 2, color);
            // This keeps a 5px gap between the trailing icon and whatever sits to its left.
            right -= 5;
        }
        String labelText = label.getString();
        String trailingText = trailing.getString();
        // The room tested is what is left after the whole label and a 5px gap. When the trailing
        // text is shown, the label therefore always fits the width that remains. A trailing text
        // that fails this check is still reported to the OreText listener as blanked.
        if (!trailingText.isEmpty()
                && !OreText.fit(font, trailingText, right - left - font.width(labelText) - 5, false).isEmpty()) {
            right -= font.width(trailingText);
            OreText.draw(graphics, font, trailingText, right, ink, color);
            right -= 5;
        }
        // With no trailing text shown, the label gets the full width and is blanked if it is still
        // too wide.
        OreText.draw(graphics, font, OreText.fit(font, labelText, right - left, false), left, ink, color);
    }

    /** A selected tab with an optional leading icon and a left-aligned label. */
    public static void selectedTab(GuiGraphics graphics, Font font, OreTheme theme, int x, int y, int w, int h,
            @Nullable OreIcons icon, Component label) {
        tabFrame(graphics, theme, x, y, w, h, OreColors.mix(theme.gray70(), 0.2), theme.gray80(), OreColors.WHITE);
        // The label is centred as a 7px line in the tab face, which runs h - 6 rows from y + 4.
        int labelY = y + 4 + (h - 6 - 7) / 2;
        int left = x + 7;
        if (icon != null) {
            icon.draw(graphics, left, y + 4 + (h - 6 - icon.height()) / 2, OreColors.WHITE);
            left += 12;
        }
        OreText.draw(graphics, font, OreText.fit(font, label.getString(), x + w - 7 - left, false),
                left, labelY, OreColors.WHITE);
    }

    /** A selected tab with a centred label. */
    public static void selectedTab(GuiGraphics graphics, Font font, OreTheme theme, int x, int y, int w, int h,
            Component label) {
        tabFrame(graphics, theme, x, y, w, h, OreColors.mix(theme.gray70(), 0.2), theme.gray80(), OreColors.WHITE);
        String text = OreText.fit(font, label.getString(), w - 8, false);
        OreText.draw(graphics, font, text, x + (w - font.width(text)) / 2, y + 4 + (h - 6 - 7) / 2, OreColors.WHITE);
    }

    /**
     * A tab with two looks: selected, it is a tab panel in the accent colours; unselected, it is
     * a plain button in the theme's button variant.
     */
    public static void toggleTab(GuiGraphics graphics, Font font, OreTheme theme, int x, int y, int w, int h,
            OreState state, boolean selected, Component label) {
        if (!selected) {
            // The unselected look is drawn from y and sinks with state. The selected look starts
            // 2px lower and ignores state.
            button(graphics, font, theme, x, y, w, h, theme.buttons(), state, label);
            return;
        }
        OreVariant accent = theme.accent();
        tabFrame(graphics, theme, x, y, w, h, OreColors.mix(accent.face(), 0.1), accent.face(), accent.text());
        String text = OreText.fit(font, label.getString(), w - 8, false);
        OreText.draw(graphics, font, text, x + (w - font.width(text)) / 2, y + 4 + (h - 6 - 7) / 2, accent.text());
    }

    private static void tabFrame(GuiGraphics graphics, OreTheme theme, int x, int y, int w, int h,
            int highlight, int face, int indicator) {
        // A tab has no lip and begins 2px below y. Its highlight's bottom row, y + h - 2, is where
        // the indicator is painted.
        rect(graphics, x, y + 2, w, h - 2, theme.gray100());
        rect(graphics, x + 1, y + 3, w - 2, h - 4, highlight);
        rect(graphics, x + 2, y + 4, w - 4, h - 6, face);
        // The indicator is 22px wide and centred. With w = 60 it spans x+19 to x+41.
        rect(graphics, x + (w - 22) / 2, y + h - 2, 22, 1, indicator);
    }

    /**
     * The toggle switch: a bevelled thumb beside a track that takes the accent colours when on,
     * the thumb shading with state.
     */
    public static void toggleSwitch(GuiGraphics graphics, OreTheme theme, int x, int y, boolean on, OreState state) {
        OreVariant accent = theme.accent();
        boolean disabled = state == OreState.DISABLED;
        int black = disabled ? OreColors.GRAY_50 : theme.gray100();
        int faceColor = disabled ? OreColors.GRAY_30 : on ? accent.face() : OreColors.GRAY_50;
        int highlight = disabled ? OreColors.GRAY_30 : on ? accent.highlight() : OreColors.mix(OreColors.GRAY_50, 0.2);
        // Both positions occupy 28px: a 13px track beside a 15px thumb, track left when on and
        // right when off.
        int trackX = on ? x : x + 15;

        rect(graphics, trackX, y + 2, 13, 13, black);
        // The track's inner layers are flush with the thumb's side, so the thumb's stroke serves
        // as the edge they share.
        rect(graphics, on ? x + 1 : trackX, y + 3, 12, 11, highlight);
        rect(graphics, on ? x + 2 : trackX, y + 4, 11, 9, faceColor);

        int thumbX = on ? x + 13 : x;
        int thumbFace = switch (state) {
            case DEFAULT, DISABLED -> OreColors.GRAY_30;
            case HOVER -> OreColors.GRAY_10;
            case PRESSED -> OreColors.GRAY_40;
        };
        int sink = sink(state);
        // The thumb repeats the buttonFrame bevel at 15px square, with its stroke bottom fixed at
        // y + 15 whatever the sink.
        rect(graphics, thumbX, y + sink, 15, 15 - sink, black);
        rect(graphics, thumbX + 1, y + 1 + sink, 13, 11,
                disabled ? OreColors.GRAY_30 : OreColors.mix(thumbFace, state == OreState.HOVER ? 0.6 : 0.4));
        rect(graphics, thumbX + 1, y + 12 + sink, 13, 2 - sink, disabled ? OreColors.GRAY_40 : OreColors.GRAY_60);
        rect(graphics, thumbX + 2, y + 2 + sink, 11, 9, thumbFace);
    }

    /** An inset well: a black stroke, a slab, and a shade along the top edge. */
    public static void well(GuiGraphics graphics, OreTheme theme, int x, int y, int w, int h) {
        rect(graphics, x, y, w, h, theme.gray100());
        rect(graphics, x + 1, y + 1, w - 2, h - 2, theme.gray90());
        // Drawn after the slab, the shade replaces the slab's top row.
        rect(graphics, x + 1, y + 1, w - 2, 1, theme.wellShade());
    }

    /** A {@link #well} turned into an input, with a white focus stroke. */
    public static void field(GuiGraphics graphics, OreTheme theme, int x, int y, int w, int h, boolean focused) {
        well(graphics, theme, x, y, w, h);
        if (focused) {
            // The focus stroke is painted over the well's own outer stroke.
            outline(graphics, x, y, w, h, OreColors.WHITE);
        }
    }

    /** Width a {@link #tag} of {@code label} measures — for laying tags out in a row. */
    public static int tagWidth(Font font, Component label) {
        // This adds 4px of padding a side, matching the x + 4 where tag writes the text.
        return font.width(label) + 8;
    }

    /**
     * A tag: a dark stroke, the fill, and the word written inside. Returns the width to
     * advance by.
     */
    public static int tag(GuiGraphics graphics, Font font, int x, int y, Component label, int fill) {
        int w = tagWidth(font, label);
        rect(graphics, x, y, w, 11, OreColors.GRAY_100);
        rect(graphics, x + 1, y + 1, w - 2, 9, fill);
        OreText.draw(graphics, font, label.getString(), x + 4, y + 2, OreColors.GRAY_100);
        return w;
    }

    /** A thin progress bar — the stroke, the track, and the fill in the accent's face. */
    public static void progressBar(GuiGraphics graphics, OreTheme theme, int x, int y, int w, double progress) {
        int face = theme.accent().face();
        rect(graphics, x, y, w, 8, theme.gray100());
        rect(graphics, x + 1, y + 1, w - 2, 6, theme.gray80());
        // Progress is clamped to [0, 1] and rounded. With w = 52 and 0.5 the fill is 25 of the 50
        // inner pixels. A NaN progress rounds to 0 and draws no fill.
        int filled = (int) Math.round((w - 2) * Math.min(1, Math.max(0, progress)));
        rect(graphics, x + 1, y + 1, filled, 6, face);
        // The top row of the fill is repainted with a 0.25 mix of the face.
        rect(graphics, x + 1, y + 1, filled, 1, OreColors.mix(face, 0.25));
    }

    /** A slider track with the accent fill and the slider-knob peeking above and below. */
    public static void slider(GuiGraphics graphics, OreTheme theme, int x, int y, int w, double progress,
            OreState state) {
        // The 8px bar sits 4px down, inside the 15px knob's span, so the knob sticks out above and
        // below it.
        progressBar(graphics, theme, x, y + 4, w, progress);

        boolean disabled = state == OreState.DISABLED;
        // The 9px knob travels over w - 9 so its right edge never passes x + w. With w = 100 and
        // full progress, knobX is x + 91.
        int knobX = x + (int) Math.round((w - 9) * Math.min(1, Math.max(0, progress)));
        int faceColor = switch (state) {
            case DEFAULT, DISABLED -> OreColors.GRAY_30;
            case HOVER -> OreColors.GRAY_10;
            case PRESSED -> OreColors.GRAY_40;
        };
        int sink = sink(state);
        rect(graphics, knobX, y + sink, 9, 15 - sink, disabled ? OreColors.GRAY_50 : theme.gray100());
        rect(graphics, knobX + 1, y + 1 + sink, 7, 11,
                disabled ? OreColors.GRAY_30 : OreColors.mix(faceColor, state == OreState.HOVER ? 0.6 : 0.4));
        rect(graphics, knobX + 1, y + 12 + sink, 7, 2 - sink, disabled ? OreColors.GRAY_40 : OreColors.GRAY_60);
        rect(graphics, knobX + 2, y + 2 + sink, 5, 9, faceColor);
    }

    /** The nav bar: a white hairline, the panel, a bold centred title, and a lip with an edge. */
    public static void navBar(GuiGraphics graphics, Font font, OreTheme theme, int x, int y, int w, Component title) {
        // The whole bar is 24px tall: a 21px panel, a 2px lip and a 1px edge. The white hairline
        // is drawn over the panel's top row.
        rect(graphics, x, y, w, 21, theme.nav());
        rect(graphics, x, y, w, 1, OreColors.WHITE);
        rect(graphics, x, y + 21, w, 2, theme.navLip());
        rect(graphics, x, y + 23, w, 1, theme.gray100());
        String text = title.getString();
        OreText.drawBold(graphics, font, text, x + (w - OreText.width(font, text, true)) / 2,
                y + 7, OreColors.GRAY_100, false);
    }

    /**
     * A dropdown list: a drop shadow, the framed panel, and one row per option — the hovered
     * row in the hover face, or the pressed face while pressed, and a tick on the selected row.
     * Paints on a raised layer so the list is drawn over the rest of the screen.
     */
    public static void dropdownList(GuiGraphics graphics, Font font, OreTheme theme, int x, int y, int w,
            List<Component> options, int selected, int hovered, boolean pressed) {
        OreVariant rows = theme.buttons();
        // The extra 2px is the one-pixel stroke above and below the rows. With no options only the
        // stroke is drawn.
        int height = options.size() * DROPDOWN_ROW_HEIGHT + 2;

        // Raised above the rest of the screen.
        graphics.pose().pushPose();
        // The z offset lifts the list over the rest of the screen. Push and pop keep the offset
        // from reaching later drawing.
        graphics.pose().translate(0.0F, 0.0F, 300.0F);
        // The shadow goes down before the panel so the panel covers all but its offset edge.
        rect(graphics, x + 2, y + 3, w, height - 1, OreColors.DROPDOWN_SHADOW);

        rect(graphics, x, y, w, height, theme.gray100());
        for (int i = 0; i < options.size(); i++) {
            int rowY = y + 1 + i * DROPDOWN_ROW_HEIGHT;
            // Only the hovered row changes with pressed. Pass an index outside the list, such as
            // -1, for no hover or no selection.
            rect(graphics, x + 1, rowY, w - 2, DROPDOWN_ROW_HEIGHT,
                    i != hovered ? rows.face() : pressed ? rows.pressedFace() : rows.hoverFace());
            if (i > 0) {
                // Every row after the first starts with a 1px separator in the pressed face.
                rect(graphics, x + 1, rowY, w - 2, 1, rows.pressedFace());
            }
            // This reserves 24px: 8px of left padding and the tick's column at x + w - 14.
            String text = OreText.fit(font, options.get(i).getString(), w - 24, false);
            OreText.draw(graphics, font, text, x + 8, rowY + 6, rows.text());
            if (i == selected) {
                OreIcons.TICK.draw(graphics, x + w - 14, rowY + 6, rows.text());
            }
        }
        graphics.pose().popPose();
    }

    /** One row of a list: alternating fill, or the hover fill for the hovered row. */
    public static void listRow(GuiGraphics graphics, OreTheme theme, int x, int y, int w, int h,
            int index, boolean hovered) {
        // Hover takes precedence over the stripes. Odd indices get gray90 and even ones
        // rowAlternate; a negative odd index also gets rowAlternate.
        rect(graphics, x, y, w, h, hovered ? theme.gray70()
                : index % 2 == 1 ? theme.gray90() : theme.rowAlternate());
    }

    /** A scrollbar: a 2px track, the thumb proportional to the visible part; nothing if all fits. */
    public static void scrollbar(GuiGraphics graphics, OreTheme theme, int x, int y, int height,
            int total, int scroll) {
        // total is the content height and height is the visible part.
        int scrollable = total - height;
        // Returning here also keeps the thumbY division from ever dividing by zero.
        if (scrollable <= 0) {
            return;
        }
        // The thumb is proportional but at least 8px. With height 100 and total 400 it is 25px,
        // and scroll 150 of 300 puts it at y + 37.
        int thumb = Math.max(8, height * height / total);
        int thumbY = y + (height - thumb) * Math.min(scrollable, Math.max(0, scroll)) / scrollable;
        rect(graphics, x, y, 2, height, theme.gray100());
        rect(graphics, x, thumbY, 2, thumb, OreColors.GRAY_30);
    }

    /** A 1px stroke around {@code (x,y,w,h)}. */
    public static void outline(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        rect(graphics, x, y, w, 1, color);
        rect(graphics, x, y + h - 1, w, 1, color);
        // The sides skip the top and bottom rows so no corner is painted twice, which would show
        // with translucent colours.
        rect(graphics, x, y + 1, 1, h - 2, color);
        rect(graphics, x + w - 1, y + 1, 1, h - 2, color);
    }

    /** The y a label sits on, given the top returned by {@link #buttonFrame}. */
    private static int labelY(int top, int h) {
        return top + (h - 4 - 7) / 2;
    }

    /** A filled rect; empty or negative sizes draw nothing. */
    public static void rect(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        // Callers rely on this to pass derived sizes such as 2 - sink or w - 4 that can reach zero
        // or below.
        if (w <= 0 || h <= 0) {
            return;
        }
        graphics.fill(x, y, x + w, y + h, color);
    }

    /** How many pixels a state pushes the face down. */
    private static int sink(OreState state) {
        // Default and disabled do not sink.
        return state == OreState.PRESSED ? 2 : state == OreState.HOVER ? 1 : 0;
    }
}
