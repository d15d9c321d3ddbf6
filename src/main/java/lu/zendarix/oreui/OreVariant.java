package lu.zendarix.oreui;

import java.util.List;

/**
 * An Ore surface — a flat face, the lighter highlight around it, the darker lip under its
 * bottom, and the ink that sits on it — in the four states a control can be in.
 */
public record OreVariant(int face, int hoverFace, int pressedFace, int highlight, int hoverHighlight,
        int pressedHighlight, int lip, int text) {

    public static final OreVariant PRIMARY = mixed(-12810969, -11360971, -13999076, 0.20, 0.20, 0.10,
            -14856941, OreColors.WHITE);
    public static final OreVariant SECONDARY = mixed(OreColors.GRAY_30, OreColors.GRAY_10, OreColors.GRAY_40, 0.40, 0.80, 0.20,
            OreColors.GRAY_60, OreColors.GRAY_100);
    /**
     * Its face, OreColors.GRAY_70, matches the default interface colour, so of() resolves that colour to
     * NEUTRAL.
     */
    public static final OreVariant NEUTRAL = neutral(OreColors.GRAY_60, OreColors.GRAY_70, OreColors.GRAY_80);
    public static final OreVariant DESTRUCTIVE = mixed(-3525066, -2142128, -4182739, 0.10, 0.10, 0.10,
            -5432035, OreColors.WHITE);
    /**
     * fixed variants use one highlight for all three states.
     */
    public static final OreVariant PURPLE = fixed(-9222683, -8038408, -10670906,
            -8038408, -11920212, OreColors.WHITE);
    /** Gold carries dark ink instead of white. */
    public static final OreVariant GOLD = fixed(-15317, -7819, -2384095,
            -9901, -5997782, OreColors.GRAY_100);
    public static final OreVariant ICE = fixed(-5442817, -4327937, -9379841,
            -3869186, -13394986, OreColors.GRAY_100);
    public static final OreVariant ORANGE = fixed(-23521, -18868, -34534,
            -9901, -2198237, OreColors.GRAY_100);

    /** The accents a picker offers. */
    public static final List<OreVariant> ACCENT_PRESETS =
            List.of(PRIMARY, PURPLE, GOLD, ICE, ORANGE);

    /** Colours that resolve to a fixed catalogue variant rather than a derivation. */
    private static final List<OreVariant> FIXED = List.of(PRIMARY, PURPLE, GOLD, ICE, ORANGE,
            SECONDARY, NEUTRAL);

    /** Resolves a colour to its catalogue variant by face, deriving one for any other colour. */
    public static OreVariant of(int rgb) {
        // Matching compares RGB only, ignoring alpha. The first variant in FIXED with that face
        // wins.
        for (OreVariant fixed : FIXED) {
            if ((fixed.face & 0xFFFFFF) == (rgb & 0xFFFFFF)) {
                return fixed;
            }
        }
        return custom(rgb);
    }

    /**
     * Derive a variant from one colour: lightness clamped for the face, shifted for hover,
     * pressed and lip, and dark or white ink by the face's luma.
     */
    public static OreVariant custom(int rgb) {
        double[] hsl = OreColors.hsl(rgb);
        // Clamping to [0.2, 0.7] keeps the shifts in range: hover reaches at most 0.79 and the lip
        // at least 0.05.
        double lightness = Math.min(0.7, Math.max(0.2, hsl[2]));
        int face = OreColors.fromHsl(hsl[0], hsl[1], lightness);
        int hover = OreColors.fromHsl(hsl[0], hsl[1], lightness + 0.09);
        int pressed = OreColors.fromHsl(hsl[0], hsl[1], lightness - 0.09);
        int lip = OreColors.fromHsl(hsl[0], hsl[1], lightness - 0.15);
        // The weights sum to 1000, so luma runs up to 255000. A face at or above 150000 gets dark
        // ink.
        int luma = 299 * ((face >> 16) & 0xFF) + 587 * ((face >> 8) & 0xFF) + 114 * (face & 0xFF);
        return new OreVariant(face, hover, pressed,
                OreColors.mix(face, 0.20), OreColors.mix(hover, 0.20), OreColors.mix(pressed, 0.10),
                lip, luma >= 150_000 ? OreColors.GRAY_100 : OreColors.WHITE);
    }

    /** A neutral variant built from three interface grays, with white ink. */
    static OreVariant neutral(int gray60, int gray70, int gray80) {
        // Hover uses gray60, pressed uses gray80, and the lip reuses gray80.
        return mixed(gray70, gray60, gray80, 0.20, 0.20, 0.20, gray80, OreColors.WHITE);
    }

    /** The face in {@code state}; disabled controls get a fixed light gray. */
    public int face(OreState state) {
        return switch (state) {
            case DEFAULT -> face;
            case HOVER -> hoverFace;
            case PRESSED -> pressedFace;
            // Disabled ignores the variant and is the same for every variant.
            case DISABLED -> OreColors.GRAY_30;
        };
    }

    public int highlight(OreState state) {
        return switch (state) {
            case DEFAULT -> highlight;
            case HOVER -> hoverHighlight;
            case PRESSED -> pressedHighlight;
            case DISABLED -> OreColors.GRAY_30;
        };
    }

    /** The lip; it only changes when disabled. */
    public int lip(OreState state) {
        return state == OreState.DISABLED ? OreColors.GRAY_40 : lip;
    }

    /** The ink; it only changes when disabled. */
    public int text(OreState state) {
        return state == OreState.DISABLED ? OreColors.GRAY_70 : text;
    }

    private static OreVariant mixed(int face, int hover, int pressed, double highlightMix, double hoverMix,
            double pressedMix, int lip, int text) {
        return new OreVariant(face, hover, pressed, OreColors.mix(face, highlightMix),
                OreColors.mix(hover, hoverMix), OreColors.mix(pressed, pressedMix), lip, text);
    }

    private static OreVariant fixed(int face, int hover, int pressed, int highlight, int lip, int text) {
        return new OreVariant(face, hover, pressed, highlight, highlight, highlight, lip, text);
    }
}
