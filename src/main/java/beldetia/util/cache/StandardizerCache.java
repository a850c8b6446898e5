package beldetia.util.cache;

import beldetia.reaction.Standardizer;

/**
 * Caches Standardizer object<br>
 *
 */
public class StandardizerCache extends CachedPools {
    private static StandardizerCache standardizerCache = new StandardizerCache();

    /**
     * Gets Standardizer from cache.
     *
     * @param key a standardizer configuration string. May be null or empty.
     *
     * @return null if <code>key</code> is null, empty or "null"
     * @throws Exception if a new Standardizer could not be created
     */
    public Object getCreatePoolItem(Object key) throws Exception {
        final String stdrConfig = (String) key;
        // Null, empty and the literal string "null" mean no standardization, so no Standardizer is
        // built or cached for them.
        if (stdrConfig != null && stdrConfig.length() > 0 && !stdrConfig.equals("null")) {
            return super.getCreatePoolItem(key);
        }
        return null;
    }

    /**
     * Creates an object using <code>key</code>.
     * No empty checked needed because this method is called from {@link #getCreatePoolItem}
     * which is doing the check.
     *
     * @param key standardizer configuration string
     *
     * @return Standardizer
     * @throws Exception if the Standardizer could not be created
     */
    public Object createPoolItem(Object key) throws Exception {
        // Reached only through the override above, so the configuration here is never null, empty
        // or "null".
        final String stdrConfig = (String) key;
        return new Standardizer(stdrConfig);
    }

    /**
     * Returns Standardizer from cache using <code>config</code>.
     * Returns null if <code>config</code> is null or empty.
     *
     *
     * @param config standardizer configuration string
     *
     * @return Standardizer object from cache.
     *         A new Standardizer object just created if key not found.
     *
     * @throws Exception if a new Standardizer could not be created
     */
    public static Standardizer getCreateStandardizer(final String config) throws Exception {
        return (Standardizer) standardizerCache.getCreatePoolItem(config);
    }

    /**
     * Returns Standardizer object into cache.
     *
     * @param config standardizer configuration string
     * @param standardizer Standardizer
     */
    public static void recycleStandardizer(final String config, final Standardizer standardizer) {
        // No key check is done here, so recycling under a null key still stores an entry.
        standardizerCache.recyclePoolItem(config, standardizer);
    }
}
