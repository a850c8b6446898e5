package beldetia.core.calculations.stereo;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoActivePart;
import beldetia.struc.TetrahedralStereoDescriptor;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;

/**
 * Detection of tetrahedral stereo atoms and their neighbors in a MoleculeGraph
 */

public class TetrahedralStereoDetection {
    


    /**
     * Calculates the tetrahedral stereocenters of the given molecule and stores the results in <code>descriptors</code> 
     * and deletes the calculated atoms from <code>activeAtomSet</code>.
     * 
     * @param activeAtomSet Set with stereobonds, atoms with stereo bonds. 
     * @param possibleTHAtomSet Set which possibly contains the tetrahedral atoms of the molecule.
     * @param molecule molecule
     * @param descriptors set that receives the stereo descriptors
     * (as {@link beldetia.struc.CIPStereoDescriptorIface CIPStereoDescriptorIface})
     */
    public void calculateTetrahedralDescriptors(BitSet activeAtomSet, 
                                       BitSet possibleTHAtomSet,
                                       MoleculeGraph molecule, 
                                       HashSet<CIPStereoDescriptorIface> descriptors) {

        // The connection table rows are copied below, so later changes to the molecule do not
        // alter stored descriptors.
        int[][] ctab = molecule.getCtab();

        for (int i = possibleTHAtomSet.nextSetBit(0); i >= 0; i = possibleTHAtomSet.nextSetBit(i+1)) {
            // Every candidate that passes is reported, even with unknown parity, and removed from
            // the active set so later steps skip it.
            if(isTHStereo(i,molecule)) {
            	descriptors.add(new TetrahedralStereoDescriptor(getLocalParity(molecule.getLocalParity(i)),
            			new StereoActivePart(i, Arrays.copyOf(ctab[i], ctab[i].length))));
    			activeAtomSet.clear(i);
            } 
        }
    }


    /**
     * Checks the atom if it's tetrahedral stereo.
     * 
     * @param index atom to check
     * @param m molecule which contains the atom
     * @return true if it's tetrahedral stereo, false otherwise
     */
    private boolean isTHStereo(int index,MoleculeGraph m) {
    	MolAtom activeAtom = m.getAtom(index);
        int doubleBondCount = 0;
        for(int i = 0; i < activeAtom.getBondCount(); i++) {
            // Bond type 2 is a double bond; triple or higher bonds reject the atom at once.
            if(activeAtom.getBond(i).getType() == 2) {
                doubleBondCount++;
                // only S (16), P (15) and N (7) may carry double bonds here,
                // and the double bonded ligand must be terminal or charged
                if(activeAtom.getAtno() != 16 && activeAtom.getAtno() != 15 && activeAtom.getAtno() != 7) return false;
                // At most two double bonds are allowed, and each must lead to a terminal or
                // charged ligand; getLigand(i) relies on ligand and bond order matching.
                if(doubleBondCount > 2 || (activeAtom.getLigand(i).getBondCount() != 1 && activeAtom.getLigand(i).getCharge() == 0)) {
                    return false;
                }                
            } else if(activeAtom.getBond(i).getType() > 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts the local parity to tetrahedral stereo value.
     * 
     * @param parity parity to convert
     * @return TetrahedralStereoValue that equivalents with the parity
     */
    private CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue getLocalParity(int parity){
        // Parity 3 maps to WIGGLY; any value outside 0 to 3 maps to UNKNOWN.
        switch (parity) {
        case 0:
            return CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN;
        case 1:
            return CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.ODD;
        case 2:
            return CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.EVEN;
        case 3:
            return CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.WIGGLY;
        default:
            return CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN;
        }
    }
}
