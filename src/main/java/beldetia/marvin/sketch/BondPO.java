/*
 * Wraps the bond under the pointer so the editor can highlight it and use its midpoint as the
 * pointer position.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics2D;

/**
 * Pointed-object wrapper for a bond under the pointer.
 */
public class BondPO implements PointedObject {

    private transient MolBond bond;

    public BondPO(MolBond bond) {
        this.bond = bond;
    }

    public MolBond getBond() {
        return bond;
    }

    public MolJoin highlightMe(Graphics2D g, SketchMode msm, MolJoin oldjoin,
            MoleculeGraph pmolgraph, MolEditor med) {
        // The highlight size is the editor's stick distance times 1.54; the join passed in is
        // returned unchanged.
        double square = 1.54 * med.getStickdst();
        med.getPainter().hilitBond(med.getMol(), bond, square, g);
        return oldjoin;
    }

    public Object getContainedObject() {
        return bond;
    }

    public MPoint getContainedObjectMPointerPos() {
        MAtomSetPoint mp = new MAtomSetPoint(new MolAtom[] {bond.getAtom1(), bond.getAtom2()});
        // Equal weights of 0.5 put the point halfway between the bond's two atoms.
        mp.setWeights(new double[] {0.5, 0.5});
        return mp;
    }
}
