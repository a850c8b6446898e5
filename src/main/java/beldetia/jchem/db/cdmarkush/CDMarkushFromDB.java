package beldetia.jchem.db.cdmarkush;

import beldetia.enumeration.supergraph.Supergraph;

/**
 * A Markush structure read from its stored form, with its supergraph.
 */
public class CDMarkushFromDB {

    private final Supergraph supergraph;

    /**
     * The same instance may be handed to several callers when the cache returns it.
     */
    public CDMarkushFromDB(Supergraph supergraph) {
        this.supergraph = supergraph;
    }

    public Supergraph getSupergraph() {
        return supergraph;
    }
}
