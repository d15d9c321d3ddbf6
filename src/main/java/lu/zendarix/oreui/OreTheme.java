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
     * OreColors.GRAY_70 is 0xFF48494A, so the default takes the exact-grays branch below.
     */
    public static final OreTheme DEFAULT = of(
            OreVariant.PRIMARY.face(),
            OreVariant.SECONDARY.face(),
            OreColors.GRAY_70);

    /**
     * Derive a theme from three colours. The accent and buttons resolve to variants; the
     * interface colour tints the grays — {@code 0x48494A} gives the default grays exactly.
     */
    public static OreTheme of(int accentRgb, int buttonsRgb, int interfaceRgb) {
        OreVariant accent = OreVariant.of(accentRgb);
        OreVariant buttons = OreVariant.of(buttonsRgb);
        // Alpha is ignored in the comparison.
        if ((interfaceRgb & 0xFFFFFF) == 0x48494A) {
            return new OreTheme(accent, buttons, OreVariant.NEUTRAL, OreColors.GRAY_60, OreColors.GRAY_70, OreColors.GRAY_80,
                    OreColors.GRAY_90, OreColors.GRAY_100, OreColors.NAV, OreColors.NAV_LIP, OreColors.WELL_SHADE, OreColors.ROW_ALTERNATE);
        }
        // Each gray keeps its baseline lightness and takes its hue and saturation from the
        // interface colour.
        double[] tint = OreColors.hsl(interfaceRgb);
        int gray60 = tint(tint, OreColors.GRAY_60);
        int gray70 = tint(tint, OreColors.GRAY_70);
        int gray80 = tint(tint, OreColors.GRAY_80);
        return new OreTheme(accent, buttons, OreVariant.neutral(gray60, gray70, gray80), gray60, gray70, gray80,
                tint(tint, OreColors.GRAY_90), tint(tint, OreColors.GRAY_100), tint(tint, OreColors.NAV), tint(tint, OreColors.NAV_LIP),
                tint(tint, OreColors.WELL_SHADE), tint(tint, OreColors.ROW_ALTERNATE));
    }

    /** The baseline's lightness in the target's hue and saturation. */
    private static int tint(double[] target, int baseline) {
        return OreColors.fromHsl(target[0], target[1], OreColors.hsl(baseline)[2]);
    }
}
