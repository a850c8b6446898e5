package beldetia.core.calculations.stereo;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * Contains the temporary data of a possibly occurring stereocenter along the axis:
 * the axis atom and its two ligands, ordered by their atom indexes.
 */
class TempSAP{
	// ATOMS
	private MolAtom axisAtom = null;
	/**
	 * High and low refer to atom index, not to priority.
	 */
	private MolAtom ligandHigh = null;
	private MolAtom ligandLow = null;
	// INDICES
	private int axisAtomIndex = -1;
	private int ligandHighIndex = -1;
	private int ligandLowIndex = -1;
	
	public MolAtom getAxisAtom() { return axisAtom; }
	public MolAtom getLigandHigh() { return ligandHigh; }
	public MolAtom getLigandLow() { return ligandLow; }
	public int getAxisAtomIndex() { return axisAtomIndex; }
	public int getLigandHighIndex() { return ligandHighIndex; }
	public int getLigandLowIndex() { return ligandLowIndex; }
	
	/**
	 * Sets the given atom as the axis atom.
	 * 
	 * @param axisAtom atom to set
	 * @param m the molecule containing the atom
	 */
	public TempSAP(MolAtom axisAtom, MoleculeGraph m){
		this.axisAtom = axisAtom;
		axisAtomIndex = m.indexOf(axisAtom);
	}

	/**
	 * Sets the ligands of the temporary axis atom based on theirs indexes.
	 */
	public void setLigands(MoleculeGraph m, MolBond[] twoLigandBonds){
		// Needs at least two bonds, and both must touch the axis atom.
		int index1 = m.indexOf(twoLigandBonds[0].getOtherAtom(axisAtom));
		int index2 = m.indexOf(twoLigandBonds[1].getOtherAtom(axisAtom));

		// Equal indexes fall to the else branch, so both ligands become the same atom.
		if(index1 > index2) {
			ligandHigh = m.getAtom(index1);
			ligandHighIndex = index1;
			ligandLow = m.getAtom(index2);
			ligandLowIndex = index2;
		} else {
			ligandHigh = m.getAtom(index2);
			ligandHighIndex = index2;
			ligandLow = m.getAtom(index1);
			ligandLowIndex = index1;
		}
	}
}
