// Stand-in for the Markush supergraph (root structure plus first expansion).
package beldetia.enumeration.supergraph;

import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Stand-in for the Markush supergraph: a molecule holding the Markush structure's root, with the
 * Markush structure kept for expansion. expand gives the first enumerated structure (needs the
 * Markush enumeration licence); hit positions are not used to choose among the structures.
 */
public class Supergraph extends Molecule {

    /**
     * The structure as given; expand reads it later.
     */
    private Molecule markush;

    public Supergraph() {
    }

    public Supergraph(Molecule mol) throws SupergraphException {
        setMolecule(mol);
    }

    public void setMoleculeWithAromatization(Molecule mol) throws SupergraphException {
        // Aromatized first, so both the kept structure and the fused root are in aromatic form.
        new MarkushAromata().aromatize(mol);
        setMolecule(mol);
    }

    private void setMolecule(Molecule mol) throws SupergraphException {
        if (mol == null) {
            // Rejected before any state changes, so a previous structure stays.
            throw new SupergraphException("No Markush structure.");
        }
        markush = mol;
        // Clears the atoms of a previous structure before the new root goes in.
        removeAll();
        // Only the root is fused, as a clone; the R-group members stay in markush.
        fuse((mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol).cloneMolecule());
        setDim(mol.getDim());
    }

    /** True for an R-group molecule with R-group definitions. */
    public static boolean isMarkushMolecule(Molecule mol) {
        return mol instanceof RgMolecule && ((RgMolecule) mol).getRgroupCount() > 0;
    }

    /** Supergraph markers are not set by this stand-in, so there is nothing to clear. */
    public static void clearMarkers(Molecule mol) {
    }

    public Molecule expand(Object options, int[] hit, Object filter, boolean expandHomology, boolean deconvertHomologies)
            throws SupergraphException {
        // A non-Markush structure is returned as a copy, and all arguments are ignored.
        if (!isMarkushMolecule(markush)) {
            return markush.cloneMolecule();
        }
        MolEnumerator e = new MarkushEnumeratorFactory().createEnumerator(markush, null);
        // False both when no structure exists and when the licence is missing.
        if (!e.hasMoreElements()) {
            throw new SupergraphException("The Markush structure cannot be expanded (no structures or no licence).");
        }
        return e.nextElement();
    }
}
