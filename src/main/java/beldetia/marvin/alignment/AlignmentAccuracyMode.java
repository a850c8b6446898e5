package beldetia.marvin.alignment;

/**
 * Accuracy of the alignment search: the number of starting orientations tried.
 */
public enum AlignmentAccuracyMode {
    /**
     * Alignment tries at most four orientations, so ACCURATE matches NORMAL there.
     */
    FAST(1), NORMAL(4), ACCURATE(12);

    private final int starts;

    AlignmentAccuracyMode(int starts) {
        this.starts = starts;
    }

    public int getStartCount() {
        return starts;
    }
}
