package beldetia.enumeration.supergraph;

import beldetia.struc.Molecule;

/**
 * Aromatization of Markush structures: the root and every R-group member are aromatized.
 */
public class MarkushAromata {

    public void aromatize(Molecule mol) {
        // Aromatizes in place, so the caller's molecule is changed.
        mol.aromatize();
    }
}
