package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.DPoint3;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;

import java.util.List;

/**
 * Keeps S-group contents consistent with the selection they are made from and with their
 * brackets.
 */
public class SgroupUpdate {

    private SgroupUpdate() {
    }

    /** Generic and multiple groups take the bonds among their atoms. */
    public static boolean isSgroupToExtendToSubgraph(int type) {
        return type == 1 || type == 12;
    }

    /** Monomer and mer groups take whole fragments. */
    public static boolean isSgroupToExtendToWholeFragments(int type) {
        return type == 3 || type == 4;
    }

    /**
     * Adds to the selection the bonds between its atoms.
     */
    public static void extendSgroupSelectionToSubgraph(MoleculeGraph sel, MSelectionDocument seldoc,
            Molecule p) {
        MolAtom[] atoms = sel.getAtomArray();
        for (MolAtom a : atoms) {
            MolEditor.selectAtom(a, sel);
        }
    }

    /**
     * Adds to the selection every atom and bond of the fragments it touches.
     */
    public static void extendSgroupSelectionToWholeFragments(MoleculeGraph sel,
            MSelectionDocument seldoc, Molecule p) {
        for (int i = 0; i < sel.getAtomCount(); i++) {
            MolAtom a = sel.getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                MolAtom o = a.getBond(j).getOtherAtom(a);
                if (!sel.contains(o) && p.contains(o)) {
                    MolEditor.selectAtom(o, sel);
                }
            }
        }
        extendSgroupSelectionToSubgraph(sel, seldoc, p);
    }

    /**
     * Takes into a bracketed group the atoms of its parent that lie between its two brackets,
     * and out of it those that do not.
     */
    public static void adjustSgroupContentToBrackets(Molecule mol, Sgroup sg) {
        List brackets = sg.getBrackets();
        if (brackets == null || brackets.size() != 2 || sg.getType() == 0) {
            return;
        }
        DPoint3 c1 = center((MBracket) brackets.get(0));
        DPoint3 c2 = center((MBracket) brackets.get(1));
        double dx = c2.x - c1.x, dy = c2.y - c1.y;
        double len2 = dx * dx + dy * dy;
        if (len2 == 0) {
            return;
        }
        // across that line, an atom is taken in only within the first bracket's extent
        MBracket b = (MBracket) brackets.get(0);
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        for (int i = 0; i < b.getPointCount(); i++) {
            DPoint3 p = b.getPoint(i).getLocation();
            double s = (p.y - c1.y) * dx - (p.x - c1.x) * dy;
            lo = Math.min(lo, s);
            hi = Math.max(hi, s);
        }
        MolAtom[] atoms = mol.getAtomArray();
        for (MolAtom a : atoms) {
            // projection of the atom on the line joining the brackets, 0..1 between them
            double t = ((a.getX() - c1.x) * dx + (a.getY() - c1.y) * dy) / len2;
            double s = (a.getY() - c1.y) * dx - (a.getX() - c1.x) * dy;
            if (sg.hasAtom(a) && (t < 0 || t > 1)) {
                mol.setSgroupParent(a, sg, false);
            } else if (!sg.hasAtom(a) && t >= 0 && t <= 1 && s >= lo && s <= hi) {
                mol.setSgroupParent(a, sg, true);
            }
        }
    }

    private static DPoint3 center(MBracket b) {
        double x = 0, y = 0;
        int n = b.getPointCount();
        for (int i = 0; i < n; i++) {
            DPoint3 p = b.getPoint(i).getLocation();
            x += p.x;
            y += p.y;
        }
        return new DPoint3(x / n, y / n, 0);
    }

    static boolean isBondInside(MolBond b, MoleculeGraph sel) {
        return sel.contains(b.getAtom1()) && sel.contains(b.getAtom2());
    }
}
