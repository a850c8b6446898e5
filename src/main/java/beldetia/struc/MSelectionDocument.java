package beldetia.struc;

/**
 * The selection of an editor as a document: its main graph holds the selected atoms and bonds
 * (which stay in their own molecules), its objects are the selected graphics objects.
 */
public class MSelectionDocument extends MDocument {
    private static final long serialVersionUID = 1L;

    public MSelectionDocument(MoleculeGraph sel) {
        super(sel);
    }

    /** Unselects the atom: it is taken out of the selection graph (with its bonds). */
    public void removeAtomFromGraphs(MolAtom a) {
        // Only the selection graph changes; the atom stays in its own molecule.
        removeAtom(a);
    }

    /** Takes the objects out of the selection; the selected objects themselves stay as they are. */
    public void clear() {
        MoleculeGraph m = getMainMoleculeGraph();
        // Removing from the end keeps the remaining indexes valid during the loop.
        for (int i = getObjectCount() - 1; i >= 0; i--) {
            removeObject(i);
        }
        if (m != null) {
            m.removeAll();
        }
    }
}
