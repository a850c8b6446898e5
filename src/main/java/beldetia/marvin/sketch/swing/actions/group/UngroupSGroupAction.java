/*
 * Dissolves Sgroups, taking either a single Sgroup or the selection document as its target.
 * getSelection supplies the document. createLocalInstance uses guessSelection to put the context's
 * Sgroup in its place when the document holds items but its main molecule graph has no atoms.
 * isEnabledFor and actionPerformed both dispatch on that runtime type and treat anything that is
 * not an Sgroup as an MSelectionDocument.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import java.util.HashSet;
import java.util.Set;

import javax.swing.Action;

public class UngroupSGroupAction extends AbstractSelectionAction
        implements PopupActionProvider {

    private static final long serialVersionUID = 1;

    public UngroupSGroupAction() {
    }

    public UngroupSGroupAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }


    protected void actionPerformed(Object selection) {
        if (selection instanceof Sgroup) {
            actionPerformed((Sgroup) selection);
        } else {
            actionPerformed((MSelectionDocument) selection);
        }
    }

    private void actionPerformed(Sgroup sgroup) {
        getPanel().doUngroupSgroup(new SgroupPO(sgroup));
    }

    private void actionPerformed(MSelectionDocument document) {
        SgroupPO sgroup = getEditor().getSgroupPO(document.getMainMoleculeGraph());

        // If the selected atoms map to an Sgroup, that group is ungrouped directly; otherwise a
        // non-empty document's atoms are first selected in the selection molecule, and the panel
        // is then called with null.
        if (sgroup != null) {
            getPanel().doUngroupSgroup(sgroup);
        } else {
            if (!document.isEmpty()) {
                selectDocument(document.getMainMoleculeGraph());
            }
            getPanel().doUngroupSgroup(null);
        }
    }

    protected boolean isEnabledFor(Object selection) {
        if (selection instanceof Sgroup) {
            return true;
        } else {
            MSelectionDocument document = (MSelectionDocument) selection;
            return isEnabled(document);
        }
    }

    private boolean isEnabled(MSelectionDocument document) {
        // && binds tighter than ||. An empty document is enabled when the editor has any
        // ungroupable group; otherwise the atoms of the main graph must contain one. A null
        // document is always disabled.
        return document != null &&
                (document.isEmpty() && getEditor().hasUngroupableGroup() ||
                        getEditor().hasUngroupableGroup(collectAtoms(document.getMainMoleculeGraph())));
    }

    protected Object getSelection() {
        return getSelectionDocument();
    }

    public Action createLocalInstance(Context ctx) {
        return createLocalInstanceIfEnabled(guessSelection(ctx));
    }

    /**
     * Returns the Sgroup found in the context if the selection document is
     * not empty but has no selected atoms, otherwise the selection document.
     */
    private static Object guessSelection(Context context) {
        MSelectionDocument selection = lookupSelectionDocument(context);
        if (!selection.isEmpty() && selection.getMainMoleculeGraph().isEmpty()) {
            Sgroup sgroup = lookupSGroup(context);
            return (sgroup != null) ? sgroup : selection;
        } else {
            return selection;
        }
    }

    private void selectDocument(MoleculeGraph mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            // Selects each atom of the main graph in the panel's selection molecule, one call per
            // atom index; a graph with no atoms selects nothing.
            MolEditor.selectAtom(mol.getAtom(i), getSelectionMolecule());
        }
    }

    private static Set<MolAtom> collectAtoms(MoleculeGraph selection) {
        // The HashSet drops duplicate atoms, and an empty graph yields an empty set.
        Set<MolAtom> result = new HashSet<MolAtom>();
        for (int i = 0; i < selection.getAtomCount(); i++) {
            result.add(selection.getAtom(i));
        }
        return result;
    }
}
