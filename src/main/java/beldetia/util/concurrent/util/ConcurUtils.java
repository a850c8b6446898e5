package beldetia.util.concurrent.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * ConcurUtils is a utility class for various purpose.
 */
public class ConcurUtils {

    // --- cannot be instantiated -----------------------------------------------------------------------------

    private ConcurUtils() {
    }

    /**
     * xorShift makes a fast although not-so-perfect random number generator.
     */
    public static int xorShift(int y) {
        // Shift sequence 6, 21, 7. A zero input always returns zero, so callers should seed with a
        // nonzero value.
        y ^= y << 6;
        // Arithmetic shift, so the sign bit is spread into the high bits for negative values.
        y ^= y >> 21;
        y ^= y << 7;
        return y;
    }

    /**
     * cancelTask is a tiny helper method to make the Future cancel API less messy. 
     * @param future    the future
     * @param canInterrupt true to allow interrupting the running thread, false otherwise
     * @param reapResult   fetch the result of the work unit if it could not be cancelled
     * @param timeout      how long you want to wait
     * @return  true if successful cancellation, false if the future could not be cancelled
     * @throws InterruptedException if thread was interrupted waiting for result
     * @throws ExecutionException   if the execution failed
     * @throws TimeoutException    if timeout occured
     */
    public static boolean cancelTask(Future future, boolean canInterrupt, boolean reapResult, Timeout timeout) throws InterruptedException, ExecutionException, TimeoutException {
        // cancel returns false when the task has already completed or been cancelled.
        if (!future.cancel(canInterrupt)) {
            if (reapResult) {
                // The result is discarded; this call only surfaces an ExecutionException or
                // TimeoutException, or waits for the task to finish.
                future.get(timeout.getRestTimeout(), TimeUnit.MILLISECONDS);                                                        
            }
            return false;
        } else {
            return true;
        }
    }
}
