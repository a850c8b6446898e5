/*
 * Deletes the data groups that touch the current selection, or every data group with atoms when
 * nothing is selected. getSelection gives either the selection's main molecule graph or the whole
 * molecule, and hasDataSgroup decides enablement from that object. actionPerformed removes each
 * data group sharing at least one atom with it. A popup instance may instead carry a single data
 * group without atoms, which is then the only group removed.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;

public class DeleteDataAction extends AbstractSelectionAction implements PopupActionProvider {

    public DeleteDataAction() {
    }
    
    public DeleteDataAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    @Override
    protected void actionPerformed(Object selection) {
        DataSgroup[] sgroups = getSelectedSgroups(selection);
        if (sgroups.length == 0)
            return;

         // History recording is paused so that the deletions are recorded by one historize call at
         // the end. The finally block restores the previous flag even if an edit throws.
         boolean historize = getEditor().setHistorizeEnabled(false);
        try {
            // All groups but the last go through the editor's edit call with the group's index in
            // the molecule, and the last goes through the panel's doDeleteData. The index is
            // looked up at each step, so it reflects earlier removals.
            for (int i = 0; i < sgroups.length - 1; i++) {
                getEditor().edit (19, getEditor().getMol().indexOf(sgroups[i]));
            }
            getPanel().doDeleteData(sgroups[sgroups.length - 1]);
        } finally {
            getEditor().setHistorizeEnabled(historize);
            getEditor().historize();
        }
    }

    @Override
    protected Object getSelection() {
        MSelectionDocument selection = getSelectionDocument();

        if (!selection.isEmpty()) {
            return selection.getMainMoleculeGraph();
        }

        // An empty selection widens the scope to the whole molecule.
        return getEditor().getMol();
    }

    @Override
    protected boolean isEnabledFor(Object o) {
        return hasDataSgroup(o);
    }

    private boolean hasDataSgroup(Object o) {
        if (o == null)
            return false;

        if (o instanceof DataSgroup)
            return true;

        MoleculeGraph graph = (MoleculeGraph) o;

        // In whole-molecule scope the action is enabled whenever any data group exists.
        if (graph == getEditor().getMol()) {
            /* "molecule scope" is selected: test for any sgroup */
            return getSgroups().length > 0;
        }

        DataSgroup[] sgroups = getSgroups();

        if (sgroups.length == 0)
            return false;

        // A graph without atoms is accepted as soon as any data group exists.
        if (sgroups.length != 0 && graph.getAtomCount() == 0)
            return true;

        // Otherwise enablement needs some selected atom that belongs to a data group. For example,
        // selecting one atom of a three-atom data group is enough.
        Set atoms = new HashSet();
        for (int i = 0; i < sgroups.length; i++)
            atoms.addAll(Arrays.asList(sgroups[i].getAtomArray()));

        for (int i = 0; i < graph.getAtomCount(); i++) {
            if (atoms.contains(graph.getAtom(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * When the whole molecule is the selection, every data group with at least one atom matches.
     * Groups without atoms never match here, because isSelected has nothing to compare.
     */
    private DataSgroup[] getSelectedSgroups(Object object) {
        if (object instanceof DataSgroup) {
            return new DataSgroup[]{(DataSgroup) object};
        }

        MoleculeGraph selection = (MoleculeGraph) object;
        DataSgroup[] sgroups = getSgroups();

        List result = new ArrayList();
        Set atoms = new HashSet(Arrays.asList(selection.getAtomArray()));

        for (int i = 0; i < sgroups.length; i++)
            if (isSelected(atoms, sgroups[i]))
                result.add(sgroups[i]);

        return (DataSgroup[]) result.toArray(new DataSgroup[result.size()]);
    }

    private boolean isSelected(Set atoms, DataSgroup dataSgroup) {
        for (int j = 0; j < dataSgroup.getAtomCount(); j++)
            if (atoms.contains(dataSgroup.getAtom(j)))
                return true;

        return false;
    }

    /**
     * Keeps the molecule's own sgroup order, so actionPerformed hands the last matching group in
     * that order to doDeleteData.
     */
    private DataSgroup[] getSgroups() {
        Molecule molecule = getEditor().getMol();
        List result = new ArrayList();

        for (int i = 0; i < molecule.getSgroupCount(); i++)
            if (molecule.getSgroup(i) instanceof DataSgroup)
                result.add(molecule.getSgroup(i));

        return (DataSgroup[]) result.toArray(new DataSgroup[result.size()]);
    }

    @Override
    public Action createLocalInstance(Context context) {
        DataSgroup group = lookupDataSgroup(context);
        if (group != null) {
            // An atomless group cannot be reached through atoms, so it is passed on itself.
            // Otherwise the main graph of the context's selection document decides which groups
            // are deleted.
            if (group.getAtomCount() == 0)
                return createLocalInstance(group);
            return createLocalInstance(lookupSelectionDocument(context).getMainMoleculeGraph());
        }

        return null;
    }
}
