package beldetia.util.concurrent.util;

import java.util.concurrent.TimeoutException;

/**
 * Timeout is a mutable value class representing a timed calculation.
 * <p>Depending on the work being done, a task may be able to detect timeouts itself.
 * If it can, this is by far preferred.
 * </p>
 */
public class Timeout {

    private long timeout;
    private long start;

    public Timeout(long timeout) {
        this.start = System.currentTimeMillis();
        this.timeout = timeout;
    }

    /**
     * Return the plain timeout value passed in c'tor
     * @return the plain timeout value
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * Return the remaining value of the desired timeout
     * @return the remaining value of the timeout
     * @throws java.util.concurrent.TimeoutException If timeout occured
     */
    public long getRestTimeout() throws TimeoutException {
        long now = System.currentTimeMillis();
        // Uses wall-clock time, so changes to the system clock shift the result. Example: timeout
        // 1000, 300 ms elapsed gives 700.
        long restTimeout = timeout - (now-start);
        // A result of exactly 0 is still returned instead of throwing.
        if (restTimeout < 0) {
            throw new TimeoutException();
        } else {
            return restTimeout;
        }
    }

}
