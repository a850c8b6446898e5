/*
 * Contract for searching for a query molecule within a target molecule.
 */
package beldetia.util.search;

import beldetia.struc.Molecule;

public interface MolSearcher {

    void setQuery(Molecule mol);

    void setTarget(Molecule mol);

    int[] findNext() throws SearchException;

}
