package beldetia.util.concurrent.util;

import java.util.concurrent.ExecutionException;

/**
 * ConcurrentIterator is the abstraction of a thread-safe or concurrent iterator. If the iterator implementation is thread-safe,
 * then multiple threads might call hasNext()/getNext() in any order, to retrieve the results. If the implementation is
 * merely concurrent, i.e. only 1 thread is expected to call the iterator methods, and the results get sent to a BlockingQueue,
 * then only 1 thread should retrieve the results via this iterator. The method descriptions of the implementation
 * makes the semantics of the iterator clear.
 *
 * <p>Note: the implementor PUBLIC contract is that when method hasNext() is called again after
 *  having returned false, then the next call to hasNext() should return false. A read after the end
 * should be anticipated. Therefore the returned value of false can be deemed final.
 * </p>
 */
public interface ConcurrentIterator<V> {

    /**
     * hasNext is a method like it is in an ordinary Iterator
     * @return true if there are more elements, false otherwise
     * @throws InterruptedException if the thread was interrupted while waiting for the next result
     * @throws ExecutionException if the calculation failed from where it tried to fetch the next result
     */
    public boolean hasNext() throws InterruptedException, ExecutionException;

    /**
     * getNext is a method like it is in an ordinary Iterator
     * @return the result
     * @throws InterruptedException if the thread was interrupted while waiting for the next result
     * @throws ExecutionException if the calculation failed from where it tried to fetch the next result
     * @throws java.util.NoSuchElementException if the iteration has no more elements
     */
    public V getNext() throws InterruptedException, ExecutionException;
}
