/*
 * Wraps one Molecule reference, which may be null.
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;
import beldetia.struc.Molecule;

/** A molecule property. */
public class MMoleculeProp extends MProp {
    private static final long serialVersionUID = 1L;

    private final Molecule mol;

    public MMoleculeProp(Molecule m) {
        mol = m;
    }

    public Molecule getMolecule() {
        return mol;
    }

    public Object getPropValue() {
        return mol;
    }

    public String getPropType() {
        return "Molecule";
    }

    public MProp cloneProp() {
        // The clone gets its own molecule copy, and a null molecule stays null.
        return new MMoleculeProp(mol != null ? mol.cloneMolecule() : null);
    }
}
