package beldetia.util.cache;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;

/**
 * Cache for chemJep object.
 */
public class ChemJepCacheMolContext extends CachedPools {
    /**
     * One shared cache backs the static accessors below.
     */
    private static ChemJepCacheMolContext chemJepCache = new ChemJepCacheMolContext();
    private Evaluator evaluator;

    public ChemJepCacheMolContext() {
        // Called from the constructor, this raises the inherited default of 1000 items.
        setMaxSize(10000);
    }

    /**
     * Creates new JEP object.
     *
     * @param key the key to create the new pool item.
     *
     * @return JEP object.
     * @throws Exception if the expression could not be compiled
     */
    public Object createPoolItem(Object key) throws Exception {
        // The Evaluator is created lazily on first compile and then reused; this runs under the
        // cache lock, so only one thread creates it.
        if (evaluator == null) {
            evaluator = new Evaluator();
        }
        // Keys must be expression strings; any other key type fails the cast.
        final String expression = (String) key;
        return evaluator.compile(expression, MolContext.class);
    }

    /**
     * Gets JEP object from cache using <code>expression</code>.
     *
     * @param expression the expression
     *
     * @return JEP object from cache.
     *         new JEP object if key not found.
     *
     * @throws Exception if a new JEP object could not be created
     */
    public static ChemJEP getCreateChemJep(final String expression) throws Exception {
        return (ChemJEP) chemJepCache.getCreatePoolItem(expression);
    }

    /**
     * Puts JEP back to cache.
     *
     * @param expression the expression
     * @param chemJep the JEP object
     */
    public static void recycleChemJep(final String expression, final ChemJEP chemJep) {
        chemJepCache.recyclePoolItem(expression, chemJep);
    }
}
