package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Action executed when a paste is requested.
 */
public class PasteAction extends AbstractSketchAction implements PopupActionProvider {

    /**
     * Creates a new instance of PasteAction.
     */
    public PasteAction() {
    }

    /**
     * Creates a new instance of PasteAction.
     * @param panel the model panel
     */
    public PasteAction(SketchPanel panel) {
        super(panel);
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (getPanel() != null) {
            // Without a panel the action does nothing.
            getPanel().doPaste();
        }
    }

    /** {@inheritDoc} */
    @Override
    public Action createLocalInstance(Context context) {
        MSelectionDocument seldoc = lookupSelectionDocument(context);
        // Offered in the popup only when nothing is selected in an existing selection document.
        return seldoc != null && seldoc.isEmpty() ? this : null;
    }
}
