/*
 * Wraps one graphics object found under the pointer so the editor can handle it like other pointed
 * objects. Highlighting is done by the editor's painter, and the join passed in is returned
 * unchanged.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics2D;

/**
 * Pointed-object wrapper for a graphics object (arrow, text box, bracket, ...) under the pointer.
 */
public class MObjectPO implements PointedObject {

    private transient MObject mobject;

    public MObjectPO(MObject mo) {
        this.mobject = mo;
    }

    public MObject getMObject() {
        return mobject;
    }

    public MolJoin highlightMe(Graphics2D g, SketchMode msm, MolJoin oldjoin,
            MoleculeGraph pmolgraph, MolEditor med) {
        med.getPainter().hilitObject(med.getDocument(), mobject, g);
        return oldjoin;
    }

    public Object getContainedObject() {
        return mobject;
    }

    /**
     * Only a graphics object that is itself an MPoint gives a pointer position; any other kind
     * gives null.
     */
    public MPoint getContainedObjectMPointerPos() {
        return mobject instanceof MPoint ? (MPoint) mobject : null;
    }
}
