package beldetia.sss.search;

/**
 * Options of a molecule search: the search options and the kind of hit indexes (0: indexes of
 * the target, 1: indexes of the expanded Markush structure).
 */
public class MolSearchOptions extends SearchOptions {

    private int hitIndexType = 0;

    /**
     * searchType is one of the SearchConstants values. The hit index type starts at 0.
     */
    public MolSearchOptions(int searchType) {
        super(searchType);
    }

    public void setHitIndexType(int t) { hitIndexType = t; }
}
