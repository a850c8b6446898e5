/*
 * Attaches data to a selection through the panel, enabled only when the editor reports that a data
 * group can be created for the target. From the menu, the target is the current selection
 * document. From a popup, createLocalInstance takes the document found in the context and, if it
 * qualifies, wraps it in a Delegate that runs the action on that document.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class AttachDataAction extends AbstractContextAction implements PopupActionProvider {

    public AttachDataAction() {
    }

    public AttachDataAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    @Override
    public void stateChanged(SketchChangeEvent e) {
        if (e.getType() == 0) {
            setEnabled(isEnabledFor(getSelectionDocument()));
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        actionPerformedImpl(getSelectionDocument());
    }

    private boolean isEnabledFor(MSelectionDocument target)
    {
        return getEditor().isDataSgroupCreationPossible(target);
    }

    private void actionPerformedImpl(Object target)
    {
        getPanel().doAttachData(target);
    }

    @Override
    public Action createLocalInstance(Context context)
    {
        MSelectionDocument target = context.lookup(MSelectionDocument.class);
        // With no document in the context, or one that cannot take a data group, the entry is left
        // out of the popup.
        if(target == null || !isEnabledFor(target)) return null;

        return new Delegate(this, target);
    }

    /**
     * Copies the parent's name once, at creation, and always acts on the document it was built
     * with rather than the editor's later selection.
     */
    private static class Delegate extends AbstractAction
    {
        private AttachDataAction    parent;
        private MSelectionDocument    target;

        public Delegate(AttachDataAction parent, MSelectionDocument target)
        {
            this.target = target;
            this.parent = parent;
            putValue(NAME, parent.getValue(NAME));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            parent.actionPerformedImpl(target);
        }
    }
}
