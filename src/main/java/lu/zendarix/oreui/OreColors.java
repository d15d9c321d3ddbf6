/*
 * Holds the packed ARGB colour palette used by the UI and a few colour helpers. mix lightens a
 * colour toward white, and hsl and fromHsl convert between packed colours and hue, saturation and
 * lightness in the 0..1 range. fromHsl always returns an opaque colour, so a round trip through
 * hsl loses the alpha.
 */
package lu.zendarix.oreui;

public final class OreColors {
    private OreColors() { }

    public static final int WHITE          = 0xFFFFFFFF;
    public static final int GRAY_10        = 0xFFF4F6F9;
    public static final int GRAY_30        = 0xFFD0D1D4;
    public static final int GRAY_40        = 0xFFB1B2B5;
    public static final int GRAY_50        = 0xFF8C8D90;
    public static final int GRAY_60        = 0xFF58585A;
    public static final int GRAY_70        = 0xFF48494A;
    public static final int GRAY_80        = 0xFF313233;
    public static final int GRAY_90        = 0xFF242425;
    public static final int GRAY_100       = 0xFF1E1E1F;

    public static final int NAV            = 0xFFE7E8EC;
    public static final int NAV_LIP        = 0xFFB1B2B6;
    /**
     * The top byte is alpha: 0x4D gives a semi-transparent black, while the 0xFF entries are
     * opaque.
     */
    public static final int TEXT_SHADOW    = 0x4D000000;
    public static final int OK             = 0xFF86D562;
    public static final int MISSING        = 0xFFF46D6D;
    public static final int WARN           = 0xFFFFE866;
    public static final int SUCCESS_TAG    = 0xFFA0E081;
    public static final int INFO_TAG       = 0xFF8CB3FF;

    public static final int WELL_SHADE     = 0xFF19191A;
    public static final int ROW_ALTERNATE  = 0xFF2A2A2B;
    public static final int DROPDOWN_SHADOW = 0x66000000;

    // Blend the RGB channels toward white by the given fraction (0 = unchanged, 1 = white). Alpha is preserved.
    public static int mix(int color, double towardWhite) {
        // The alpha byte is kept as is, and only the three colour bytes below it are blended.
        int alpha = color & 0xFF000000;
        // Each shift moves a channel into the low byte, and mixChannel masks with 0xFF, so higher
        // bits and sign extension are dropped. For example, mix(0xFF000000, 0.5) blends each
        // channel to 127.5, which rounds to 128 and gives 0xFF808080.
        int rgb = (mixChannel(color >> 16, towardWhite) << 16)
                | (mixChannel(color >> 8, towardWhite) << 8)
                | mixChannel(color, towardWhite);
        return alpha | rgb;
    }

    private static int mixChannel(int channel, double towardWhite) {
        int value = channel & 0xFF;
        double mixed = value * (1.0 - towardWhite) + 255.0 * towardWhite;
        return (int) Math.round(mixed);
    }

    // Packed 0..255 ARGB to {hue 0..1, saturation 0..1, lightness 0..1}.
    static double[] hsl(int color) {
        double r = ((color >> 16) & 0xFF) / 255.0;
        double g = ((color >> 8) & 0xFF) / 255.0;
        double b = (color & 0xFF) / 255.0;
        double max = Math.max(r, Math.max(g, b));
        double min = Math.min(r, Math.min(g, b));
        double delta = max - min;
        double hue = 0.0;
        double saturation = 0.0;
        double lightness = (max + min) / 2.0;
        if (delta > 0.0) {
            saturation = lightness > 0.5
                    ? delta / (2.0 - max - min)
                    : delta / (max + min);
            // Magenta 0xFFFF00FF has r = b = 1 and g = 0, so the r branch wins the tie. That gives
            // (0-1)/1 + 6 = 5, and 5/6 for the hue. Adding 6 when g < b keeps the hue from going
            // negative.
            if (max == r)      hue = ((g - b) / delta + (g < b ? 6 : 0)) / 6.0;
            else if (max == g) hue = ((b - r) / delta + 2.0) / 6.0;
            else               hue = ((r - g) / delta + 4.0) / 6.0;
        }
        return new double[] { hue, saturation, lightness };
    }

    // {hue 0..1, saturation 0..1, lightness 0..1} to packed opaque 0..255 ARGB.
    static int fromHsl(double hue, double saturation, double lightness) {
        // Only lightness is clamped, so the hue and saturation passed in are used as given.
        lightness = Math.min(1.0, Math.max(0.0, lightness));
        double q = lightness < 0.5
                ? lightness * (1.0 + saturation)
                : lightness + saturation - lightness * saturation;
        double p = 2.0 * lightness - q;
        // The red and blue channels sample the hue a third of a turn either side of green. For hue
        // 0, saturation 1 and lightness 0.5, q = 1 and p = 0, so red reads t = 1/3 and gives 255,
        // green reads t = 0 and gives 0, and blue wraps to 2/3 and gives 0, which is 0xFFFF0000.
        int r = hueChannel(p, q, hue + 1.0 / 3.0);
        int g = hueChannel(p, q, hue);
        int b = hueChannel(p, q, hue - 1.0 / 3.0);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static int hueChannel(double p, double q, double t) {
        // This wraps t into [0, 1) for inputs above -1, so hue - 1/3 at hue 0 becomes 2/3.
        t = (t + 1.0) % 1.0;
        double value;
        if (t < 1.0 / 6.0)      value = p + (q - p) * 6.0 * t;
        else if (t < 1.0 / 2.0) value = q;
        else if (t < 2.0 / 3.0) value = p + (q - p) * (2.0 / 3.0 - t) * 6.0;
        else                    value = p;
        return (int) Math.round(value * 255.0);
    }

}
