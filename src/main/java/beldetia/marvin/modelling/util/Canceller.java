package beldetia.marvin.modelling.util;

/**
 * Tells a long calculation whether it should stop.
 */
public interface Canceller {

    /** Starts a new period (for example restarts a timeout). */
    void reset();

    /**
     * Polled before each candidate by MD and ConformationMatch. true means stop.
     */
    boolean isCancelled();
}
