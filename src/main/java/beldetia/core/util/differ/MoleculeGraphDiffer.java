/*
 * Compares two molecule graphs by walking them in a fixed order and stopping at the first
 * difference, which becomes a single SimpleDifference holding both graphs. Atoms and bonds are
 * matched purely by index, and each pair goes first to the pluggable atom or bond differ and then
 * to checks made here: link node repetitions and ligand order for atoms, end atoms and double bond
 * stereo for bonds. The document check runs last through the held document differ. diff and equals
 * both reduce to diffStopFirst, and MoleculeDiffer adds its checks only after this returns null.
 */
package beldetia.core.util.differ;

import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Compares two graphs atom by atom and bond by bond at the same indexes: dimension, name, atom
 * and bond counts, atoms (atom differ), bonds (bond differ and end atom indexes), link nodes,
 * ligand order, parity, double bond stereo, properties and document.
 */
class MoleculeGraphDiffer implements Differ {
    /**
     * Each new instance starts with the default atom, bond, S-group and document differs; the
     * setters below swap them in place.
     */
    private AtomDiffer atomDiffer = new DefaultAtomDiffer();
    private BondDiffer bondDiffer = new DefaultBondDiffer();
    private SgroupDiffer sgroupDiffer = new DefaultSgroupDiffer();
    private MDocumentDiffer docDiffer = new MDocumentDiffer();

    /**
     * All false by default, so every part is compared unless a setter turns it off.
     */
    private boolean ignoreName, ignoreDimension, ignoreAtomCount, ignoreBondCount, ignoreAtoms,
        ignoreBonds, ignoreBondDirection, ignoreProperties, ignoreDoubleBondStereo, ignoreParity,
        ignoreLigandOrder, ignoreLinkNode, ignoreDocument;

    MoleculeGraphDiffer() {
    }

    /** Copies the ignore settings (not the element differs) of d. */
    protected MoleculeGraphDiffer(MoleculeGraphDiffer d) {
        ignoreName = d.ignoreName;
        ignoreDimension = d.ignoreDimension;
        ignoreAtomCount = d.ignoreAtomCount;
        ignoreBondCount = d.ignoreBondCount;
        ignoreAtoms = d.ignoreAtoms;
        ignoreBonds = d.ignoreBonds;
        ignoreBondDirection = d.ignoreBondDirection;
        ignoreProperties = d.ignoreProperties;
        ignoreDoubleBondStereo = d.ignoreDoubleBondStereo;
        ignoreParity = d.ignoreParity;
        ignoreLigandOrder = d.ignoreLigandOrder;
        ignoreLinkNode = d.ignoreLinkNode;
        ignoreDocument = d.ignoreDocument;
    }

    public Collection<DifferenceObject> diff(MoleculeGraph g1, MoleculeGraph g2) {
        DifferenceObject d = diffStopFirst(g1, g2);
        if (d == null) {
            return null;
        }
        // Wraps the single first difference in a mutable list; equal graphs give null, not an
        // empty list.
        return new ArrayList<DifferenceObject>(Arrays.asList(d));
    }

    public boolean equals(MoleculeGraph g1, MoleculeGraph g2) {
        return diffStopFirst(g1, g2) == null;
    }

    public DifferenceObject diffStopFirst(MoleculeGraph g1, MoleculeGraph g2) {
        if (g1 == g2) {
            return null;
        }
        if (g1 == null || g2 == null) {
            return new SimpleDifference(g1, g2, DifferUtils.getAttributeDifferenceString("moleculegraph",
                g1 == null ? "null" : "not null", g2 == null ? "null" : "not null"));
        }
        String d = compareGraphs(g1, g2);
        return d != null ? new SimpleDifference(g1, g2, d) : null;
    }

    private String compareGraphs(MoleculeGraph g1, MoleculeGraph g2) {
        if (!ignoreDimension && g1.getDim() != g2.getDim()) {
            return DifferUtils.getAttributeDifferenceString("dimension", g1.getDim(), g2.getDim());
        }
        if (!ignoreName && g1 instanceof Molecule && g2 instanceof Molecule
            && !DifferUtils.equal(emptyToNull(((Molecule) g1).getName()), emptyToNull(((Molecule) g2).getName()))) {
            return DifferUtils.getAttributeDifferenceString("name", ((Molecule) g1).getName(), ((Molecule) g2).getName());
        }
        // Loop bounds use the smaller counts so that, with count checks ignored, indexes stay
        // valid in both graphs; e.g. 5 atoms against 7 compares atoms 0 to 4 only.
        int na = Math.min(g1.getAtomCount(), g2.getAtomCount());
        int nb = Math.min(g1.getBondCount(), g2.getBondCount());
        if (!ignoreAtomCount && g1.getAtomCount() != g2.getAtomCount()) {
            return DifferUtils.getAttributeDifferenceString("atom count", g1.getAtomCount(), g2.getAtomCount());
        }
        if (!ignoreBondCount && g1.getBondCount() != g2.getBondCount()) {
            return DifferUtils.getAttributeDifferenceString("bond count", g1.getBondCount(), g2.getBondCount());
        }
        String d;
        if (!ignoreAtoms) {
            for (int i = 0; i < na; i++) {
                if ((d = compareAtoms(g1, g2, i)) != null) {
                    return "Atom " + (i + 1) + ": " + d;
                }
            }
        }
        if (!ignoreBonds) {
            for (int i = 0; i < nb; i++) {
                if ((d = compareBonds(g1, g2, i)) != null) {
                    return "Bond " + (i + 1) + ": " + d;
                }
            }
        }
        // Parity is checked over the shared atom range even when atom comparison is switched off.
        if (!ignoreParity) {
            for (int i = 0; i < na; i++) {
                if (g1.getParity(i) != g2.getParity(i)) {
                    return DifferUtils.getAttributeDifferenceString("parity of atom " + (i + 1),
                                                                    g1.getParity(i), g2.getParity(i));
                }
            }
        }
        if (!ignoreProperties && (d = compareProperties(g1.properties(), g2.properties())) != null) {
            return d;
        }
        if (!ignoreDocument) {
            // The document result is returned directly since it is the last check.
            return docDiffer.diff(g1.getDocument(), g2.getDocument());
        }
        return null;
    }

    private String compareAtoms(MoleculeGraph g1, MoleculeGraph g2, int i) {
        MolAtom a1 = g1.getAtom(i), a2 = g2.getAtom(i);
        String d = atomDiffer.diff(a1, a2);
        if (d != null) {
            return d;
        }
        // Repetition ranges are shown as min-max, e.g. 1-3 against 1-4.
        if (!ignoreLinkNode && (a1.getMinRepetitions() != a2.getMinRepetitions()
                                || a1.getMaxRepetitions() != a2.getMaxRepetitions())) {
            return DifferUtils.getAttributeDifferenceString("link node repetitions",
                a1.getMinRepetitions() + "-" + a1.getMaxRepetitions(),
                a2.getMinRepetitions() + "-" + a2.getMaxRepetitions());
        }
        // Ligand order is skipped when either ligand order or bonds are ignored.
        if (!ignoreLigandOrder && !ignoreBonds) {
            int[] l1 = ligands(g1, a1), l2 = ligands(g2, a2);
            if (!Arrays.equals(l1, l2)) {
                return DifferUtils.getAttributeDifferenceString("ligand order", Arrays.toString(l1), Arrays.toString(l2));
            }
        }
        return null;
    }

    private static int[] ligands(MoleculeGraph g, MolAtom a) {
        // Lists neighbour indexes in the atom's own bond order; e.g. [2, 5] against [5, 2] is a
        // difference, and lists of different length differ too.
        int[] l = new int[a.getBondCount()];
        for (int j = 0; j < l.length; j++) {
            l[j] = g.indexOf(a.getLigand(j));
        }
        return l;
    }

    private String compareBonds(MoleculeGraph g1, MoleculeGraph g2, int i) {
        MolBond b1 = g1.getBond(i), b2 = g2.getBond(i);
        String d = bondDiffer.diff(b1, b2);
        if (d != null) {
            return d;
        }
        // End atoms are compared by index; with ignoreBondDirection a reversed bond also matches,
        // e.g. 0-based ends 0,2 against 2,0, which the message would show as 1-3 and 3-1.
        int p1 = g1.indexOf(b1.getAtom1()), q1 = g1.indexOf(b1.getAtom2());
        int p2 = g2.indexOf(b2.getAtom1()), q2 = g2.indexOf(b2.getAtom2());
        boolean same = (p1 == p2 && q1 == q2) || (ignoreBondDirection && p1 == q2 && q1 == p2);
        if (!same) {
            return DifferUtils.getAttributeDifferenceString("bond atoms", (p1 + 1) + "-" + (q1 + 1),
                                                            (p2 + 1) + "-" + (q2 + 1));
        }
        if (!ignoreDoubleBondStereo && b1.getType() == MolBond.DOUBLE) {
            // Takes one reference neighbour on each end, other than the opposite end atom; if
            // either end has none the stereo check is skipped.
            MolAtom a1 = otherLigand(b1.getAtom1(), b1.getAtom2());
            MolAtom a4 = otherLigand(b1.getAtom2(), b1.getAtom1());
            if (a1 != null && a4 != null) {
                // The reference atoms are carried to g2 by index, and when g2's bond runs the
                // other way (p1 != p2) they are swapped so each still sits on the end it touches
                // in g1.
                MolAtom c1 = g2.getAtom(g1.indexOf(a1)), c4 = g2.getAtom(g1.indexOf(a4));
                int s1 = g1.getStereo2(b1, a1, a4, false);
                int s2 = g2.getStereo2(b2, p1 == p2 ? c1 : c4, p1 == p2 ? c4 : c1, false);
                if (s1 != s2) {
                    return DifferUtils.getAttributeDifferenceString("double bond stereo", s1, s2);
                }
            }
        }
        return null;
    }

    private static MolAtom otherLigand(MolAtom a, MolAtom not) {
        // Returns the first neighbour in bond order that is not the given atom, or null when the
        // atom has no other neighbour.
        for (int j = 0; j < a.getBondCount(); j++) {
            if (a.getLigand(j) != not) {
                return a.getLigand(j);
            }
        }
        return null;
    }

    /** Keys and string values must be the same; a missing container counts as empty. */
    static String compareProperties(MPropertyContainer p1, MPropertyContainer p2) {
        // After equal counts the loop runs only when both sizes are positive, so neither container
        // is null when it is read.
        int n1 = p1 != null ? p1.size() : 0, n2 = p2 != null ? p2.size() : 0;
        if (n1 != n2) {
            return DifferUtils.getAttributeDifferenceString("property count", n1, n2);
        }
        for (int i = 0; i < n1; i++) {
            String key = p1.getKey(i);
            // Presence of each key of p1 in p2 is checked first, then the string values of the two
            // entries.
            MProp v2 = p2.get(key);
            if (v2 == null) {
                return DifferUtils.getAttributeDifferenceString("property " + key, "set", "missing");
            }
            if (!DifferUtils.equal(p1.getString(key), p2.getString(key))) {
                return DifferUtils.getAttributeDifferenceString("property " + key, p1.getString(key), p2.getString(key));
            }
        }
        return null;
    }

    private static String emptyToNull(String s) {
        return s == null || s.length() == 0 ? null : s;
    }

    AtomDiffer getAtomDiffer() {
        return atomDiffer;
    }

    void setAtomDiffer(AtomDiffer d) {
        atomDiffer = d;
    }

    BondDiffer getBondDiffer() {
        return bondDiffer;
    }

    void setBondDiffer(BondDiffer d) {
        bondDiffer = d;
    }

    /**
     * MoleculeDiffer reads the S-group differ through this getter for each S-group pair, so a
     * replacement set here takes effect on the next comparison.
     */
    SgroupDiffer getSgroupDiffer() {
        return sgroupDiffer;
    }

    void setSgroupDiffer(SgroupDiffer d) {
        sgroupDiffer = d;
    }

    void setMDocumentDiffer(MDocumentDiffer d) {
        docDiffer = d;
    }

    MDocumentDiffer getMDocumentDiffer() {
        return docDiffer;
    }

    void ignoreName(boolean b) {
        ignoreName = b;
    }

    void ignoreDimension(boolean b) {
        ignoreDimension = b;
    }

    void ignoreAtomCount(boolean b) {
        ignoreAtomCount = b;
    }

    void ignoreBondCount(boolean b) {
        ignoreBondCount = b;
    }

    void ignoreAtoms(boolean b) {
        ignoreAtoms = b;
    }

    void ignoreBonds(boolean b) {
        ignoreBonds = b;
    }

    /**
     * Only relaxes end atom matching in compareBonds; the double bond stereo check still maps its
     * reference atoms by which end matched.
     */
    void ignoreBondDirection(boolean b) {
        ignoreBondDirection = b;
    }

    void ignoreProperties(boolean b) {
        ignoreProperties = b;
    }

    void ignoreDoubleBondStereo(boolean b) {
        ignoreDoubleBondStereo = b;
    }

    void ignoreParity(boolean b) {
        ignoreParity = b;
    }

    void ignoreLigandOrder(boolean b) {
        ignoreLigandOrder = b;
    }

    void ignoreLinkNode(boolean b) {
        ignoreLinkNode = b;
    }

    /**
     * When set, the document differ is never consulted.
     */
    void ignoreDocument(boolean b) {
        ignoreDocument = b;
    }
}
