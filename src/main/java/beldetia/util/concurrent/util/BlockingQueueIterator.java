/*
 * Wraps a blocking queue so producers put objects in and a consumer reads them back through
 * hasNext and getNext, with close enqueueing an end marker.
 */
package beldetia.util.concurrent.util;

import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * BlockingQueueIterator is a <tt>ConcurrentIterator</tt> implementation wrapping an arbitrary BlockingQueue.
 */
public class BlockingQueueIterator implements OutputQueue, ConcurrentIterator {

    /**
     * Marks that no element is buffered yet.
     */
    private static final Object VOID = new Object();
    /**
     * Private end marker, so no object a caller puts can be mistaken for it.
     */
    private static final Object POISON = new Object();

    private BlockingQueue blockingQueue;
    private Object nextObject = VOID;

    public BlockingQueueIterator(BlockingQueue blockingQueue) {
        this.blockingQueue = blockingQueue;
    }

    public BlockingQueueIterator(int queueSize) {
        // Bounded by queueSize, so put blocks while the queue is full.
        blockingQueue = new LinkedBlockingQueue(queueSize);
    }

    public void put(Object obj) throws InterruptedException {
        blockingQueue.put(obj);
    }

    public void close() throws InterruptedException {
        blockingQueue.put(POISON);
    }    
    
    private void peekNext() throws InterruptedException {
        if (nextObject == VOID) {
            // take blocks until an element arrives; buffering it lets repeated hasNext calls avoid
            // consuming more.
            nextObject = blockingQueue.take();
        }
    }

    public boolean hasNext() throws InterruptedException, ExecutionException {
        peekNext();
        // POISON stays buffered, so later hasNext calls keep returning false without blocking.
        return !(nextObject == POISON);
    }

    public Object getNext() throws InterruptedException, ExecutionException {
        if (hasNext()) {
            // nextObject is reset to VOID, so the next getNext call takes the following element.
            Object result = nextObject;
            nextObject = VOID;
            return result;
        } else {
            throw new NoSuchElementException();
        }
    }
}
