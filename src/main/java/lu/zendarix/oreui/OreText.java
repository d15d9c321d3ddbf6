package lu.zendarix.oreui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/**
 * Text the way Ore handles it: fitted to the width it is given, in whole words, with every
 * trim reported to an optional listener.
 */
public final class OreText {

    /** The mark that says "there is more to this than what is shown". */
    public static final String ELLIPSIS = "...";

    /** Receives every text that had to be blanked or shortened. */
    public interface ShortenListener {
        /**
         * fit is true when the text was blanked, and shown is then empty. It is false when wrap
         * cut the text to an ellipsis, and shown is then the kept lines joined with " | ".
         */
        void shortened(boolean fit, String text, int width, String shown);
    }

    /**
     * This is a single static listener shared by every call.
     */
    private static @Nullable ShortenListener listener;

    private OreText() {}

    /** Sets the listener; {@code null} makes trims proceed silently. */
    public static void onShortened(@Nullable ShortenListener listener) {
        OreText.listener = listener;
    }

    /** The width a string occupies; bold text is measured with the bold style. */
    public static int width(Font font, String text, boolean bold) {
        return bold ? font.width(Component.literal(text).withStyle(ChatFormatting.BOLD)) : font.width(text);
    }

    /**
     * The text if it {@linkplain #width fits} {@code maxWidth}, otherwise an empty string. Never
     * a cut word.
     */
    public static String fit(Font font, String text, int maxWidth, boolean bold) {
        // This is all or nothing: the whole text fits or it is blanked and reported.
        if (width(font, text, bold) <= maxWidth) {
            return text;
        }
        report(true, text, maxWidth, "");
        return "";
    }

    /** The first line of the text, ending in an ellipsis if words had to be dropped. */
    public static String shorten(Font font, String text, int maxWidth) {
        List<String> lines = wrap(font, text, maxWidth, 1, false);
        // Text with no words gives an empty list, so this returns an empty string.
        return lines.isEmpty() ? "" : lines.get(0);
    }

    /**
     * Whole words across at most {@code maxLines} lines, each fitting {@code maxWidth}.
     *
     * <p>When the text does not fit, the last line carries an ellipsis. With {@code label} set,
     * text that does not fit is not shown at all and an empty list is returned.
     */
    public static List<String> wrap(Font font, String text, int maxWidth, int maxLines, boolean label) {
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : text.split(" ")) {
            // Empty pieces come from runs of spaces; skipping them rejoins words with single
            // spaces.
            if (word.isEmpty()) {
                continue;
            }
            String joined = line.isEmpty() ? word : line + ' ' + word;
            if (font.width(joined) <= maxWidth) {
                line = joined;
            } else if (!line.isEmpty() && lines.size() + 1 < maxLines && font.width(word) <= maxWidth) {
                lines.add(line);
                line = word;
            } else {
                return overflow(font, text, maxWidth, lines, line, label);
            }
        }
        if (!line.isEmpty()) {
            lines.add(line);
        }
        return lines;
    }

    /** Draws a string without a shadow. */
    public static void draw(GuiGraphics graphics, Font font, String text, int x, int y, int color) {
        graphics.drawString(font, text, x, y, color, false);
    }

    /** Draws a string in bold, optionally over a translucent black shadow one pixel down-right. */
    public static void drawBold(GuiGraphics graphics, Font font, String text, int x, int y, int color, boolean shadow) {
        MutableComponent bold = Component.literal(text).withStyle(ChatFormatting.BOLD);
        if (shadow) {
            graphics.drawString(font, bold, x + 1, y + 1, OreColors.TEXT_SHADOW, false);
        }
        graphics.drawString(font, bold, x, y, color, false);
    }

    /** Ends a wrap that ran out of room: labels show nothing, other text ends in an ellipsis. */
    private static List<String> overflow(Font font, String text, int maxWidth, List<String> lines, String line, boolean label) {
        if (label) {
            report(true, text, maxWidth, "");
            return List.of();
        }
        String last = line;
        // Whole words are dropped from the end until line plus ellipsis fits. With no space left,
        // lastIndexOf gives -1 and the line becomes empty.
        while (!last.isEmpty() && font.width(withEllipsis(last)) > maxWidth) {
            last = last.substring(0, Math.max(0, last.lastIndexOf(' ')));
        }
        // When not even one word fits with the ellipsis, no ellipsis line is added.
        if (!last.isEmpty()) {
            lines.add(withEllipsis(last));
        }
        report(false, text, maxWidth, String.join(" | ", lines));
        return lines;
    }

    /** The mark clings to the word's edge: trailing commas, semicolons and colons are dropped. */
    private static String withEllipsis(String text) {
        // For example, "red, blue," becomes "red, blue...".
        return text.replaceAll("[,;:]+$", "") + ELLIPSIS;
    }

    private static void report(boolean fit, String text, int maxWidth, String shown) {
        // Read once, so the null check and the call see the same listener.
        ShortenListener listener = OreText.listener;
        if (listener != null) {
            listener.shortened(fit, text, maxWidth, shown);
        }
    }
}
