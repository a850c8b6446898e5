package beldetia.sss.search;

import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.search.MolSearcher;

/**
 * Substructure search of standardized structures, the searcher that MolSearcherFactory loads:
 * copies of the query and the target are aromatized by the Standardizer and searched by
 * MolSearch. A hit gives for each query atom the index of the matching target atom (the copies
 * keep the atom order of the structures set).
 */
public class StandardizedMolSearch extends MolSearch implements MolSearcher {

    /**
     * One standardizer serves both sides, so query and target are aromatized the same way.
     */
    private final Standardizer standardizer = new Standardizer("aromatize");

    @Override
    public void setQuery(Molecule q) {
        // The copy keeps the caller's molecule from being aromatized.
        Molecule m = q.cloneMolecule();
        standardizer.setActiveGroup("query");
        standardizer.standardize(m);
        super.setQuery(m);
    }

    @Override
    public void setTarget(Molecule t) {
        Molecule m = t.cloneMolecule();
        standardizer.setActiveGroup("target");
        standardizer.standardize(m);
        super.setTarget(m);
    }

    public int[] findNext() throws beldetia.util.search.SearchException {
        try {
            SearchHit hit = findNextHit();
            return hit == null ? null : hit.getSingleHit();
        } catch (SearchException e) {
            // The search exception is passed on as the cause.
            throw new beldetia.util.search.SearchException(e);
        }
    }
}
