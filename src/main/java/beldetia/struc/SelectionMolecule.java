package beldetia.struc;

import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.struc.gearch.SelectionMoleculeGearch;

/**
 * A selection: a molecule graph that refers to atoms and bonds of other graphs without owning
 * them (their parent and bond lists are left unchanged).
 */
public class SelectionMolecule extends MoleculeGraph {
    private static final long serialVersionUID = 1L;
    /**
     * Not serialized; after deserialization getDocument falls back to the parent's document.
     */
    private transient MDocument document;

    public SelectionMolecule() {
    }

    /** The selection document made for this selection, else the document of its parent. */
    @Override
    public MDocument getDocument() {
        return document != null ? document : super.getDocument();
    }

    void setDocument(MDocument d) {
        document = d;
    }

    @Override
    protected boolean ownsAtoms() {
        // False keeps the atoms' parents and bond lists untouched when they are added here.
        return false;
    }

    @Override
    protected MoleculeGraphGearch createGearch() {
        return new SelectionMoleculeGearch(this);
    }

    /** Replaces a selected bond by another one. */
    public void replaceBond(MolBond old, MolBond b) {
        int i = indexOf(old);
        // A bond that is not in the selection is ignored.
        if (i >= 0) {
            setBond(i, b);
        }
    }

    /** Minimum and maximum corners of the box around the atoms. */
    public DPoint3[] getEnclosingCube() {
        DPoint3 min = new DPoint3(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        DPoint3 max = new DPoint3(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        // An empty selection gives two default points, so width and height come out 0 rather than
        // from the extreme start values.
        if (getAtomCount() == 0) {
            return new DPoint3[] {new DPoint3(), new DPoint3()};
        }
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            min.set(Math.min(min.x, a.getX()), Math.min(min.y, a.getY()), Math.min(min.z, a.getZ()));
            max.set(Math.max(max.x, a.getX()), Math.max(max.y, a.getY()), Math.max(max.z, a.getZ()));
        }
        return new DPoint3[] {min, max};
    }

    public double calcWidth() {
        DPoint3[] c = getEnclosingCube();
        return c[1].x - c[0].x;
    }

    public double calcHeight() {
        DPoint3[] c = getEnclosingCube();
        return c[1].y - c[0].y;
    }

    @Override
    public Object clone() {
        SelectionMolecule g = new SelectionMolecule();
        clonecopy(g);
        return g;
    }
}
