/*
 * Shows a modal list of generic group symbols; on OK or a double click, an atom for the chosen
 * symbol becomes the atom the sketch panel draws. The factory holds the sketch panel, which must
 * be set before a dialog is created, since it supplies both the owner window and the editor used
 * on OK. The list rows follow the order of GENERICS, so a selected index maps straight back to its
 * symbol, and createAtom turns that symbol into an atom.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.swing.DialogFactory;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.struc.MolAtom;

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
 * Creates the generic groups dialog of the sketcher (loaded as
 * "sketch.swing.GenericsDialogFactoryImpl"): the any atom, the hetero atom and the homology
 * groups of Markush structures (see HomologyConstants); the one chosen becomes the atom to draw.
 */
public class GenericsDialogFactoryImpl implements DialogFactory {

    /** Symbol (an alias for the homology groups) and description of each generic group. */
    static final String[][] GENERICS = {
        {"A", "any atom"}, {"Q", "hetero atom"},
        {"CHK", "alkyl"}, {"CHE", "alkenyl"}, {"CHY", "alkynyl"},
        {"CAK", "cycloalkyl"}, {"CEN", "cycloalkenyl"}, {"CBC", "carbocycle"},
        {"ARY", "aryl"}, {"HAR", "heteroaryl"}, {"HET", "heterocycle"},
        {"CYC", "cyclyl"}, {"AHC", "acyclic"}
    };

    /**
     * Set through setSketchPanel; used as the dialog owner's source and by apply.
     */
    SketchPanel panel;

    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
    }

    public Object createDialog() {
        return new Dialog(SwingUtilities.getWindowAncestor(panel), panel);
    }

    /**
     * Each call builds a fresh dialog.
     */
    public void showDialog() {
        ((Dialog) createDialog()).open();
    }

    /** The atom of a generic group: A and Q are query atoms, the others pseudo atoms. */
    static MolAtom createAtom(String symbol) {
        // A symbol for which numOf gives a positive number becomes an atom of that number; any
        // other symbol gives a pseudo atom carrying the symbol as its alias.
        int z = MolAtom.numOf(symbol);
        if (z > 0) {
            return new MolAtom(z);
        }
        MolAtom a = new MolAtom(MolAtom.PSEUDO);
        a.setAliasstr(symbol);
        return a;
    }

    static class Dialog extends AbstractDialog {
        private static final long serialVersionUID = 1L;

        private final SketchPanel panel;
        private final JList<String> list;

        Dialog(Window owner, SketchPanel panel) {
            super(owner, "Generic Groups", true);
            this.panel = panel;
            String[] items = new String[GENERICS.length];
            for (int i = 0; i < items.length; i++) {
                // Each row reads symbol, dash, description, e.g. "Q - hetero atom".
                items[i] = GENERICS[i][0] + " - " + GENERICS[i][1];
            }
            list = new JList<String>(items);
        }

        protected JComponent buildContentPanel() {
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // A double click confirms only when a row is selected.
                    if (e.getClickCount() == 2 && list.getSelectedIndex() >= 0) {
                        doOk();
                    }
                }
            });
            JScrollPane sp = new JScrollPane(list);
            sp.setPreferredSize(new Dimension(220, 260));
            return sp;
        }

        protected JComponent buildButtonBar() {
            return buildOKCancelButtonBar();
        }

        public void apply() {
            int i = list.getSelectedIndex();
            // With nothing selected, the current drawing mode stays as it is.
            if (i >= 0) {
                MolAtom a = createAtom(GENERICS[i][0]);
                panel.setSketchMode(new AtomSM(panel.getEditor(), a), false, false, true, false);
            }
        }
    }
}
