package beldetia.util;

/** A task that can be cancelled. */
public interface Cancelable {
    /**
     * Implementations report the request through isCanceled().
     */
    void cancel();

    boolean isCanceled();
}
