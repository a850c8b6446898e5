/*
 * Accepts a molecule when a valence check finds no error; for an RgMolecule its root is checked.
 * If checking was off, it is switched on just for the check and then off again, so the molecule's
 * setting is left as it was.
 */
package beldetia.util;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Filter for checking valences.
 */
public class ValenceFilter implements MolFilter {

	/*
	 * (non-Javadoc)
	 * 
	 * @see beldetia.util.MolFilter#accept(beldetia.struc.Molecule)
	 */
	@Override
	public boolean accept(Molecule mol) {
		if (mol instanceof RgMolecule) {
			mol = ((RgMolecule)mol).getRoot();
		}
		boolean v = mol.isValenceCheckEnabled();
		if (!v) {
			mol.setValenceCheckEnabled(true);
		}
		mol.valenceCheck();
		boolean accepted = !mol.hasValenceError();
		if (!v) {
			mol.setValenceCheckEnabled(false);
		}
		return accepted;
	}

}
