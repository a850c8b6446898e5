package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.struc.Molecule;

/**
 * Makes the atom to draw from a text typed in the periodic table (an alias, a list ...).
 */
public interface CustomPropertyBuilder {

    /**
     * The one-atom molecule for the text, or an empty molecule for an empty text.
     */
    Molecule buildMolecule(String text, int dimension);

    /** A molecule that shows what kind of atom this builder makes. */
    Molecule buildRepresentativeMolecule();
}
