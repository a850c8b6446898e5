/*
 * Shows a non-modal periodic table beside the sketch panel. Clicking an element (through the
 * ElementListener callback), or typing an alias and pressing Enter, sets an atom drawing mode on
 * the panel. The table is built only with the dialog's content. Until then, setMolecule and
 * releaseAll, which mirror the current atom as the table's selected element, do nothing.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.swing.PeriodicSystemDialog;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.periodic.AliasBuilder;
import beldetia.marvin.sketch.swing.modules.periodic.ElementColorizerHandler;
import beldetia.marvin.sketch.swing.modules.periodic.PeriodicSystemPanel;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Dialog;
import java.awt.Frame;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The periodic table of the sketcher: an element chosen in it becomes the atom to draw. It stays
 * open while the user draws.
 */
public class PeriodicSystemDialogImpl extends PeriodicSystemDialog
        implements PeriodicSystemPanel.ElementListener {

    private static final long serialVersionUID = 1L;

    private static final String TITLE = "Periodic Table";

    private final SketchPanel panel;
    private PeriodicSystemPanel table;

    public PeriodicSystemDialogImpl(Frame owner, SketchPanel panel) {
        // false makes the dialog non-modal, so the user keeps drawing while it is open.
        super(owner, TITLE, false);
        this.panel = panel;
    }

    public PeriodicSystemDialogImpl(Dialog owner, SketchPanel panel) {
        super(owner, TITLE, false);
        this.panel = panel;
    }

    protected JComponent buildContentPanel() {
        ElementColorizerHandler colorizer = new ElementColorizerHandler();
        // The colorizer is set to CPK_MODE with an empty label list before the table is built with
        // it.
        colorizer.colorize(new java.util.Vector<javax.swing.JLabel>(), ElementColorizerHandler.CPK_MODE);
        table = new PeriodicSystemPanel(this, colorizer);
        // An alias typed here (Enter) becomes an atom labelled with it, to draw.
        final JTextField alias = new JTextField(12);
        alias.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The trimmed text is built into a molecule; if that gives no atoms nothing
                // changes, otherwise its first atom is the one drawn.
                Molecule m = new AliasBuilder().buildMolecule(alias.getText().trim(), 2);
                if (!m.isEmpty()) {
                    panel.setSketchMode(new AtomSM(panel.getEditor(), m.getAtom(0)), false, false, true, false);
                }
            }
        });
        JPanel aliasPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        aliasPanel.add(new JLabel("Alias:"));
        aliasPanel.add(alias);
        JPanel content = new JPanel(new BorderLayout());
        content.add(table, BorderLayout.CENTER);
        content.add(aliasPanel, BorderLayout.SOUTH);
        return content;
    }

    protected JComponent buildButtonBar() {
        return buildCloseButtonBar();
    }

    /**
     * Called by the table with the number of the clicked element, which becomes a new atom to
     * draw.
     */
    public void elementSelected(int atno) {
        panel.setSketchMode(new AtomSM(panel.getEditor(), new MolAtom(atno)), false, false, true, false);
    }

    public void setMolecule(Molecule mol) {
        if (table == null) {
            return;
        }
        // A single-atom molecule highlights its element; anything else, including null, selects
        // element 0, as releaseAll does.
        if (mol != null && mol.isAtom()) {
            table.setSelectedElement(mol.getAtom(0).getAtno());
        } else {
            table.setSelectedElement(0);
        }
    }

    public void releaseAll() {
        if (table != null) {
            table.setSelectedElement(0);
        }
    }

    /** The table of elements, once the dialog was opened. */
    public PeriodicSystemPanel getTable() {
        return table;
    }
}
