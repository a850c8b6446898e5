/*
 * Treats one bond, held by its index in a molecule, as a rigid part. Its end atom indices are
 * looked up from the molecule on every call, so they follow the molecule's current order.
 */
package beldetia.core.calculations.stereo;

import beldetia.struc.DPoint3;
import beldetia.struc.MoleculeGraph;

public class DoubleBondRigidPart implements RigidPart {
    
    private int bondIndex;
    private MoleculeGraph molecule;
    
    public DoubleBondRigidPart(int bondIndex,MoleculeGraph molecule) {
        this.bondIndex = bondIndex;
        this.molecule = molecule;
    }
    
    /**
     * Returns the other end of the bond, or -1 when atomIndex is not on this bond or when the
     * other end has only this one bond, as for a terminal atom.
     */
    public int getOppositeAtom(int atomIndex) {
        int facingAtomIdx;
        if (atomIndex == getAtomIndex1()) {
            facingAtomIdx = getAtomIndex2();
        } else if (atomIndex == getAtomIndex2()){
            facingAtomIdx = getAtomIndex1();
        } else {
            facingAtomIdx = -1;
        }
        return facingAtomIdx > -1 && molecule.getAtom(facingAtomIdx).getBondCount() > 1 ? facingAtomIdx : -1;
    }
    
    private int getAtomIndex2() {
        return molecule.indexOf(molecule.getBond(bondIndex).getAtom2());
    }
    
    private int getAtomIndex1() {
        return molecule.indexOf(molecule.getBond(bondIndex).getAtom1());
    }
    
    public boolean containsAtom(int atomIndex) {
        return getAtomIndex1() == atomIndex || getAtomIndex2() == atomIndex;
    }
    
    public void transform(DPoint3 v, int fromAtomIdx, int toAtomIdx) {
        
    }
    
    public boolean containsBond(int bondIndex) {
        return this.bondIndex == bondIndex;
    }
    
    /**
     * Two parts overlap when the other one contains this part's single bond.
     */
    public boolean hasCommonBond(RigidPart rigidPart) {
        return rigidPart.containsBond(bondIndex);
    }
}
