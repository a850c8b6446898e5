/*
 * Selection mode in which selectUtil starts a group selection of the stored group type, and a
 * selection counts as active while a selection rectangle exists; single atoms are never selected
 * one by one.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Group selection mode based on AbstractSelectSM.
 */

public class GroupSelectSM extends AbstractSelectSM {

    int groupType = 10;

    public GroupSelectSM(MolEditor e, int type) {
        super(e);
        groupType = type;
    }

    public GroupSelectSM(GroupSelectSM so) {
        super(so);
        groupType = so.groupType;
    }

    protected boolean isSelecting() {
        return selectUtil.selRect != null;
    }

    protected void beginSelection() {
        selectUtil.beginGroupSelection(groupType);
    }

    protected int endSelection(int modifiers) {
        int result = super.endSelection(modifiers);
        // A zero result from the inherited end of selection is reported as 2; any other result
        // passes through unchanged.
        return result == 0 ? 2 : result;
    }

    public void selectNode(MolAtom atom, MoleculeGraph selmol) {
    }

    public boolean containedObjectEquals(SketchMode o) {
        // Compares exact classes, so a subclass instance never equals this mode even with the same
        // group type.
        return o != null && 
                o.getClass() == getClass() && 
                ((GroupSelectSM)o).groupType == groupType;
    }
    
    public Object clone() {
        return new GroupSelectSM(this);
    }
    
}
