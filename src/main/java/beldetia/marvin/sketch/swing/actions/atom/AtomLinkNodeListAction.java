/*
 * Offers link-node repetition choices for an atom. The list has a 'none' entry with value 1, then
 * one entry per maximum count up to 100, labelled L<min>-<max>. The atom comes from the atom
 * selection or, failing that, from the editor's middle selection atom. The Parameter holder
 * carries which source was used into each LinkNodeAction. The list is rebuilt on every update.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractDynamicAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;

public class AtomLinkNodeListAction extends AbstractDynamicAction implements PopupActionProvider {


    /**
     * Upper bound, inclusive, of the repetition counts offered.
     */
    private static final int MAX_LINK_NUMBER = 100;

    private ResourceBundle bundle = ResourceBundle.getBundle(AtomLinkNodeListAction.class.getName());


    public AtomLinkNodeListAction() {
    }

    public AtomLinkNodeListAction(SketchPanel panel) {
        super(panel);
    }

    protected Action[] createActions(Object sel) {
        Parameter param = (Parameter) sel;
        MolAtom atom = param != null ? param.atom : null;
        // Returns no entries when there is no atom or when LinkNodeAction.isEnabledFor rejects it.
        if (atom != null && LinkNodeAction.isEnabledFor(atom)) {
            List result = new ArrayList();

            result.add(new LinkNodeAction(getPanel(), bundle.getString("noneLabel"), atom, param.middleAtom, 1));
            int min = atom.getMinRepetitions();
            // A minimum of 1 starts the loop at 2, because value 1 already belongs to the 'none'
            // entry. For example, min 1 gives L1-2 to L1-100, and min 3 gives L3-3 to L3-100.
            int start = (min == 1) ? min + 1 : min;

            for (int i = start; i <= MAX_LINK_NUMBER; i++) {
                result.add(new LinkNodeAction(getPanel(), "L" + min + "-" + i, atom, param.middleAtom, i));
            }
            return (Action[]) ((Action[]) result.toArray(new Action[result.size()]));
        } else {
            return new Action[0];
        }
    }

    private MolAtom getMiddleSelectionAtom() {
        MoleculeGraph molg = getEditor().getSelectionDocument().getMainMoleculeGraph();
        // Falls back to the middle atom only when the editor allows link-node creation and the
        // main graph does not hold exactly one atom.
        if (getEditor().isLinkNodeCreationPossible() && molg.getAtomCount() != 1) {
            return getEditor().getMiddleSelectionAtom();
        }
        return null;
    }


    protected Object getSelection() {
        boolean middleAtom = false;
        MolAtom atom = getSelectedAtom(false);
        // middleAtom becomes true even if the fallback returns null; isAllowed then makes the
        // result null.
        if (atom == null) {
            atom = getMiddleSelectionAtom();
            middleAtom = true;
        }
        return isAllowed(atom) ? new Parameter(atom, middleAtom) : null;
    }


    protected Action[] updateActions(Action[] actions, Object selection) {
        return createActions(selection);
    }


    public Action createLocalInstance(Context context) {
        boolean middleAtom = false;
        MolAtom atom = lookupAtom(context, false);
        if (atom == null) {
            atom = getMiddleSelectionAtom();
            middleAtom = true;
        }
        return isAllowed(atom) ? createLocalInstance(new Parameter(atom, middleAtom)) : null;
    }

    private boolean isAllowed(MolAtom atom) {
        // Rejects null and any atom whose atomic number is 137.
        return atom != null && atom.getAtno() != 137;
    }

    /**
     * Immutable pair used as the selection object between getSelection, createLocalInstance and
     * createActions.
     */
    private static class Parameter {
        private final MolAtom atom;
        private final boolean middleAtom;

        private Parameter(MolAtom atom, boolean middleAtom) {
            this.atom = atom;
            this.middleAtom = middleAtom;
        }
    }
}
