/*
 * Builds the popup entry that offers structure-fixing choices for a single atom or bond.
 * createLocalInstance checks the popup context and asks CheckerStatusbarComponent for a fixer
 * menu, preferring an atom menu over a bond menu. It wraps the resulting JMenu in a Delegate so
 * the popup can embed the whole submenu as one item. The action and its Delegate both do nothing
 * when invoked.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent;
import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

@SuppressWarnings("serial")
public class StructureFixerAction 
    extends AbstractSketchAction 
    implements PopupActionProvider {

    public StructureFixerAction() {
        // empty
    }

    public StructureFixerAction(SketchPanel panel) {
        super(panel);
    }

    public Action createLocalInstance(Context ctx) {
        MoleculeGraph mol = lookupSelectionDocument(ctx) != null
            ? lookupSelectionDocument(ctx).getMainMoleculeGraph() : null;
        // The menu is built for the atom or bond the popup is on, or for a selection of exactly
        // one atom, or of two atoms joined by one bond.
        if (ctx.lookup(MolAtom.class) != null || lookupBond(ctx) != null
            || (mol != null && (mol.getAtomCount() == 1 
            || (mol.getAtomCount() == 2 && mol.getBondCount() == 1))))
        {
            // Even when the context qualifies, a null menu makes this return null, and the popup
            // then gets no entry.
            JMenu menu = createMenu(ctx);
            return menu != null ? new Delegate(menu) : null;
        }
        return null;
    }

    private JMenu createMenu(Context ctx) {
        // Atoms take precedence. The bond menu is consulted only when no atom is in context or the
        // atom lookup returned no menu.
        JMenu result = getAtomFixerMenu(ctx);
        if (result == null) {
            result = getBondFixerMenu(ctx);
        }
        return result;
    }

    private JMenu getAtomFixerMenu(Context ctx) {
        MolAtom atom = lookupAtom(ctx, false);
        return atom != null ? CheckerStatusbarComponent.getFixerMenu(atom, getPanel()) : null;
    }

    private JMenu getBondFixerMenu(Context ctx) {
        MolBond bond = lookupBond(ctx);
        return bond != null ? CheckerStatusbarComponent.getFixerMenu(bond, getPanel()) : null;
    }

    public void actionPerformed(ActionEvent e) {
        // empty
    }

    /**
     * Lets a JMenu pass as an Action. getMenuItem hands the stored submenu to the popup through
     * ComponentProvider.MenuItemProvider.
     */
    private static class Delegate 
        extends AbstractAction
        implements ComponentProvider.MenuItemProvider 
    {
        private JMenu menu;

        public Delegate(JMenu menu) {
            this.menu = menu;
        }

        public void actionPerformed(ActionEvent e) {
            // empty
        }

        public JMenuItem getMenuItem() {
            return menu;
        }
    }
}
