/*
 * Shows a non-modal table with one row per R-group of an R-group molecule, where the user edits
 * the occurrence range, rest H and the conditional R-group. OK packs each row back into the
 * molecule's R-logic word and range, calls historize, turns R-logic display on and repaints the
 * canvas. Only one dialog is kept: a new "show" disposes the previous one, and closing it notifies
 * the panel through closeRlogicDialog.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.Dimension;
import java.awt.Window;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * R-logic dialog of the sketcher (loaded as "sketch.swing.RlogicDialog"): for each R-group of
 * the structure its occurrence (a range such as "&gt;0" or "1-3"), whether the unused R-atoms
 * become hydrogens (rest H) and the R-group it holds only if present ("if ... then").
 * Commands: setSketchPanel, show (with the molecule).
 * <p>
 * The R-logic word is the one the painter reads: bits 0-14 the R-group number, bit 15 and bits
 * 16-30 the R-group of the condition, the sign bit rest H.
 */
public class RlogicDialog implements CallbackIface {
    private static final String NONE = "none";

    private SketchPanel panel;
    private Dialog dialog;

    public Object callback(String method, Object arg) {
        if (method.equals("setSketchPanel")) {
            panel = (SketchPanel) arg;
        } else if (method.equals("show")) {
            show((Molecule) arg);
        }
        return null;
    }

    private void show(Molecule mol) {
        if (dialog != null) {
            dialog.dispose();
        }
        // Anything but an RgMolecule, including null, is passed as null and gets only a message.
        dialog = new Dialog(SwingUtilities.getWindowAncestor(panel), mol instanceof RgMolecule ? (RgMolecule) mol : null);
        panel.regWindow(dialog);
        dialog.open();
    }

    private class Dialog extends AbstractDialog {
        private static final long serialVersionUID = 1L;

        private final RgMolecule mol;
        private DefaultTableModel model;
        private JTable table;

        Dialog(Window owner, RgMolecule mol) {
            super(owner, "R-logic", false);
            this.mol = mol;
        }

        protected JComponent buildContentPanel() {
            int n = mol != null ? mol.getRgroupCount() : 0;
            if (n == 0) {
                return new JLabel("The structure has no R-group definitions.");
            }
            // Column 2 is Boolean, so it shows as a check box; every column except the R-group
            // label can be edited.
            model = new DefaultTableModel(new Object[] {"R-group", "Occurrence", "Rest H", "If occurs, then"}, 0) {
                private static final long serialVersionUID = 1L;
                public Class<?> getColumnClass(int c) {
                    return c == 2 ? Boolean.class : String.class;
                }
                public boolean isCellEditable(int r, int c) {
                    return c > 0;
                }
            };
            // Choices for the condition column: "none" followed by each R-group label.
            String[] others = new String[n + 1];
            others[0] = NONE;
            for (int i = 0; i < n; i++) {
                int logic = mol.getRlogic(i);
                // Decoding, e.g. logic 0x80028001: it is negative, so rest H is on, and (logic >>
                // 16) & 0x7fff is 2, shown as "R2".
                int then = (logic >> 16) & 0x7fff;
                String range = mol.getRlogicRange(i);
                model.addRow(new Object[] {"R" + mol.getRgroupId(i), range != null ? range : ">0",
                        Boolean.valueOf(logic < 0), then > 0 ? "R" + then : NONE});
                others[i + 1] = "R" + mol.getRgroupId(i);
            }
            table = new JTable(model);
            table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(new JComboBox<String>(others)));
            JScrollPane sp = new JScrollPane(table);
            // Height grows 20 pixels per row, e.g. 100 for three R-groups.
            sp.setPreferredSize(new Dimension(420, 40 + 20 * n));
            return sp;
        }

        protected JComponent buildButtonBar() {
            // Uses model, which only buildContentPanel sets, so the content has to be built first;
            // without a table there is only a Close button.
            return model != null ? buildOKCancelButtonBar() : buildCloseButtonBar();
        }

        public void apply() {
            if (model == null) {
                return;
            }
            if (table.isEditing()) {
                // Commits a cell still being edited, so its typed value reaches the model before
                // it is read.
                table.getCellEditor().stopCellEditing();
            }
            for (int i = 0; i < model.getRowCount(); i++) {
                // Row i is R-group i because the rows were added in that order. The word starts
                // from the R-group number in the low bits; e.g. R1 with rest H and condition R2
                // gives 1 | 0x80000000 | 0x8000 | 2 << 16 = 0x80028001.
                int logic = mol.getRgroupId(i);
                if (Boolean.TRUE.equals(model.getValueAt(i, 2))) {
                    logic |= Integer.MIN_VALUE;
                }
                String then = (String) model.getValueAt(i, 3);
                if (then != null && !NONE.equals(then)) {
                    logic |= 0x8000 | (Integer.parseInt(then.substring(1)) & 0x7fff) << 16;
                }
                String range = ((String) model.getValueAt(i, 1)).trim();
                mol.setRlogic(i, logic);
                // A blank occurrence falls back to ">0", the same default shown for a missing
                // range.
                mol.setRlogicRange(i, range.length() > 0 ? range : ">0");
            }
            panel.getEditor().historize();
            panel.setRLogicVisible(true);
            panel.getCanvas().repaint();
        }

        public void close() {
            super.close();
            panel.closeRlogicDialog(this);
        }
    }
}
