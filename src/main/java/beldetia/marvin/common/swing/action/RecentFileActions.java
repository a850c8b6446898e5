package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * The entries of the recent files menu of a sketcher panel: each opens its file.
 */
public class RecentFileActions {

    private final MolPanel panel;

    public RecentFileActions(MolPanel panel) {
        this.panel = panel;
    }

    /**
     * One action for each recently used file, latest first, numbered from 1.
     */
    public Action[] getActions() {
        List<String> files = panel.getUserSettings().getSketchRecentFileList();
        // An empty recent list gives an empty array, so the menu has no entries.
        Action[] r = new Action[files.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = new OpenAction(i + 1, new File(files.get(i)));
        }
        return r;
    }

    private class OpenAction extends AbstractAction {
        private static final long serialVersionUID = 1L;
        private final File file;

        OpenAction(int n, File file) {
            // The menu text is the 1-based position and the bare name, for example "1
            // benzene.mol". The full path goes into the tooltip.
            super(n + " " + file.getName());
            putValue(Action.SHORT_DESCRIPTION, file.getAbsolutePath());
            this.file = file;
        }

        public void actionPerformed(ActionEvent e) {
            panel.openMolfile(file, null);
        }
    }
}
