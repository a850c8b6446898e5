package beldetia.jchem.db.cdmarkush;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;

import java.util.Arrays;

/**
 * Reads stored Markush structures (in any structure format MolImporter reads). With CACHELAST
 * the last source read and its result are kept, so reading the same bytes again is free.
 */
public class CDMarkushHandlerCache {

    public enum ThreadSafety { SYNCHRONIZED, NOTSYNCHRONIZED }

    public enum CacheBehavior { CACHELAST, NOCACHE }

    private final ThreadSafety safety;
    private final CacheBehavior behavior;
    private byte[] lastSource;
    private CDMarkushFromDB last;

    public CDMarkushHandlerCache(ThreadSafety safety, CacheBehavior behavior) {
        this.safety = safety;
        this.behavior = behavior;
    }

    /** @throws IllegalArgumentException if the bytes are not a readable structure */
    public CDMarkushFromDB parseWithCompatibleHandler(byte[] source) {
        // With NOTSYNCHRONIZED nothing is locked, so the cached fields must then be used from one
        // thread only.
        if (safety == ThreadSafety.SYNCHRONIZED) {
            synchronized (this) {
                return parse(source);
            }
        }
        return parse(source);
    }

    private CDMarkushFromDB parse(byte[] source) {
        // Compares contents, not references, so an equal copy of the last source also hits the
        // cache.
        if (behavior == CacheBehavior.CACHELAST && last != null && Arrays.equals(source, lastSource)) {
            return last;
        }
        try {
            CDMarkushFromDB r = new CDMarkushFromDB(new Supergraph(MolImporter.importMol(source)));
            if (behavior == CacheBehavior.CACHELAST) {
                // Cloned so that later writes to the caller's array cannot make a different
                // structure match the cached entry.
                lastSource = source.clone();
                last = r;
            }
            return r;
        } catch (MolFormatException e) {
            // Both checked failures become IllegalArgumentException. The previous cache entry is
            // left in place.
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (SupergraphException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
