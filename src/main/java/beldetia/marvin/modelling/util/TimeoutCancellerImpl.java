package beldetia.marvin.modelling.util;

/**
 * Cancels when the time limit (milliseconds) has passed since the last reset().
 */
public class TimeoutCancellerImpl implements Canceller {

    private final long timeLimit;
    /**
     * The clock starts at construction, so reset() is needed only for later periods.
     */
    private long start = System.currentTimeMillis();

    public TimeoutCancellerImpl(long timeLimit) {
        this.timeLimit = timeLimit;
    }

    public void reset() {
        start = System.currentTimeMillis();
    }

    public boolean isCancelled() {
        // The test is strictly greater, so exactly timeLimit ms after the start is not yet
        // cancelled.
        return System.currentTimeMillis() - start > timeLimit;
    }
}
