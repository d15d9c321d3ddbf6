package lu.zendarix.oreui;

/** The four interaction states every Ore control is drawn in. */
public enum OreState {
    DEFAULT,
    /**
     * OrePainter and OreVariant switch over these without a default branch, so a new constant must
     * be handled in each.
     */
    HOVER,
    PRESSED,
    DISABLED
}
