package beldetia.util.concurrent.processors.pooledwu.inputadapt;

import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.util.AbstractWorkUnit;
import beldetia.util.concurrent.util.LogUtil;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * PoolingInpAcceptorWorkUnit is a <tt>WorkUnit</tt> implementation which retrieves work units from its pool
 * and runs them on its input, returning them to the pool afterwards. This avoids constant
 * creation & destruction of work units.
 */
public class PoolingInpAcceptorWorkUnit extends AbstractWorkUnit {

    private static final Logger logger = LogUtil.getLogger(PoolingInpAcceptorWorkUnit.class);

    // constructor parameters
    private WorkUnitPool workUnitPool;
    private Class workUnitClass;

    public PoolingInpAcceptorWorkUnit(WorkUnitPool pool, Class workUnitClass) {
        if (pool == null) {
            throw new NullPointerException();
        }
        this.workUnitPool = pool;
        this.workUnitClass = workUnitClass;
    }

    public Object process(Object input) throws Exception {
        try {
            // A pooled unit is reused only after its call completes; if call throws, the unit is
            // not returned to the pool and a later get creates a fresh one.
            WorkUnit wu = workUnitPool.get();
            wu.setInput(input);
            Object result = wu.call();
            // Returning to the pool only on success keeps units that may be in a broken state out
            // of reuse.
            workUnitPool.put(wu);
            return result;

        } catch (Throwable throwable) {
            logger.log(Level.SEVERE, "Error", throwable);
            throw new ExecutionException(throwable);
        }
    }

    // --- WorkUnitPool implementations -----------------------------------------------------------------------

    /**
     * The no-cache mode of WorkUnit creation. Every call to get() will result in creating a new instance
     * through the work unit factory.
     */
    public static class Nopool implements WorkUnitPool {

        private WorkUnitFactory workUnitFactory;

        public Nopool() {
        }

        /**
         * Fails with NullPointerException if setWorkUnitFactory was never called.
         */
        public WorkUnit get() throws Exception {
            return workUnitFactory.createWorkUnit();
        }

        public Iterator iterator() {
            throw new UnsupportedOperationException();
        }

        /**
         * Units are dropped here, so every get creates a new instance.
         */
        public void put(WorkUnit wu) throws Exception {
        }

        public void setWorkUnitFactory(WorkUnitFactory workUnitFactory) {
            this.workUnitFactory = workUnitFactory;
        }

        public int size() {
            return 0;
        }
    }

    /**
     * The simple cache implementation. The pool is large enough to hold as many work units as you push into it.
     * So if you ask for 10000 work units and then store them, you will end up with 10000 work units in the cache.
     *
     * WARNING: do not use for larger problem sizes!
     */
    public static class SimplePool implements WorkUnitPool {

        private WorkUnitFactory workUnitFactory;
        private ConcurrentLinkedQueue pool = new ConcurrentLinkedQueue();
        /**
         * Never incremented, so the cleanup log always reports zero.
         */
        private int createCount;

        public SimplePool() {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(getClass().getName() + " instance is being created...");
            }
        }

        public void cleanup() {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Simplepool.cleanup: createCount=" + createCount + ", pool.size()=" + pool.size());
            }
            this.pool.clear();
        }

        public WorkUnit get() throws Exception {
            WorkUnit wu = null;
            // poll is non-blocking; an empty pool falls through to creating a new unit, so get
            // never waits.
            wu = (WorkUnit)pool.poll();
            if (wu == null) {
                // Needs the factory set beforehand, otherwise this throws NullPointerException.
                wu = workUnitFactory.createWorkUnit(); 
            }
            return wu;
        }

        public int size() {
            // ConcurrentLinkedQueue.size walks the whole queue and is only a snapshot under
            // concurrent use; the lock does not make it exact against lock-free add and poll.
            synchronized (pool) {
                return pool.size();
            }
        }

        public void put(WorkUnit wu) {
            // The queue is unbounded, so every unit put here is kept until cleanup.
            pool.add(wu);
        }

        public void setWorkUnitFactory(WorkUnitFactory workUnitFactory) {
            this.workUnitFactory = workUnitFactory;
        }

        public Iterator iterator() {
            return pool.iterator();
        }
    }

    /**
     * The ring bucket pool implemention. There are 16 pools.
     */
    public static class RingBucketPool implements WorkUnitPool {
        /**
         * Spreading units over 16 queues divides contention between threads.
         */
        private final int bucketCount = 16;
        private SimplePool[] buckets = new SimplePool[bucketCount];

        private int count;

        public RingBucketPool() {
            for (int i=0; i<bucketCount; i++) {
                buckets[i] = new SimplePool();
            }
        }

        private SimplePool getNextBucket() {
            // count is unsynchronized, so concurrent calls may pick the same bucket. Math.abs
            // keeps the index non-negative up to Integer.MIN_VALUE, whose absolute value stays
            // negative; MIN_VALUE % 16 is 0, so the index stays in range.
            int rndIdx = Math.abs(count++) % bucketCount;
            return buckets[rndIdx];
        }

        public void cleanup() {
            for (int i=0; i<bucketCount; i++) {
                this.buckets[i].cleanup();
            }
        }

        public WorkUnit get() throws Exception {
            return getNextBucket().get();
        }

        public void setWorkUnitFactory(WorkUnitFactory workUnitFactory) {
            for (int i=0; i<bucketCount; i++) {
                buckets[i].setWorkUnitFactory(workUnitFactory);
            }
        }

        public Iterator iterator() {
            return new SimplePoolArrayIterator(buckets);
        }

        /**
         * Putting into the currently smallest bucket keeps the buckets roughly balanced. The sizes
         * are read without locking, so the choice is approximate.
         */
        public void put(WorkUnit wu) throws Exception {
            int idxMinSize = 0;
            int minSize = Integer.MAX_VALUE;
            for (int i=0; i<bucketCount; i++) {
                int size = buckets[i].size();
                if (size < minSize) {
                    minSize = size;
                    idxMinSize = i;
                }
            }
            buckets[idxMinSize].put(wu);
        }

        public int size() {
            int size = 0;
            for (int i=0; i<bucketCount; i++) {
                size += buckets[i].size();
            }
            return size;
        }
    }

    /**
     * An ad hoc iterator implementation for RingBucketPool. It chains the iterators of the pools in the
     * given array. This implementation is not suitable for using with multiple iterator instances
     */
    private static class SimplePoolArrayIterator implements Iterator {

        private SimplePool[] buckets;
        private int currentBucketIdx;
        private Iterator currentBucketIterator;

        public SimplePoolArrayIterator(SimplePool[] sca) {
            this.buckets = sca;
        }

        /**
         * Walks forward past empty buckets; once it returns false at the last bucket it keeps
         * returning false.
         */
        public boolean hasNext() {
            if (currentBucketIterator == null) {
                currentBucketIterator = buckets[currentBucketIdx].iterator();
            }
            if (!currentBucketIterator.hasNext()) {
                if (currentBucketIdx+1>=buckets.length) {
                    return false;
                }
                currentBucketIdx++;
                currentBucketIterator = buckets[currentBucketIdx].iterator();
                // Recursion depth is at most the number of buckets.
                return hasNext();
            } else {
                return true;
            }
        }

        public Object next() {
            if (hasNext()) {
                return currentBucketIterator.next();
            } 
            throw new NoSuchElementException();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
