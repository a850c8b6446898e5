package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.swing.PeriodicSystemDialog;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.periodic.ElementColorizerHandler;
import beldetia.marvin.sketch.swing.modules.periodic.PeriodicSystemPanel;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JComponent;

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
        super(owner, TITLE, false);
        this.panel = panel;
    }

    public PeriodicSystemDialogImpl(Dialog owner, SketchPanel panel) {
        super(owner, TITLE, false);
        this.panel = panel;
    }

    protected JComponent buildContentPanel() {
        ElementColorizerHandler colorizer = new ElementColorizerHandler();
        colorizer.colorize(new java.util.Vector<javax.swing.JLabel>(), ElementColorizerHandler.CPK_MODE);
        table = new PeriodicSystemPanel(this, colorizer);
        return table;
    }

    protected JComponent buildButtonBar() {
        return buildCloseButtonBar();
    }

    public void elementSelected(int atno) {
        panel.setSketchMode(new AtomSM(panel.getEditor(), new MolAtom(atno)), false, false, true, false);
    }

    public void setMolecule(Molecule mol) {
        if (table == null) {
            return;
        }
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
