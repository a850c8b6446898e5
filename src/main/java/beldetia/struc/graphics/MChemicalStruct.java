/*
 * Wraps a molecule graph as a document object, exposing its atoms as points and passing transforms
 * on to the graph. Cloning calls the graph's own clone rather than sharing the reference.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/** The document object that holds a structure (molecule, reaction or R-group molecule). */
public class MChemicalStruct extends MObject {
    private static final long serialVersionUID = 1L;

    private MoleculeGraph mol;

    public MChemicalStruct(MoleculeGraph m) {
        mol = m;
    }

    protected MChemicalStruct(MChemicalStruct s) {
        super(s);
        mol = s.mol != null ? (MoleculeGraph) s.mol.clone() : null;
    }

    public Object clone() {
        return new MChemicalStruct(this);
    }

    public MoleculeGraph getMoleculeGraph() {
        return mol;
    }

    public void setMoleculeGraph(MoleculeGraph m) {
        mol = m;
    }

    public int getPointCount() {
        return mol != null ? mol.getAtomCount() : 0;
    }

    /** A free point at the atom's place (changing it does not move the atom). */
    public MPoint getPoint(int i) {
        // mol is used without a null check, so callers keep i below getPointCount, which is 0 when
        // there is no graph.
        return new MPoint(mol.getAtom(i).getLocation());
    }

    public boolean isEmpty() {
        // A missing graph and a graph with no atoms both count as empty, in line with
        // getPointCount returning 0.
        return mol == null || mol.getAtomCount() == 0;
    }

    public boolean containsAtom(MolAtom a) {
        return mol != null && mol.indexOf(a) >= 0;
    }

    public void transform(CTransform3D t, int flags, CTransform3D rt) {
        // Only t is applied; flags and rt are not used, and a null graph leaves nothing to move.
        if (mol != null) {
            mol.transform(t);
        }
    }

}
