package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics2D;

/**
 * An object under the mouse pointer in the editor: an atom, bond, atom pair, S-group or graphics
 * object.
 */
public interface PointedObject {

    /**
     * Highlights the object and returns the join that still remains to be highlighted.
     */
    MolJoin highlightMe(Graphics2D g, SketchMode msm, MolJoin oldjoin,
            MoleculeGraph pmolgraph, MolEditor med);

    /**
     * The wrapped atom, bond, atom pair, S-group or graphics object.
     */
    Object getContainedObject();

    /**
     * May be null, as for S-groups.
     */
    MPoint getContainedObjectMPointerPos();
}
