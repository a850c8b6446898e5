package beldetia.reaction;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Structure standardization by a configuration: task names separated by ".." (aromatize,
 * dearomatize, removeexplicith, addexplicith, clean2d, ungroupsgroups). Tasks can be switched off
 * by name; with the atom index query on, getNewToOld() tells for each atom of the result the
 * index it had before (atoms are only removed or appended, never reordered).
 */
public class Standardizer {

    /**
     * Tasks run in configuration order, lower-cased. A repeated name runs again.
     */
    private final List<String> tasks = new ArrayList<String>();
    private final Set<String> inactive = new HashSet<String>();
    private String activeGroup = null;
    private boolean atomIndexQuery = false;
    private int[] newToOld = null;

    public Standardizer(String config) {
        if (config != null) {
            // Empty pieces, as in "aromatize....clean2d", are skipped. Names are checked only when
            // standardize runs.
            for (String t : config.split("\\.\\.")) {
                if (t.trim().length() > 0) {
                    tasks.add(t.trim().toLowerCase());
                }
            }
        }
    }

    /** The group of the structures standardized next ("query" or "target"); all tasks apply to both. */
    public void setActiveGroup(String group) {
        activeGroup = group;
    }

    /** Task names separated by "..". */
    public void setInactiveTasks(String names) {
        inactive.clear();
        // Names are lower-cased but not trimmed, so each piece must match a task exactly. A null
        // argument throws.
        inactive.addAll(Arrays.asList(names.toLowerCase().split("\\.\\.")));
    }

    public void clearInactiveTasks() {
        inactive.clear();
    }

    public void setAtomIndexQuery(boolean b) {
        atomIndexQuery = b;
    }

    public void standardize(Molecule mol) {
        // Taken before any task runs, so atoms of the result can be looked up among the original
        // ones.
        MolAtom[] before = mol.getAtomArray();
        for (String t : tasks) {
            if (inactive.contains(t)) {
                continue;
            }
            switch (t) {
                case "aromatize": mol.aromatize(); break;
                case "dearomatize": mol.dearomatize(); break;
                case "removeexplicith": mol.implicitizeHydrogens(0); break;
                case "addexplicith": mol.hydrogenize(true); break;
                case "clean2d": mol.clean(2, null); break;
                case "ungroupsgroups": mol.ungroupSgroups(); break;
                // Tasks before the unknown one have already changed the molecule.
                default: throw new IllegalArgumentException("Unknown standardizer task: " + t);
            }
        }
        if (atomIndexQuery) {
            newToOld = new int[mol.getAtomCount()];
            List<MolAtom> old = Arrays.asList(before);
            for (int i = 0; i < newToOld.length; i++) {
                // Gives -1 for atoms not in the original array, such as hydrogens added by
                // addexplicith.
                newToOld[i] = old.indexOf(mol.getAtom(i));
            }
        }
    }

    /** Old index of each atom after the last standardization (-1 for added atoms). */
    public int[] getNewToOld() {
        // Null until a standardization runs with the query on. It is not cleared when the query is
        // later switched off, so it may belong to an earlier run.
        return newToOld;
    }
}
