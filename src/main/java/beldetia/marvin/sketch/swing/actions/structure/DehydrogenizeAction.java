/*
 * Menu and popup action that calls the panel's doHydrogenize with false. StructureActionUtil
 * decides the popup instance from this action and the editor.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class DehydrogenizeAction extends AbstractSketchAction implements PopupActionProvider {

    public DehydrogenizeAction() {
    }

    public DehydrogenizeAction(SketchPanel panel) {
        super(panel);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getPanel().doHydrogenize(false);
    }

    @Override
    public Action createLocalInstance(Context context) {
        return StructureActionUtil.createLocalInstance(this, getEditor());
    }

}
