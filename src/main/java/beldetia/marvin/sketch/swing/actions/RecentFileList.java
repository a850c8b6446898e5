/*
 * Supplies the recent-file entries as a dynamic menu; the action itself does nothing when fired.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.common.swing.action.RecentFileActions;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.DynamicMenuProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Provides the menu items of the recently opened files.
 */
public class RecentFileList extends AbstractSketchAction implements DynamicMenuProvider {

    private RecentFileActions actions;

    public RecentFileList(SketchPanel panel) {
        super(panel);
    }

    public RecentFileList() {
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent e) {
    }

    /** {@inheritDoc} */
    public synchronized Action[] getMenuItems() {
        // Built lazily on the first request using the panel current at that time, then reused;
        // synchronization stops two threads from building it twice.
        if (actions == null) {
            actions = new RecentFileActions(getPanel());
        }
        return actions.getActions();
    }
}
