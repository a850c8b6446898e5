/*
 * Runs the panel's Markush creation and is enabled only while the editor has a selection. The
 * state is refreshed at construction and on sketch change events of type 0.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class CreateMarkushAction extends AbstractContextAction implements PopupActionProvider {

    public CreateMarkushAction() {
    }

    public CreateMarkushAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    @Override
    public void stateChanged(SketchChangeEvent e) {
        if (e.getType() == 0) {
            setEnabled(getEditor().hasSelection());
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getPanel().doCreateMarkush();
    }

    @Override
    public Action createLocalInstance(Context context) {
        // The popup gets this very instance whenever the selection-driven enabled flag is set, and
        // nothing otherwise.
        return isEnabled() ? this : null;
    }

}
