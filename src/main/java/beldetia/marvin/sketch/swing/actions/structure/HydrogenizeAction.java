/*
 * Menu and popup action that calls the panel's doHydrogenize with true. StructureActionUtil
 * decides the popup instance from this action and the editor.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class HydrogenizeAction extends AbstractSketchAction implements PopupActionProvider {

    public HydrogenizeAction() {}

    public HydrogenizeAction(SketchPanel panel) {
        super(panel);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        getPanel().doHydrogenize(true);
    }
    @Override
    public Action createLocalInstance(Context context) {
        return StructureActionUtil.createLocalInstance(this, getEditor());
    }

}
