package beldetia.marvin.sketch.swing.actions;

import java.awt.event.ActionEvent;

/**
 * Action executed when a print is requested.
 */
public class PrintAction extends AbstractPropertyAction {

    /**
     * Creates a new instance of PrintAction.
     */
    public PrintAction() {
        super("printEnabled");
    }

    /** {@inheritDoc} */
    @Override
    protected void propertyChanged() {
        // Runs when the printEnabled property changes; getPanel is not checked for null here.
        setEnabled(getPanel().isPrintEnabled());
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (getPanel() != null) {
            getPanel().doPrint();
        }
    }

}
