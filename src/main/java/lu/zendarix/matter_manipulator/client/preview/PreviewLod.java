package lu.zendarix.matter_manipulator.client.preview;

/// Preview rendering modes selected by block count.
enum PreviewLod {
    FULL,
    STATIC,
    SIMPLE,
    MASSIVE;

    /// Inclusive upper block counts: FULL ≤ 2k < STATIC ≤ 10k < SIMPLE ≤ 50k < MASSIVE.
    static final int FULL_LIMIT = 2_000;
    static final int STATIC_LIMIT = 10_000;
    static final int SIMPLE_LIMIT = 50_000;

    /// Picks the mode for a preview of this many blocks.
    static PreviewLod forBlocks(long blocks) {
        if (blocks <= FULL_LIMIT) return FULL;
        if (blocks <= STATIC_LIMIT) return STATIC;
        // blocks is a long, so counts beyond the int range still land in MASSIVE.
        return blocks <= SIMPLE_LIMIT ? SIMPLE : MASSIVE;
    }

    /**
     * Only the two smallest modes, up to 10,000 blocks, draw block models.
     */
    boolean usesModels() {
        return this == FULL || this == STATIC;
    }
}
