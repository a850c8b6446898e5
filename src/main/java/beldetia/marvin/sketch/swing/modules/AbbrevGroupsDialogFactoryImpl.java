package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.AbbrevGroupsDialog;
import beldetia.marvin.sketch.swing.DialogFactory;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Creates the abbreviated groups dialog of the sketcher (loaded as
 * "sketch.swing.AbbrevGroupsDialogFactoryImpl"): the group chosen in it becomes the structure
 * to draw.
 */
public class AbbrevGroupsDialogFactoryImpl implements DialogFactory {
    SketchPanel panel;

    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
    }

    public Object createDialog() {
        return new Dialog(SwingUtilities.getWindowAncestor(panel), panel);
    }

    public void showDialog() {
        // the panel gives the dialog the names of its groups before opening it
        panel.doAbbrevGroups();
    }

    /**
     * A list of the group names; OK or a double click selects the group in the sketch panel.
     */
    static class Dialog extends AbstractDialog implements AbbrevGroupsDialog {
        private static final long serialVersionUID = 1L;

        private final SketchPanel panel;
        private final JList<String> list = new JList<String>();

        Dialog(Window owner, SketchPanel panel) {
            super(owner, "Abbreviated Groups", true);
            this.panel = panel;
        }

        public void setNames(String[] names) {
            list.setListData(names != null ? names : new String[0]);
        }

        protected JComponent buildContentPanel() {
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
                        doOk();
                    }
                }
            });
            JScrollPane sp = new JScrollPane(list);
            sp.setPreferredSize(new Dimension(220, 300));
            return sp;
        }

        protected JComponent buildButtonBar() {
            return buildOKCancelButtonBar();
        }

        protected java.awt.Component getInitialFocusedComponent() {
            return list;
        }

        public void apply() {
            String name = list.getSelectedValue();
            if (name != null) {
                // chosen here, not typed over the atom last under the pointer: nothing is overwritten
                panel.getEditor().setPointedObject(null);
                panel.selectAbbrevGroup(name);
            }
        }
    }
}
