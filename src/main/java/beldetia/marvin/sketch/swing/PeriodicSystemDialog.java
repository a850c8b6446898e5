package beldetia.marvin.sketch.swing;

import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.struc.Molecule;

import java.awt.Dialog;
import java.awt.Frame;

/**
 * The periodic table window of the sketcher: choosing an element makes it the atom to draw.
 */
public abstract class PeriodicSystemDialog extends AbstractDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Owned by a frame; modal decides whether it blocks its owner.
     */
    protected PeriodicSystemDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    /**
     * Owned by another dialog.
     */
    protected PeriodicSystemDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    /**
     * Shows the element of the molecule in hand (a single atom) as chosen.
     */
    public abstract void setMolecule(Molecule mol);

    /**
     * Shows no element as chosen.
     */
    public abstract void releaseAll();
}
