/*
 * Selects everything in the sketch through the panel's doSelectAll. A popup offers it only when
 * the context yields a selection document whose isEmpty reports true, so a popup opened with
 * something already selected leaves it out.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;

import java.awt.event.ActionEvent;

import javax.swing.Action;

@SuppressWarnings("serial")
public class SelectAllAction extends AbstractSketchAction implements PopupActionProvider {

    public SelectAllAction() {
        // empty
    }

    /**
     * Creates a new instance.
     * 
     * @param panel the panel
     */
    public SelectAllAction(SketchPanel panel) {
        super(panel);
    }

    /**
     * Performs the actionevent.
     * 
     * @param ev the event
     */
    public void actionPerformed(ActionEvent ev) {
        getPanel().doSelectAll();
    }

    public Action createLocalInstance(Context ctx) {
        MSelectionDocument doc = lookupSelectionDocument(ctx);
        // A null selection document gives null here, so the entry is dropped instead of causing a
        // failure.
        return doc != null && doc.isEmpty() ? this : null;
    }
}
