/*
 * Labels atoms with their graph invariants: setMol fills grinv with one value per atom index, and
 * appendLabel appends that value and a comma, skipping indices outside the array, such as every
 * index before setMol runs.
 */
package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.AtomLabelProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/** Atom label part showing the graph invariant (symmetry class) of each atom. */
public class AtomGrinvLabeller extends AtomLabelProp {
    private int[] grinv = new int[0];

    @Override
    public void setMol(MoleculeGraph mol) {
        grinv = new int[mol.getAtomCount()];
        mol.getGrinv(grinv, mol.getGrinvOptions());
    }

    @Override
    public void appendLabel(StringBuffer sb, MolAtom a, int index) {
        if (index >= 0 && index < grinv.length) {
            sb.append(grinv[index]).append(",");
        }
    }
}
