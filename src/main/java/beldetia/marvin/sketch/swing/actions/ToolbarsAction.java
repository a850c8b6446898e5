/*
 * Supplies a dynamic menu with one toggle entry per toolbar of the panel. Each call to
 * getMenuItems builds fresh Delegate actions from getToolbarIDs, so the entries and their selected
 * states reflect the toolbars when the menu is built. With no panel, the menu is empty. The outer
 * action does nothing when invoked.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

@SuppressWarnings("serial")
public class ToolbarsAction extends AbstractSketchAction implements DynamicMenuProvider {

    public ToolbarsAction() {
        // empty
    }

    public ToolbarsAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        // empty
    }

    public Action[] getMenuItems() {
        String[] ids = getPanel() == null 
            ? new String[0] 
            : getPanel().getToolbarIDs();
        Action[] result = new Action[ids.length];
        for (int i = 0; i < result.length; ++i) {
            result[i] = new Delegate(getPanel(), ids[i]);
        }
        return result;
    }

    /**
     * Labelled with the toolbar's name. Its selected state is read once here and not refreshed
     * after a toggle; the next menu build creates a new Delegate instead.
     */
    private static class Delegate extends AbstractAction {
        private SketchPanel panel;
        private String toolbarID;

        public Delegate(SketchPanel panel, String id) {
            super(panel.getToolbar(id).getName());
            this.panel = panel;
            this.toolbarID = id;
            AbstractExtendedAction.setRadio(this, false);
            AbstractExtendedAction.setSelected(this, panel.isToolbarVisible(id));
        }

        public void actionPerformed(ActionEvent e) {
            panel.setToolbarVisible(toolbarID, !panel.isToolbarVisible(toolbarID));
        }
    }
}
