/*
 * Opens the panel's help, and is usable only when the panel exposes a help URL. The enabled state
 * is set when constructed with a panel and refreshed on change events of type 0. The popup entry
 * appears only when the context's selection document exists and is empty.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Shows the help.
 */
public class HelpContentsAction extends AbstractContextAction implements PopupActionProvider {

    /**
     * Creates a new instance of HelpContentsAction.
     */
    public HelpContentsAction() {
    }

    /**
     * Creates a new instance of HelpContentsAction.
     * @param panel the model panel
     */
    public HelpContentsAction(SketchPanel panel) {
        super(panel);
        init();
    }

    /**
     * Initializes the action.
     */
    private void init() {
        // A missing panel disables the action instead of causing a null dereference.
        setEnabled(getPanel() != null && getPanel().getHelpURL() != null);
    }

    /** {@inheritDoc} */
    @Override
    public void stateChanged(SketchChangeEvent e) {
        if (e.getType() == 0) {
            init();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The same condition is re-checked here because the action can be invoked regardless of
        // its enabled flag.
        if (getPanel() == null || getPanel().getHelpURL() == null) {
            return;
        } else {
            getPanel().doHelp(0);
        }
    }

    /** {@inheritDoc} */
    @Override
    public Action createLocalInstance(Context context) {
        MSelectionDocument selection = lookupSelectionDocument(context);
        return selection != null && selection.isEmpty() ? this : null;
    }
}
