/*
 * Wraps two weighted atoms as a pointed object: highlightMe outlines the pair in modes that allow
 * pointing to pairs, draws an incipient bond in the modes named EFlowSM and EFlow1SM, and never
 * clears the join.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics2D;

public class AtomPairPO implements PointedObject {
    private transient MolAtom[] atoms    = new MolAtom[2];
    private double[] weights;
    
    /**
     * Only the first two entries are copied, so a shorter array throws; weights is kept by
     * reference and handed to the pointer position.
     */
    public AtomPairPO(MolAtom[] atoms, double[] weights) {
        this.atoms[0] = atoms[0];
        this.atoms[1] = atoms[1];
        this.weights = weights;
    }
    
	public MolJoin highlightMe(Graphics2D g, SketchMode msm, MolJoin oldjoin, MoleculeGraph pmolgraph, MolEditor med) {
        MolPainter mp = med.getPainter();
        if (msm.canPointToAtomPair()) {
            double square = 1.54 * med.getStickdst();
            mp.hilitAtomPair(atoms[0], atoms[1], square, g);
        }
        if (msm != null) {
        	String smname = msm.getClass().getName();
        	if (smname.equals("beldetia.marvin.sketch.modules.EFlowSM")
        			|| smname.equals("beldetia.marvin.sketch.modules.EFlow1SM")) {
	        	mp.paintIncipientBond(g, atoms, med.getDocument());
        	}
        }
        return oldjoin;
	}

	@Override
	public Object getContainedObject() {
		return atoms;
	}
	
	@Override
	public MPoint getContainedObjectMPointerPos() {
    	// The pair's position is the weighted atom-set point of both atoms.
    	MAtomSetPoint mp = new MAtomSetPoint(atoms);
    	mp.setWeights(weights);
    	return mp;
	}
}
