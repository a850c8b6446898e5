package beldetia.util.cache;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * CachedPools: an utility class to associate and cache shared objects with other objects, e.g.
 * Pool of JEP-objects for expressions.
 * When multiple pool items exist for a key, cache can return any of these objects.
 */
public abstract class CachedPools {
    /**
     * Each key maps to a list that is never empty while in the map, except after getCreatePoolItem
     * leaves an emptied list behind for reuse.
     */
    private Map cache = new HashMap(); // Contains List<KeyedPoolItem> of items
    /**
     * Holds every cached item exactly once across all keys, in recycle order, so its size is the
     * cache size and index 0 is the eviction victim.
     */
    private List flatItemList = new LinkedList(); // Contains KeyedPoolItem items, used to track size. flatItemList.indexOf==0 means the LRU
    private int maxSize = 1000;

    /**
     * Returns pool item using <code>key</code>.
     * <em>Thread safe.</em>
     *
     * @param key key for getting pool item
     *
     * @return the pool item
     *
     * @throws Exception Most of the time the exception was thrown from the <code>createPoolItem()</code> method.
     */
    public Object getCreatePoolItem(Object key) throws Exception {
        Object poolItem = null;
        List pool = null;
        synchronized (cache) {
            pool = (List) cache.get(key);
            // An empty list can remain after a take, so emptiness is checked as well as null.
            if (pool != null && pool.size() != 0) {
                // if cache-pool exists, take its first entry
                KeyedPoolItem keyedPoolItem = (KeyedPoolItem) pool.get(0);
                if (keyedPoolItem == null) { // should not happen
                    poolItem = createPoolItem(key);
                } else {
                    // Taking an item removes it from the cache entirely; the caller owns it until
                    // it is recycled. The emptied list is kept so the next recycle can reuse it.
                    poolItem = keyedPoolItem.removeFromCache(false);
                }
            } else {
                // Creation runs while holding the cache lock, so a slow createPoolItem blocks
                // every other caller of this cache.
                poolItem = createPoolItem(key);
            }
        }
        // Doesn't put anything back to cache.
        return poolItem;
    }

    /**
     * Puts pool item back in cache.
     * <em>Thread safe.</em>
     *
     * @param key associated key
     * @param poolItem pool item
     */
    public void recyclePoolItem(Object key, Object poolItem) {
        synchronized (cache) {
            // Evicting before adding keeps size at most maxSize; with maxSize 1000 and 1000 items,
            // one is dropped and the new one brings it back to 1000.
            if (size() + 1 > maxSize) {
                removeLru();
            }
            List pool = (List) cache.get(key);
            if (pool == null) {
                pool = new LinkedList();
                cache.put(key, pool);
            }
            KeyedPoolItem keyedPoolItem = new KeyedPoolItem(key, poolItem);
            pool.add(keyedPoolItem); // The new entry is the MRU item
            flatItemList.add(keyedPoolItem);
        }
    }

    /**
     * Sets the maximum size pool.
     *
     * @param newMaxSize new maximum size of the pool.
     */
    public void setMaxSize(int newMaxSize) {
        if (newMaxSize < 1) {
            throw new IllegalArgumentException("" + newMaxSize);
        }
        synchronized (cache) {
            maxSize = newMaxSize;
            // Lowering the limit evicts the oldest items until the size fits, e.g. 4 items with a
            // new limit of 2 evicts the first two recycled.
            while (newMaxSize < size()) {
                removeLru();
            }
        }
    }

    public int getMaxSize() {
        return maxSize;
    }

    /**
     * Callers hold the cache lock and ensure flatItemList is not empty.
     */
    private void removeLru() {
        KeyedPoolItem oldest = (KeyedPoolItem) flatItemList.get(0);
        oldest.removeFromCache(true);
    }

    /**
     * Returns the size of the pool.
     *
     * @return the pool size
     */
    public int size() {
        return flatItemList.size();
    }

    /**
     * Creates new shared object using <code>key</code>.
     *
     * @param key the key to create the new pool item.
     * @return the new pool item
     * @throws Exception if the pool item could not be created
     */
    protected abstract Object createPoolItem(Object key) throws Exception;



    // ===========================================================

    /**
     * Pool item together with its key.
     */
    private class KeyedPoolItem {
        private Object poolKey;
        private Object poolItem;
        private KeyedPoolItem(Object poolKey, Object poolItem) {
            this.poolKey = poolKey;
            this.poolItem = poolItem;
        }

        /**
         * Caller must hold the cache lock. Eviction passes true so keys with no items left are
         * dropped from the map.
         */
        private Object removeFromCache(boolean removeEmptyParentPool) {
            List parentPool = (List) cache.get(poolKey);
            // Identity equality makes remove find this exact wrapper even when two wrappers hold
            // equal items under one key.
            if (! parentPool.remove(this)) {
                throw new IllegalStateException(this + " is not contained in " + parentPool);
            }
            if (removeEmptyParentPool && parentPool.size() == 0) {
                cache.remove(poolKey);
            }
            flatItemList.remove(this);
            return poolItem;
        }

        /**
         * Reference equality ensures list removal never removes a different wrapper holding an
         * equal item.
         */
        public boolean equals(Object obj) {
            return this == obj;
        }
    }



    // ============================================================
    // MAIN
    // ============================================================

/* CHECKSTYLE:OFF */
    public static void main(String[] args) throws Exception {
        CPA cpa = CPA.cache;
        String key = "First";
        String s = (String) cpa.getCreatePoolItem(key);
        trace("Got " + s);
        String s1 = (String) cpa.getCreatePoolItem(key);
        trace("Got " + s1);
        String s2 = (String) cpa.getCreatePoolItem("Second");
        trace("Got " + s2);
        String s3 = (String) cpa.getCreatePoolItem("Second");
        trace("Got " + s3);

        cpa.recyclePoolItem("Second", s3);
        cpa.recyclePoolItem("Second", s2);
        cpa.recyclePoolItem(key, s);
        cpa.recyclePoolItem(key, s1);

        // Four items are cached here, so this evicts the two "Second" items recycled first.
        cpa.setMaxSize(2);
        cpa.printSize();

        s2 = (String) cpa.getCreatePoolItem("Second");
        trace("Got " + s2);
        s1 = (String) cpa.getCreatePoolItem(key);
        trace("Got " + s1);
        cpa.recyclePoolItem("First", s1);
        cpa.recyclePoolItem("Second", s2);
        // Same limit again with two items cached, so nothing is evicted.
        cpa.setMaxSize(2);
        cpa.printSize();
    }

    /**
     * Writes the class name and size to std error. Use only for debugging.
     */
    public void printSize() {
        trace(this.getClass().getName() + ": size=" + size());
    }

    private static void trace(String message) {
        System.err.println(message);
    }

    private static class CPA extends CachedPools {
        public static CPA cache = new CPA();
        protected Object createPoolItem(Object key) throws Exception {
            return new String(key.toString());
        }
    }
/* CHECKSTYLE:ON */
}
