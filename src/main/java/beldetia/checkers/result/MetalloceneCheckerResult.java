/*
 * Extends the base result with the five-membered rings and the metal atoms of a metallocene, each
 * held as atom lists. convert first remaps the base atoms and bonds. It then rebuilds every ring
 * and the metal list through the same atom map, so all atom references point into the converted
 * molecule. Equality and hashing add both lists to the base comparison.
 */
package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

public class MetalloceneCheckerResult extends DefaultStructureCheckerResult {
	
	/**
	 * five long rings of metallocehe
	 */
	private List<List<MolAtom>> fiveLongRings;
	
	/**
	 * metal atoms of the metalloceen
	 */
	private List<MolAtom> metalAtoms;
	
	/**
	 * Unlike the base lists, fiveLongRings and metalAtoms get no empty-list default. convert
	 * iterates over both, so they must be non-null before it is called.
	 */
	public MetalloceneCheckerResult(StructureChecker source, 
			List<MolAtom> atoms, 
			List<MolBond> bonds,
			StructureCheckerErrorType errorType, 
			Molecule molecule, String description,
			String name, String localMenuName, String helpText, Icon icon,
			List<List<MolAtom>> fiveLongRings,
			List<MolAtom>  metalAtoms) {
		super(source, atoms, bonds, errorType, molecule, description, name, localMenuName, helpText, icon);
		this.fiveLongRings = fiveLongRings;
		this.metalAtoms =  metalAtoms;
	}

	/**
	 * @return the fiveLongRings
	 */
	public List<List<MolAtom>> getFiveLongRings() {
		return fiveLongRings;
	}

	/**
	 * @param fiveLongRings the fiveLongRings to set
	 */
	public void setFiveLongRings(List<List<MolAtom>> fiveLongRings) {
		this.fiveLongRings = fiveLongRings;
	}
	
	/**
	 * @return the metalAtoms
	 */
	public List<MolAtom> getMetalAtoms() {
		return metalAtoms;
	}

	/**
	 * @param metalAtoms the metalAtoms to set
	 */
	public void setMetalAtoms(List<MolAtom> metalAtoms) {
		this.metalAtoms = metalAtoms;
	}
	
	/* (non-Javadoc)
	 * @see beldetia.checkers.result.DefaultStructureCheckerResult#convert(beldetia.struc.Molecule, java.util.Map)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void convert(Molecule molecule, Map<String, Map<? extends Object, ? extends Object>> convertData) {
		// super.convert runs first so the base atoms and bonds are remapped. The ATOM_ATOM_MAP
		// fetched next is the same table it used.
		super.convert(molecule, convertData);
		Map<MolAtom, MolAtom> atomAtomMap = (Map<MolAtom, MolAtom>) convertData.get(ConvertConstants.ATOM_ATOM_MAP);
		List<List<MolAtom>> fiveLongRings = new ArrayList<List<MolAtom>>();
		// Each ring is rebuilt as a new list in the same atom order. For example, ring [a1, a2,
		// a3, a4, a5] with a1->b1 through a5->b5 becomes [b1, b2, b3, b4, b5]. An atom absent from
		// the map becomes null at its position.
		for (List<MolAtom> ring : getFiveLongRings()) {
			List<MolAtom> newRing = new ArrayList<MolAtom>();
			for (MolAtom molAtom : ring) {
				newRing.add(atomAtomMap.get(molAtom));
			}
			fiveLongRings.add(newRing);
		}
		// The ring lists are replaced rather than edited, so the lists originally passed in stay
		// unchanged.
		setFiveLongRings(fiveLongRings);
		// The metal atoms are remapped the same way, so they stay consistent with the rings and
		// the base atoms.
		List<MolAtom> metalAtoms = new ArrayList<MolAtom>();
		for (MolAtom atom : getMetalAtoms()) {
			metalAtoms.add(atomAtomMap.get(atom));
		}
		setMetalAtoms(metalAtoms);
	}

	/* (non-Javadoc)
	 * @see beldetia.checkers.result.DefaultStructureCheckerResult#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the base hash and folds in the rings and then the metals with multiplier 31,
		// counting null as 0, which matches the fields compared in equals.
		int result = super.hashCode();
		result = prime * result
				+ ((fiveLongRings == null) ? 0 : fiveLongRings.hashCode());
		result = prime * result
				+ ((metalAtoms == null) ? 0 : metalAtoms.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see beldetia.checkers.result.DefaultStructureCheckerResult#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// super.equals has already checked the runtime class, so this test never returns false
		// here and the cast below cannot fail.
		if (getClass() != obj.getClass())
			return false;
		MetalloceneCheckerResult other = (MetalloceneCheckerResult) obj;
		if (fiveLongRings == null) {
			if (other.fiveLongRings != null)
				return false;
		} else if (!fiveLongRings.equals(other.fiveLongRings))
			return false;
		if (metalAtoms == null) {
			if (other.metalAtoms != null)
				return false;
		} else if (!metalAtoms.equals(other.metalAtoms))
			return false;
		return true;
	}

}
