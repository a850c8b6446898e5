/*
 * Check-box style action that shows or hides the panel's template window. Its selected state
 * mirrors isTemplateWindowVisible: the panel constructor reads it at once, and later sketch change
 * events of type 0 refresh it. Invoking the action flips the window's visibility.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class TemplatesAction extends AbstractContextAction {

    /**
     * Creates a new instance.
     */
    public TemplatesAction() {
        init();
    }

    /**
     * Creates a new instance.
     * 
     * @param panel the assoziated panel
     */
    public TemplatesAction(SketchPanel panel) {
        super(panel);
        init();
        update();
    }

    private void init() {
        AbstractExtendedAction.setRadio(this, false);
    }

    public void stateChanged(SketchChangeEvent ev) {
        if (ev.getType() == 0) {
            update();
        }
    }

    private void update() {
        AbstractExtendedAction.setSelected(this, getPanel().isTemplateWindowVisible());
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().setTemplateWindowVisible(!getPanel().isTemplateWindowVisible());
    }
}
