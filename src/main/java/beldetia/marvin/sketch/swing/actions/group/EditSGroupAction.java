/*
 * Opens an edit dialog for an Sgroup reached in one of three ways: through a corner point of its
 * bracket, through the bracket itself, or through the atoms of the selection document.
 * getSelection prefers a selected MObject and falls back to the selection document, and
 * isEnabledFor and actionPerformed both branch on the same three cases. The bracket cases hand the
 * Sgroup that the editor finds around the bracket to openEditGroup, while the document case passes
 * an SgroupPO to doEditSgroup.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRectanglePoint;

import javax.swing.Action;

public class EditSGroupAction extends AbstractSelectionAction
        implements PopupActionProvider {

    public EditSGroupAction() {
    }

    public EditSGroupAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    protected void actionPerformed(Object selection) {
        // A rectangle point is resolved through its parent rectangle; isEnabled accepts such a
        // point only when that parent is an MBracket contained in an Sgroup.
        if (selection instanceof MRectanglePoint) {
            Sgroup sgroup = getPanel().getEditor()
                    .findContainingSgroup((MBracket) ((MRectanglePoint) selection).getParentRect());
            getPanel().openEditGroup(sgroup);
        } else if (selection instanceof MBracket) {
            MBracket bracket = (MBracket) selection;
            Sgroup sgroup = getPanel().getEditor().findContainingSgroup(bracket);
            // isEnabled accepts any bracket, so a bracket outside every Sgroup enables the action,
            // but nothing happens here.
            if (sgroup != null) {
                getPanel().openEditGroup(sgroup);
            }
        } else if (selection instanceof MSelectionDocument) {
            MSelectionDocument document = (MSelectionDocument) selection;
            SgroupPO sgroup =
                    getEditor().getSgroupPO(document.getMainMoleculeGraph());
            if (sgroup != null) {
                getPanel().doEditSgroup(sgroup);
            }
        }
    }

    protected Object getSelection() {
        if (getSelectedMObject() != null) {
            return getSelectedMObject();
        }
        return getSelectionDocument();
    }

    protected boolean isEnabledFor(Object selection) {
        if (selection instanceof MObject) {
            return isEnabled((MObject) selection);
        } else if (selection instanceof MSelectionDocument) {
            MSelectionDocument document = (MSelectionDocument) selection;
            return isEnabled(document);
        }
        return false;
    }

    private boolean isEnabled(MObject object) {
        if (object instanceof MRectanglePoint) {
            // Both conditions are needed: the parent must be an MBracket for the cast, and an
            // Sgroup must contain it.
            if (((MRectanglePoint) object).getParentRect() instanceof MBracket
                    && getPanel().getEditor().findContainingSgroup((MBracket)((MRectanglePoint) object).getParentRect()) != null) {
                return true;
            }
        } else if (object instanceof MBracket) {
            return true;
        }
        return false;
    }

    private boolean isEnabled(MSelectionDocument document) {
        SgroupPO sgroup =
                getEditor().getSgroupPO(document.getMainMoleculeGraph());
        Object contained = (sgroup == null) ? null : sgroup.getContainedObject();
        // -1 marks that no editable group was found. For example, a contained Sgroup of type 10
        // with no parent ends as -1 and disables the action, while one with a parent takes the
        // parent's type instead.
        int type = -1;
        if (contained != null && contained instanceof Sgroup) {
            Sgroup sg = (Sgroup) contained;
            type = sg.getType();
            if(type==10) {
                type = sg.getParentSgroup() == null ? -1 : sg.getParentSgroup().getType();
            }
        }
        return type != -1;
    }

    public Action createLocalInstance(Context ctx) {
        // An object found in the context gets an unfiltered local instance; only the
        // selection-document fallback passes through filterAction.
        Object bracket = lookupContainedMObject(ctx);
        if (bracket != null) {
            return createLocalInstance(bracket);
        }

        MSelectionDocument selection = lookupSelectionDocument(ctx);
        return filterAction(createLocalInstance(selection));
    }
}
