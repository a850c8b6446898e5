package beldetia.util.concurrent.util;

/**
 * The OutputQueue interface is the abstraction of a thread-safe queue. Multiple threads can put data into the queue
 * etc.
 */
public interface OutputQueue {

    /**
     * Implementations may block, for example when a bounded queue is full.
     */
    public void put(Object obj) throws InterruptedException;
    /**
     * Signals the end of output; consumers expect no more elements after it.
     */
    public void close() throws InterruptedException;
}
