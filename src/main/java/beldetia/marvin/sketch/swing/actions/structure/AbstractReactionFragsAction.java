/*
 * Base for actions that work on a selection lying wholly on one side of a reaction: reactant,
 * product or agent. When the selection changes, propertyChanged asks findType which side holds
 * every selected atom. It stores that side as the type and puts its localized label under the
 * "target" key. The subclass's isValidSelection then decides whether the action is enabled. The
 * popup receives this same instance only while it is enabled.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;

import java.util.ResourceBundle;

import javax.swing.Action;

public abstract class AbstractReactionFragsAction extends AbstractPropertyAction
    implements PopupActionProvider {

    private static final String AGENT = "agent";
    private static final String REACTANT = "reactant";
    private static final String PRODUCT = "product";
    private static final String SELECTION_CHANGED = "selectionChanged";
    private static final String TARGET = "target";

    /**
     * Reaction side the action targets: 0 reactant, 1 product, 2 agent. It keeps its last value
     * when the selection stops fitting one side.
     */
    private int type;
    private ResourceBundle bundle;

    public AbstractReactionFragsAction(SketchPanel panel) {
        super(panel, SELECTION_CHANGED);
        // init must run before propertyChanged, because getLabel reads the bundle that init loads.
        // Only this constructor refreshes the state, since findType needs the panel's editor.
        init();
        propertyChanged();
    }

    public AbstractReactionFragsAction() {
        super(SELECTION_CHANGED);
        init();
    }

    private void init() {
        bundle = ResourceBundle.getBundle(AbstractReactionFragsAction.class.getName());

        // 0: reactant
        setType(0);
        putValue(TARGET, getLabel(getType()));
    }

    @Override
    protected void propertyChanged() {
        int newType = findType();
        if (newType != -1) {
            setType(newType);
            setEnabled(isValidSelection());
            putValue(TARGET, getLabel(getType()));
        } else {
            setEnabled(false);
        }
    }

    abstract protected boolean isValidSelection();

    @Override
    public Action createLocalInstance(Context context) {
        return isEnabled() ? this : null;
    }

    protected String getLabel(int type) {
        if (type == 1) return bundle.getString(PRODUCT);
        if (type == 0) return bundle.getString(REACTANT);

        return bundle.getString(AGENT);
    }

    /**
     * Returns 0 (reactant), 1 (product) or 2 (agent) if the whole selection
     * belongs to one side of the reaction, -1 otherwise.
     */
    private int findType() {
        RxnMolecule rxmol = null;

        rxmol = RxnMolecule.getReaction(getEditor().getMol());

        SelectionMolecule sel = getEditor().getSelectionMolecule();
        if (rxmol != null && !sel.isEmpty()) {

            int r = 0, p = 0, a = 0;

            for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
                MolAtom atom = sel.getAtom(i);

                // Any atom outside the reaction, or any bond of a selected atom that is not itself
                // selected, rejects the whole selection.
                if (!rxmol.contains(atom)) return -1;

                for (int j = atom.getBondCount() - 1; j >= 0; j--) {
                    MolBond edge = atom.getBond(j);

                    if (!sel.contains(edge)) return -1;
                }

                int t = rxmol.determineType(atom.getX(), atom.getY(), atom.getZ());
                switch (t) {
                    case 0:
                        r++;
                        break;
                    case 1:
                        p++;
                        break;
                    case 2:
                        a++;
                        break;
                    default:
                        break;
                }
            }
            // Every atom must fall on one side. For example, 3 selected atoms with r=2 and p=1
            // leave no counter at 3, so -1 is returned. Atoms whose type is outside 0 to 2 count
            // nowhere and so also force -1.
            if(r != sel.getAtomCount() && p != sel.getAtomCount() && a != sel.getAtomCount()) return -1;

            // After the check above, the counter equal to the atom count is the largest, so this
            // picks that side. If no atoms were counted, all counters are 0 and the reactant side
            // (0) wins.
            int m = Math.max(Math.max(r,p),a);
            if(m == r) return 0;
            if(m == p) return 1;
            return 2;

        }
        return -1;
    }

    protected void setType(int type) {
        this.type = type;
    }

    protected int getType() {
        return type;
    }

}
