package beldetia.util;

import beldetia.common.util.IntVector;
import beldetia.jchem.db.DatabaseSearchException;

import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a special class that is used as a bridge between the multithreading fingerprint search and the
 * user's thread.
 */
public class BlockingIntArrayQueue {
    private static final Logger logger = Logger.getLogger(BlockingIntArrayQueue.class.getName());
    /**
     * The initial capacity is 10240 hits.
     */
    private static final int INITIAL_CAPACITY = 10 << 10;

    /**
     * If search wants to notify the user of the new hits available, it checks hitArray.size() against nextNotifArraySize,
     * and if they are equal then it calls notifyAll().
     *nextNotifArraySize is set when the user calls getAvailableNewHitArray(arraySize).
     *During simple iterative fingerprint search, arraySize is -1 (set by <code>getLastAvailableHit</code> and <code>hasMoreHits</code>).
     */
    private int nextNotifArraySize = -1;

    /**
     * Integer structure that keeps the unread hits.
     */
    private IntVector hitArray = new IntVector(INITIAL_CAPACITY);
    /**
     * Shows if the search mechanism is running.
     */
    private boolean running = false;
    /**
     * Used when an error occurred during searching.
     * Set by <code>setError</code>.
     */
    private Throwable error;
    /**
     * Shows if the thread has been canceled.
     */
    private volatile boolean canceled = false;

    /**
     * Empties hitArray and resets the state for a new search.
     */
    public synchronized void start() {
        // Clears any hits left over from the previous search.
        hitArray.clear();
        nextNotifArraySize = -1;
        running = true;
        error = null;
        canceled = false;
    }

    /**
     * Adds an item to hitArray.
     *The cdId is added to the hitArray and notifies the user's thread by calling notifyAll()
     *if nextNotifArraySize is -1 or the size of the hit array is equal to it.
     *
     *@param cdId The cdId to be added to the hitArray.
     */
    public synchronized void add(int cdId) {
        hitArray.add(cdId);
        // -1 means a reader is waiting for any hit, so every add wakes it; otherwise readers are
        // woken only when the requested count is reached.
        if (nextNotifArraySize == -1 || hitArray.size() == nextNotifArraySize) {
            notifyAll();
        }
    }

    /**
    * Returns with an integer array of the available hits. While the search is running it waits until
    * at least <code>arraySize</code> hits are available.
    *After returning the array, the hitArray is emptied.
    *
    * @param arraySize The size of the required array. If it is not -1 then the search mechanism  reads the hits in bulk.
    * @return The the array of the hits, containing indexes of the molecules in the molecule vector.
    * @exception DatabaseSearchException
    *                if the search mechanism has stopped with an error.
    */
    public int[] getAvailableNewHits(int arraySize) throws DatabaseSearchException, InterruptedException {
        // The hit vector is replaced under the lock inside getAvailableNewHitArray, so the
        // conversion works on a vector no longer shared with the producer.
        return getAvailableNewHitArray(arraySize).toArray();
    }

    /**
    * Returns an integer vector of the available hits. While the search is running it waits until
    * at least <code>arraySize</code> hits are available.
    *After returning the vector, the hitArray is emptied.
    *
    * @param arraySize The size of the required array. If it is not -1 then the search mechanism  reads the hits in bulk.
    * @return The the array of the hits, containing indexes of the molecules in the molecule vector.
    * @exception DatabaseSearchException
    *                if the search mechanism has stopped with an error.
    */
    public synchronized IntVector getAvailableNewHitArray(int arraySize) throws DatabaseSearchException, InterruptedException {
        if (logger.isLoggable(Level.FINER))
            logger.finer("arraySize=" + arraySize);
        // With -1 the loop never waits, so all hits available now are returned immediately.
        nextNotifArraySize = arraySize;
        //wait until enough hits arrive or the search stops
        while (running && hitArray.size() < nextNotifArraySize) {
            wait();
        }
        if (logger.isLoggable(Level.FINER)) {
            if (!running)
                logger.finer("search is stopped");
            logger.finer("hitArray.size=" + hitArray.size());
        }
        // An error or a cancellation is reported only once the search has stopped.
        if (!running) {
            if (error != null){
                throw new DatabaseSearchException("Error", error);
            }
            if (canceled){
                throw new RuntimeException("Search has been cancelled");
            }
        }
        // The buffer is swapped instead of cleared so the returned vector is not touched by later
        // add() calls.
        IntVector old = hitArray;
        hitArray = new IntVector(INITIAL_CAPACITY);
        return old;
    }

    /**
     * Returns whether the hit vector contains more hits or no more hits are possible.
     * 
     * @return <code>true</code> if the hit vector contains more hits or
     * <code>false</code> if it is known that the search had stopped and all hits
     * have been retrieved.
     */
    public synchronized boolean hasMoreHits() throws InterruptedException {
        // Resets the bulk threshold so that the next add() wakes this waiter.
        nextNotifArraySize = -1;
        boolean hasMore = true;
        while (hitArray.size() == 0) {
            if (logger.isLoggable(Level.FINER)) {
                if (!running) {
                    logger.finer("search is stopped");
                }
                if (error != null) {
                    logger.finer("error: " + error.getMessage());
                }
                logger.finer("hitArray.size=" + hitArray.size());
            }
            // An error ends the wait even if stop() has not been called yet.
            if (!running || error != null) {
                hasMore = false;
                break;
            }
            wait();
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Returning " + hasMore + "...");
        }
        return hasMore;
    }

    /*
     * Removes and returns the next hit.
     */
    public synchronized int getNextHit() throws InterruptedException {
        if (!hasMoreHits()) {
            throw new NoSuchElementException();
        } else {
            // Removing from the front keeps hits in arrival order but shifts the remaining
            // elements.
            return hitArray.remove(0);
        }
    }

    /*
     * Removes and returns the last available hit.
     */
    public synchronized int getLastAvailableHit() throws InterruptedException {
        if (!hasMoreHits()) {
            throw new NoSuchElementException();
        } else {
            // Taking from the end returns hits newest first.
            return hitArray.removeLast();
        }
    }

    /**
     * <p>
     * Waits for the conclusion of the search. </p>
     */
    public synchronized void waitUntilSearchComplete() throws InterruptedException {
        while (running) {
            wait();
        }
    }

    /**
     * Sets the running flag to false and calls notifyAll()
     */
    public synchronized void stop() {
        running = false;
        // Wakes every waiter so it can see that running is false.
        notifyAll();
    }

    /**
     * Sets the error that is thrown by the getAvailableNewHitArray()
     * once the search has been stopped.
     */
    public synchronized void setError(Throwable e) {
        // Does not wake waiters; a stop() is needed for a reader to see the error.
        error = e;
    }

    /**
     * Cancels the search.
     */
    public void cancel() {
        // Not synchronized; the volatile flag is written before stop() takes the lock.
        canceled = true;
        stop();
    }

}
