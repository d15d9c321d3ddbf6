package lu.zendarix.matter_manipulator.client.preview;

/** Policy for when translucent preview geometry is sorted. */
enum PreviewTranslucentSorting {
    COARSE;

    /** Translucent sections are sorted when compiled. */
    boolean sortAtCompile() { return true; }

    /** Thresholds are squared camera distances. */
    boolean shouldResort(double movedSq, double compiledDistanceSq) {
        // A resort happens after moving more than 2 blocks or 15% of the compiled distance. At 20
        // blocks (400 squared) the threshold is 9, so the camera must move more than 3 blocks.
        return movedSq > Math.max(4.0, compiledDistanceSq * 0.15 * 0.15);
    }

    /** Upper bound on resorts per frame. */
    static final int MAX_RESORTS_PER_FRAME = 2;
}
