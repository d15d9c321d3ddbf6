package lu.zendarix.oreui;

/**
 * The colours Ore paints with: the accent and button variants, the neutral variant, and the
 * interface grays, all derived from three colours.
 */
public record OreTheme(
        OreVariant accent,
        OreVariant buttons,
        OreVariant neutral,
        int gray60,
        int gray70,
        int gray80,
        int gray90,
        int gray100,
        int nav,
        int navLip,
        int wellShade,
        int rowAlternate) {

    /**
     * -12039862 is 0xFF48494A, so the default takes the exact-grays branch below.
     */
    public static final OreTheme DEFAULT = of(
            OreVariant.PRIMARY.face(),
            OreVariant.SECONDARY.face(),
            -12039862);

    /**
     * Derive a theme from three colours. The accent and buttons resolve to variants; the
     * interface colour tints the grays — {@code 0x48494A} gives the default grays exactly.
     */
    public static OreTheme of(int accentRgb, int buttonsRgb, int interfaceRgb) {
        OreVariant accent = OreVariant.of(accentRgb);
        OreVariant buttons = OreVariant.of(buttonsRgb);
        // Alpha is ignored in the comparison.
        if ((interfaceRgb & 0xFFFFFF) == 0x48494A) {
            return new OreTheme(accent, buttons, OreVariant.NEUTRAL, -10987430, -12039862, -13553101,
                    -14408667, -14803425, -1578772, -5131594, -15132390, -14013909);
        }
        // Each gray keeps its baseline lightness and takes its hue and saturation from the
        // interface colour.
        double[] tint = OreColors.hsl(interfaceRgb);
        int gray60 = tint(tint, -10987430);
        int gray70 = tint(tint, -12039862);
        int gray80 = tint(tint, -13553101);
        return new OreTheme(accent, buttons, OreVariant.neutral(gray60, gray70, gray80), gray60, gray70, gray80,
                tint(tint, -14408667), tint(tint, -14803425), tint(tint, -1578772), tint(tint, -5131594),
                tint(tint, -15132390), tint(tint, -14013909));
    }

    /** The baseline's lightness in the target's hue and saturation. */
    private static int tint(double[] target, int baseline) {
        return OreColors.fromHsl(target[0], target[1], OreColors.hsl(baseline)[2]);
    }
}
