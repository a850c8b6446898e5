package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import java.awt.Graphics2D;

/**
 * Pointed-object wrapper for an S-group under the pointer.
 */
public class SgroupPO implements PointedObject {

    private transient Sgroup sgroup;

    /** Set when the pointer is over the data label of a data S-group. */
    public boolean isDataLabelPointed = false;

    public SgroupPO(Sgroup sgroup) {
        this.sgroup = sgroup;
    }

    public Sgroup getSgroup() {
        return sgroup;
    }

    public MolJoin highlightMe(Graphics2D g, SketchMode msm, MolJoin oldjoin,
            MoleculeGraph pmolgraph, MolEditor med) {
        med.getPainter().hilitSgroup(med.getMol(), sgroup, g);
        // An S-group adds no join, so the old join is returned unchanged.
        return oldjoin;
    }

    public Object getContainedObject() {
        return sgroup;
    }

    public MPoint getContainedObjectMPointerPos() {
        // Always null: an S-group has no single position.
        return null;
    }
}
