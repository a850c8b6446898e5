/*
 * Marks stereo-relevant atoms using graph invariants computed for the whole molecule. Only atoms
 * with two to four bonds, all single or double, are checked. If every neighbour invariant, padded
 * with -1, differs, the atom is tetrahedral. Otherwise its single-bond neighbour invariants and
 * bond counts decide whether it is active. The result is two bit sets indexed by atom.
 */
package beldetia.core.calculations.stereo;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.BitSet;

/**
 * Class for searching active atoms and the atoms of which the spatial arrangement of their ligands doesn't change with rotation.
 *  It uses GRINVs of ligands.
 */
public final class ActiveAtomDetection {
	
	public static BitSet[] getActiveAtoms(MoleculeGraph m) {
		int atomCount = m.getAtomCount();
		
		int[] graphInvariants = new int[atomCount];
		
		//active atoms
		BitSet active = new BitSet(atomCount);
		//tetrahedral stereo atoms
		BitSet thStereo = new BitSet(atomCount);
		
		int[][] ctab = m.getCtab();
		int[] ligandGrinvs = new int[4];//single bond ligand grinvs
		int[] ligandGrinvsTH = new int[4];//4 ligand grinvs including double bonds
		m.getGrinv(graphInvariants, 3);
		
    	for (int i = 0; i < atomCount; i++) {
    		MolAtom atom = m.getAtom(i);
    		int bondCount = atom.getBondCount();
		
    		// Atoms with fewer than two or more than four bonds are never active or tetrahedral.
    		if (bondCount < 2 || bondCount > 4)
    			continue;

    		//notfound ligand grinv, just for safety...
    		for ( int j = bondCount; j < 4; j++) {
    			// Slots past the bond count hold -1, so a three-bonded atom compares its three
    			// real invariants plus -1.
    			ligandGrinvs[j] = -1;
    			ligandGrinvsTH[j] = -1;
    		}

    		int[] neighbors = ctab[i];
    		int doubleBondCount = 0;
    		int singleBondCount = 0;

    		boolean nonStereo = false;

    		for ( int j = 0; j < bondCount; j++) {
    			MolBond bond = atom.getBond(j);

    			int type = bond.getType();

    			if (type == 2) { // double bond
    				doubleBondCount++;
    				ligandGrinvsTH[j] = graphInvariants[neighbors[j]];
    			} else if (type == 1) { // single bond
    				ligandGrinvs[singleBondCount++] = graphInvariants[neighbors[j]];
    				ligandGrinvsTH[j] = graphInvariants[neighbors[j]];
    			} else {
    				// Any bond type other than 1 or 2 excludes the atom from both sets.
    				nonStereo = true;
    				break;
    			}
    		}

    		if (nonStereo) {
    			continue;
    		}

    		// Double-bond neighbours count here. An atom whose neighbours all differ is
    		// tetrahedral, and it is active only with at most one double bond.
    		if (fourGrinvDiff(ligandGrinvsTH)) {
    			thStereo.set(i);
    			if (doubleBondCount < 2) {
    				active.set(i);
    			}
    			continue;
    		}

    		if (isActiveAtom(ligandGrinvs, doubleBondCount, singleBondCount))
    			active.set(i);
    	}

    	// Index 0 holds the active atoms, index 1 the tetrahedral ones.
    	return new BitSet[] {active, thStereo};
	}
	
	private static boolean isActiveAtom(int[] ligandGrinvs, int doubleBondCount, int singleBondCount) {
		if (doubleBondCount == 0) {
			// With exactly three single bonds the fourth slot is -1, so for example {4,6,8,-1} is
			// active.
			if (singleBondCount == 3 && ligandGrinvs[0] != -1 && ligandGrinvs[1] != -1 && ligandGrinvs[2] != -1) {
				if (threeDifferent(ligandGrinvs)) {
					return true;
				}
			} else if (singleBondCount == 4) {
				if (threeDifferent(ligandGrinvs)) {
					return true;
				}
			}
		} else if (doubleBondCount == 1) {
			// One double bond plus one single-bonded neighbour is enough; with two single bonds,
			// their invariants must differ.
			if (singleBondCount == 1 && ligandGrinvs[0] != -1) {
				return true;
			} else if (singleBondCount == 2) {
				if (ligandGrinvs[0] != ligandGrinvs[1]) {
					return true;
				}
			}						
		}
		return false;
	}
	
	/**
	 * @return true if all four have different values
	 */
	private static boolean fourGrinvDiff(int[] grinvs) {
		return differentGrinv(grinvs, false);
	}
	
	/**
	 * @return true if three have different values
	 */
	private static boolean threeDifferent(int[] grinvs) {
		return differentGrinv(grinvs, true);
	}
	
	/**
	 * With three false, any equal pair fails. With three true, n counts equal pairs from 1 and
	 * fails once it passes 2, so one pair is allowed: {5,5,7,9} gives true, while {5,5,7,7} and
	 * {5,5,5,9} give false.
	 */
	private static boolean differentGrinv(int[] grinvs, boolean three) {
		int length = grinvs.length;
		int n = 1;
		for (int i = 0; i < length; i++) {
			final int v1 = grinvs[i];
			for (int j = i + 1; j < length; j++) {
				if (v1 == grinvs[j]) {
					if (!three) {
						return false;
					} else {
						n++;
						if (n > 2) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}
}
