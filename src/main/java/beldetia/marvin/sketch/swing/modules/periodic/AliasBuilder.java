/*
 * Builds a molecule with one atom carrying the given alias text, or an empty molecule when the
 * alias is empty; the representative molecule uses the alias "X".
 */
package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class AliasBuilder implements CustomPropertyBuilder{
	@Override
	public Molecule buildMolecule(String alias,int dimension) {
		if ("".equals(alias)){
			return new Molecule();
		}
		MolAtom a = new MolAtom(0);
		a.setAliasstr(alias);
		return new Molecule(null, a);
	}

	@Override
	public Molecule buildRepresentativeMolecule() {
		return buildMolecule("X",2);
	}
}
