/*
 * Wraps one atom as the sketcher's pointed object: highlightMe paints it, plus any extra Sgroup
 * the editor ties to it, and decides whether the old join survives, while its position is a
 * one-atom MAtomSetPoint.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics2D;

public class AtomPO implements PointedObject {

    private transient MolAtom atom;
    
    public AtomPO(MolAtom atom) {
        this.atom = atom;
    }
    
    public MolJoin highlightMe(Graphics2D g, SketchMode msm, MolJoin oldjoin,
            MoleculeGraph pmolgraph, MolEditor med) {
        // Over a painted floating non-bond graph, the old join is returned unpainted when there is
        // none, the graph isn't an atom, or no branch is pending and the join has corrupt bonds.
        if (pmolgraph != null && !pmolgraph.isBond() && msm.isFloatingObjectPainted()) {
            // if there is an atom floating under the pointer
           if (oldjoin == null || !pmolgraph.isAtom()) {
               return oldjoin;
           } else if (!msm.willBranchAtButtonPress()) {
               MolBond[] corrupt = oldjoin.getCorrupt();
               if (corrupt != null && corrupt.length > 0) {
                   return oldjoin;
               }
           }
        }

        Sgroup sg = med.getExtraSgroup(atom);
        if (sg != null) {
            med.getPainter().hilitSgroup(med.getMol(), sg, g);
        }
        // The highlight size scales the stick distance: a stickdst of 20 gives 30.8.
        double square = 1.54 * med.getStickdst();
        med.getPainter().hilitAtom(med.getMol(), atom, square, g);
        return null; // no join remains
    }
    
    public MolAtom getAtom() {
        return atom;
    }

	@Override
	public Object getContainedObject() {
		return atom;
	}
	
	@Override
	public MPoint getContainedObjectMPointerPos() {
    	MolAtom[] atoms = new MolAtom[1];
    	atoms[0] = atom;
    	MAtomSetPoint mp = new MAtomSetPoint(atoms);
    	return mp;
	}
    
}
