// Stand-in for Minecraft's Font: every glyph is 6 px wide (7 in bold), lines 9 px high; wrapping is done by whole words.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Measures and wraps text with fixed glyph widths instead of real font data. In this class a
 * section sign and the format code after it add two glyph widths to a plain string, while the real
 * Font skips legacy format codes when measuring.
 */
public class Font {
    public static final int GLYPH_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * GLYPH_WIDTH;
    }

    public int width(Component text) {
        int[] width = {0};
        walk(text, Style.EMPTY, (codePoint, style) -> width[0] += glyphWidth(style));
        return width[0];
    }

    public int width(FormattedCharSequence text) {
        int[] width = {0};
        text.accept((index, style, codePoint) -> {
            width[0] += glyphWidth(style);
            return true;
        });
        return width[0];
    }

    private static int glyphWidth(Style style) {
        return style.isBold() ? GLYPH_WIDTH + 1 : GLYPH_WIDTH;
    }

    /** The longest start of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / GLYPH_WIDTH)));
    }

    /**
     * Lines of at most maxWidth, keeping the styles: broken at the last space that fits (the space is
     * dropped), inside words longer than a line, and at line feeds.
     */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<Integer> codePoints = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        walk(text, Style.EMPTY, (codePoint, style) -> {
            codePoints.add(codePoint);
            styles.add(style);
        });
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (true) {
            int width = 0;
            int end = start;
            int lastSpace = -1;
            while (end < codePoints.size() && codePoints.get(end) != '\n') {
                int next = width + glyphWidth(styles.get(end));
                if (next > maxWidth && end > start) break;
                if (codePoints.get(end) == ' ') lastSpace = end;
                width = next;
                end++;
            }
            if (end < codePoints.size() && codePoints.get(end) == '\n') {
                lines.add(line(codePoints, styles, start, end));
                start = end + 1;
            } else if (end >= codePoints.size()) {
                lines.add(line(codePoints, styles, start, end));
                return lines;
            } else if (lastSpace > start) {
                lines.add(line(codePoints, styles, start, lastSpace));
                start = lastSpace + 1;
            } else {
                lines.add(line(codePoints, styles, start, end));
                start = end;
            }
        }
    }

    private static FormattedCharSequence line(List<Integer> codePoints, List<Style> styles, int start, int end) {
        List<FormattedCharSequence> runs = new ArrayList<>();
        int runStart = start;
        for (int i = start; i <= end; i++) {
            if (i == end || !styles.get(i).equals(styles.get(runStart))) {
                if (i > runStart) {
                    StringBuilder run = new StringBuilder();
                    for (int j = runStart; j < i; j++) run.appendCodePoint(codePoints.get(j));
                    runs.add(FormattedCharSequence.forward(run.toString(), styles.get(runStart)));
                }
                runStart = i;
            }
        }
        return FormattedCharSequence.composite(runs);
    }

    private interface StyledSink {
        void accept(int codePoint, Style style);
    }

    /** Each character of the component and its siblings, with the style it is drawn in. */
    private static void walk(Component component, Style parent, StyledSink sink) {
        Style style = component.getStyle().applyTo(parent);
        String own = component.plainCopy().getString();
        own.codePoints().forEach(codePoint -> sink.accept(codePoint, style));
        for (Component sibling : component.getSiblings()) walk(sibling, style, sink);
    }
}
