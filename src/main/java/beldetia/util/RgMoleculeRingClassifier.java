package beldetia.util;

import beldetia.struc.MoleculeGraph;

/**
 * The methods defined in this interface make it possible to query for rgmolecule ring membership.
 * On RgMolecules, the ring membership of an atom or bond can depend on the parent walk through which it is reached,
 * so the result may be AMBIGUOUS. The optional int[] graph walk parameter specifies the walk to the atom and is used
 * to resolve such cases.
 */
public interface RgMoleculeRingClassifier {
    
    /**
     * GraphAlgorithm-like classify method for initializing the classifier on the Rgmolecule.
     */
    public void classify(MoleculeGraph graph);
    
    /**
     * Returns IN_RING, NOT_RING or AMBIGUOUS for the atom over all parent walks.
     */
    public RingMembership getRingmembershipOfAtom(int i);
    
    public RingMembership getRingmembershipOfBond(int i, int j);
    
    /**
     * graphWalkToAtom lists union indexes from the outer layer down to the atom, used only when
     * the plain answer is AMBIGUOUS.
     */
    public RingMembership getRingmembershipOfAtom(int i, int[] graphWalkToAtom);
    
    public RingMembership getRingmembershipOfBond(int i, int j, int[] graphWalkToAtom);
    
}
