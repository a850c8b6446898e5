/*
 * Extends the graph comparison with molecule-level checks that run only after the graph checks
 * have found nothing and both inputs are distinct Molecule instances. Input format and comment
 * come first, then the S-groups: both lists are filtered by the same rules, compared by count,
 * pair by pair through the inherited S-group differ, and by the position of each S-group's parent
 * in the filtered list. Settings live in fields that the copy constructor duplicates.
 */
package beldetia.core.util.differ;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Compares molecules: the graph comparison, then input format, comment and the S-groups (count,
 * each pair with the S-group differ, and the parent-child structure of the S-groups).
 */
class MoleculeDiffer extends MoleculeGraphDiffer {
    private boolean ignoreInputFormat, ignoreComment, ignoreSgroupCount, ignoreSgroups,
        ignoreSgroupGraph, ignoreSuperatom;
    /**
     * S-group type codes left out of both lists; kept as a set, so adding a type twice has no
     * extra effect.
     */
    private Set<Integer> ignoredSgroupTypes = new HashSet<Integer>();

    MoleculeDiffer() {
    }

    protected MoleculeDiffer(MoleculeDiffer d) {
        super(d);
        ignoreInputFormat = d.ignoreInputFormat;
        ignoreComment = d.ignoreComment;
        ignoreSgroupCount = d.ignoreSgroupCount;
        ignoreSgroups = d.ignoreSgroups;
        ignoreSgroupGraph = d.ignoreSgroupGraph;
        ignoreSuperatom = d.ignoreSuperatom;
        // A new set is made so that changing ignored types on the copy leaves the source differ
        // untouched.
        ignoredSgroupTypes = new HashSet<Integer>(d.ignoredSgroupTypes);
    }

    public DifferenceObject diffStopFirst(MoleculeGraph g1, MoleculeGraph g2) {
        DifferenceObject r = super.diffStopFirst(g1, g2);
        // A null graph already yields a difference from the superclass, so the casts below only
        // see non-null molecules.
        if (r != null || g1 == g2 || !(g1 instanceof Molecule && g2 instanceof Molecule)) {
            return r;
        }
        Molecule m1 = (Molecule) g1, m2 = (Molecule) g2;
        String d = compareMolecules(m1, m2);
        return d != null ? new SimpleDifference(m1, m2, d) : null;
    }

    private String compareMolecules(Molecule m1, Molecule m2) {
        if (!ignoreInputFormat && !DifferUtils.equal(m1.getInputFormat(), m2.getInputFormat())) {
            return DifferUtils.getAttributeDifferenceString("input format", m1.getInputFormat(), m2.getInputFormat());
        }
        if (!ignoreComment && !DifferUtils.equal(m1.getComment(), m2.getComment())) {
            return DifferUtils.getAttributeDifferenceString("comment", m1.getComment(), m2.getComment());
        }
        if (ignoreSgroups) {
            return null;
        }
        List<Sgroup> s1 = sgroups(m1), s2 = sgroups(m2);
        // When the count check is ignored only the first min(n1, n2) pairs are compared and any
        // extra S-groups go unchecked.
        if (!ignoreSgroupCount && s1.size() != s2.size()) {
            return DifferUtils.getAttributeDifferenceString("S-group count", s1.size(), s2.size());
        }
        int n = Math.min(s1.size(), s2.size());
        for (int i = 0; i < n; i++) {
            String d = getSgroupDiffer().diff(s1.get(i), s2.get(i));
            if (d != null) {
                return "S-group " + (i + 1) + ": " + d;
            }
            if (!ignoreSgroupGraph) {
                // Parents are located in the filtered lists, so a parent that is absent or
                // filtered out gives -1; e.g. if S-group 2 hangs under S-group 1 in both, p1 = p2
                // = 0. The reported indexes are 0-based while S-group numbers are 1-based.
                int p1 = s1.indexOf(s1.get(i).getParentSgroup()), p2 = s2.indexOf(s2.get(i).getParentSgroup());
                if (p1 != p2) {
                    return DifferUtils.getAttributeDifferenceString("parent of S-group " + (i + 1), p1, p2);
                }
            }
        }
        return null;
    }

    /** The S-groups that take part in the comparison. */
    private List<Sgroup> sgroups(Molecule m) {
        List<Sgroup> v = new ArrayList<Sgroup>();
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            if (!(ignoreSuperatom && sg instanceof SuperatomSgroup) && !ignoredSgroupTypes.contains(sg.getType())) {
                v.add(sg);
            }
        }
        return v;
    }

    void ignoreInputFormat(boolean b) {
        ignoreInputFormat = b;
    }

    void ignoreComment(boolean b) {
        ignoreComment = b;
    }

    void ignoreSgroupCount(boolean b) {
        ignoreSgroupCount = b;
    }

    void ignoreSgroups(boolean b) {
        ignoreSgroups = b;
    }

    /** Leaves out (or takes back) the S-groups of one type. */
    void ignoreSgroups(int type, boolean b) {
        if (b) {
            ignoredSgroupTypes.add(type);
        } else {
            ignoredSgroupTypes.remove(type);
        }
    }

    void ignoreSgroupGraph(boolean b) {
        ignoreSgroupGraph = b;
    }

    void ignoreSuperatom(boolean b) {
        ignoreSuperatom = b;
    }
}
