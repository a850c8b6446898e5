package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Resets the sketch view; it is offered in the popup only when nothing is selected.
 */
@SuppressWarnings("serial")
public class ResetViewAction extends AbstractSketchAction implements PopupActionProvider {

    /**
     * Default constructor.
     */
    public ResetViewAction() {
        // empty
    }

    /**
     * Creates a new instance.
     * 
     * @param panel the sketcherpanel.
     */
    public ResetViewAction(SketchPanel panel) {
        super(panel);
    }

    /**
     * Called by the popup manager to provide a local instance of the action.
     * 
     * @param context the current context
     */
    public Action createLocalInstance(Context context) {
        // The result is dereferenced without a null check, so the context must supply a selection
        // document.
        MSelectionDocument doc = lookupSelectionDocument(context);
        // Returns this action only when the selection is empty; otherwise it returns null and the
        // popup leaves the entry out.
        return doc.isEmpty() ? this : null;
    }

    /**
     * Performs the action.
     * 
     * @param ae the ActionEvent
     */
    public void actionPerformed(ActionEvent ae) {
        getPanel().doResetView();
    }
}
