package beldetia.core.util.differ;

import beldetia.struc.MoleculeGraph;

import java.util.Collection;

/** Compares two structures. */
public interface Differ {

    /** The differences of the two graphs, null if they are equal. */
    Collection<DifferenceObject> diff(MoleculeGraph g1, MoleculeGraph g2);

    /** The first difference found, null if the graphs are equal. */
    DifferenceObject diffStopFirst(MoleculeGraph g1, MoleculeGraph g2);

    /**
     * True when no difference is found under the differ's settings.
     */
    boolean equals(MoleculeGraph g1, MoleculeGraph g2);
}
