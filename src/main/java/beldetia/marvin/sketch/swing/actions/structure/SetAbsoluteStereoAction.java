/*
 * Sets absolute stereo marking through the panel. It is enabled when the panel reports that it can
 * set it, refreshed at construction and on sketch change events of type 0. StructureActionUtil
 * decides the popup instance from this action and the editor.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class SetAbsoluteStereoAction extends AbstractContextAction implements PopupActionProvider {

    public SetAbsoluteStereoAction() {}

    public SetAbsoluteStereoAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    @Override
    public void stateChanged(SketchChangeEvent e) {
        // Events of any other type leave the enabled state unchanged.
        if (e.getType() != 0) {
            return;
        }
        setEnabled(getPanel().canSetAbsChiral());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getPanel().doAbsc();
    }

    @Override
    public Action createLocalInstance(Context ignored) {
        return StructureActionUtil.createLocalInstance(this, getEditor());
    }

}
