package beldetia.marvin.util;

import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry helpers for cleaning: fragment arrangement, polymer brackets, rotations, saved
 * coordinates and crossed double bonds.
 */
public class CleanUtil {
    /** Gap left between arranged fragments, in Angstroms. */
    private static final double GAP = 1.5;
    /** Margin added to a bracket box when implicit H labels are shown. */
    private static final double H_LABEL_MARGIN = 0.5;

    /** The point dividing p1->p2 at fraction f (f outside 0..1 extends the line). */
    public static DPoint3 calcDividingPoint(DPoint3 p1, DPoint3 p2, double f) {
        // f = 0.5 gives the midpoint; for (0,0,0)-(2,4,6) that is (1,2,3).
        return new DPoint3(p1.x + f * (p2.x - p1.x), p1.y + f * (p2.y - p1.y), p1.z + f * (p2.z - p1.z));
    }

    /**
     * End points of the ticks of a bracket line u[0]-u[1]: points at distance len from u[0] and
     * u[1], perpendicular to the line, on the side of p.
     */
    public static DPoint3[] calcBracketEndPoints(DPoint3[] u, DPoint3 p, double len) {
        double dx = u[1].x - u[0].x, dy = u[1].y - u[0].y;
        double l = Math.sqrt(dx * dx + dy * dy);
        // Unit normal of the line; a zero-length line gives a zero normal, so both ticks fall on
        // u.
        double nx = l == 0 ? 0 : -dy / l, ny = l == 0 ? 0 : dx / l;
        double mx = (u[0].x + u[1].x) / 2, my = (u[0].y + u[1].y) / 2;
        // Flip the normal when p lies on the other side of the line's midpoint. For u =
        // (0,0)-(2,0), p = (1,1) and len 0.5, the ticks end at (0,0.5) and (2,0.5).
        if ((p.x - mx) * nx + (p.y - my) * ny < 0) {
            nx = -nx;
            ny = -ny;
        }
        return new DPoint3[] {
            new DPoint3(u[0].x + len * nx, u[0].y + len * ny, u[0].z),
            new DPoint3(u[1].x + len * nx, u[1].y + len * ny, u[1].z)
        };
    }

    /**
     * Bracket across the crossing bond inner->outer: q[0], q[1] are the ends of a line through
     * the point at fraction f of the bond, perpendicular to it and as long as the bond; q[2] is
     * the inner atom position.
     */
    public static DPoint3[] calcSimplePolymerBracket(DPoint3 inner, DPoint3 outer, double f) {
        DPoint3 c = calcDividingPoint(inner, outer, f);
        double dx = outer.x - inner.x, dy = outer.y - inner.y;
        // Half the bond vector turned by 90 degrees, so q[0]-q[1] is as long as the bond. For
        // inner (0,0), outer (2,0) and f 0.5 that gives q[0] = (1,1) and q[1] = (1,-1).
        double nx = -dy / 2, ny = dx / 2;
        return new DPoint3[] {
            new DPoint3(c.x + nx, c.y + ny, c.z),
            new DPoint3(c.x - nx, c.y - ny, c.z),
            new DPoint3(inner.x, inner.y, inner.z)
        };
    }

    /** Adds a bracket with the four corner points u to the S-group. */
    public static void createBracket(Sgroup sg, DPoint3[] u, int type) {
        MBracket b = new MBracket();
        // Each corner becomes its own MPoint, built from its DPoint3.
        MPoint[] p = new MPoint[u.length];
        for (int i = 0; i < u.length; i++) {
            p[i] = new MPoint(u[i]);
        }
        b.setPoints(p);
        b.setType(type);
        sg.addBracket(b);
    }

    public static void generateBracketCoords(Sgroup sg, int type) {
        generateBracketCoords(sg, type, false);
    }

    /**
     * Replaces the brackets of the S-group by a new pair: across the crossing bonds for a
     * repeating unit with two of them, else around the atoms (and child groups).
     */
    public static void generateBracketCoords(Sgroup sg, int type, boolean implicitHShown) {
        // Existing brackets are dropped first, so repeated calls leave one pair, not an extra one
        // each time.
        sg.getBrackets().clear();
        double[][] c;
        // Only a repeating unit with exactly two crossing bonds gets brackets across those bonds.
        if (sg instanceof RepeatingUnitSgroup && sg.findCrossingBonds().length == 2) {
            c = DrawingUtil.getSimpleBracketCoords((RepeatingUnitSgroup) sg);
            if (c[0][0] + c[0][3] < c[1][0] + c[1][3]) { // c[0] the right bracket, as below
                c = new double[][] {c[1], c[0]};
            }
        } else {
            c = DrawingUtil.getBracketCoordsfromChildren(sg);
            // Moves each bracket 0.5 outward, widening the pair by 1.0 so the H labels fit inside.
            if (implicitHShown) {
                c[0][0] += H_LABEL_MARGIN;
                c[0][3] += H_LABEL_MARGIN;
                c[1][0] -= H_LABEL_MARGIN;
                c[1][3] -= H_LABEL_MARGIN;
            }
        }
        // the bracket pair's sides are its 0-3 and 1-2 edges: c[1] one bracket, c[0] the other
        DPoint3[] u = {
            new DPoint3(c[1][3], c[1][4], c[1][5]), new DPoint3(c[0][0], c[0][1], c[0][2]),
            new DPoint3(c[0][3], c[0][4], c[0][5]), new DPoint3(c[1][0], c[1][1], c[1][2])
        };
        createBracket(sg, u, type);
    }

    /* ---- coordinates ---- */

    public static double calcBadness(MoleculeGraph mol1, MoleculeGraph mol2, MolAtom sa, MolBond[] xbonds) {
        return GeomUtil.calcBadness(mol1, mol2, sa, xbonds);
    }

    public static double[] createSavedCoordsArray(MoleculeGraph g) {
        return GeomUtil.createSavedCoordsArray(g);
    }

    public static void saveCoords(MoleculeGraph g, double[] coords) {
        GeomUtil.saveCoords(g, coords);
    }

    public static void restoreCoords(MoleculeGraph g, double[] coords) {
        GeomUtil.restoreCoords(g, coords);
    }

    /** Rotation by phi about the axis of the bond, centred on its first atom. */
    public static CTransform3D createRotationAboutBond(MolBond b, double phi) {
        DPoint3 p1 = b.getAtom1().getLocation(), p2 = b.getAtom2().getLocation();
        CTransform3D t = new CTransform3D();
        // The axis runs from atom 1 to atom 2; the rotation turns by phi about that axis.
        t.setRotation(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z, phi);
        t.setRotationCenter(p1);
        return t;
    }

    /**
     * Turns wiggly single bonds at double bond ends into crossed (cis or trans) double bonds:
     * the double bond gets both the cis and the trans flag, the wiggly bond becomes plain.
     */
    public static void setCTCrossedBond(MoleculeGraph mol) {
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond w = mol.getBond(i);
            // Only single bonds whose STEREO1 flag is wiggly are considered; all other bonds are
            // left as they are.
            if ((w.getFlags() & MolBond.STEREO1_MASK) != MolBond.WIGGLY || w.getType() != MolBond.SINGLE) {
                continue;
            }
            for (MolAtom a : new MolAtom[] {w.getAtom1(), w.getAtom2()}) {
                for (int j = 0; j < a.getBondCount(); j++) {
                    MolBond d = a.getBond(j);
                    if (d != w && d.getType() == MolBond.DOUBLE) {
                        // Every double bond at either end gets both flags. A wiggly bond with no
                        // double bond next to it keeps its wiggly flag.
                        d.setFlags(MolBond.CIS | MolBond.TRANS, MolBond.STEREO2_MASK);
                        w.setFlags(0, MolBond.STEREO1_MASK);
                    }
                }
            }
        }
    }

    /* ---- arrangement ---- */

    /** Moves the disconnected fragments of the molecule next to each other, left to right. */
    public static void arrangeComponents(MoleculeGraph mol) {
        List<List<MolAtom>> frags = findFragments(mol);
        // Zero or one fragment is left where it is.
        if (frags.size() < 2) {
            return;
        }
        // NaN marks the first fragment: it stays in place and only sets where the next one starts.
        double x = Double.NaN;
        for (List<MolAtom> f : frags) {
            double[] b = bounds(f);
            if (Double.isNaN(x)) {
                x = b[2] + GAP;
                continue;
            }
            // Shift so the fragment's left edge lands on x. For example, a previous xmax of 3
            // gives x = 4.5; a fragment at 10..12 moves by -5.5, and x becomes 8.
            double dx = x - b[0];
            for (MolAtom a : f) {
                DPoint3 p = a.getLocation();
                a.setLocation(new DPoint3(p.x + dx, p.y, p.z));
            }
            // Each fragment moves only along x; y and z are kept.
            x += b[2] - b[0] + GAP;
        }
    }

    /**
     * Places the molecules in rows, left to right; a row holds n molecules (n <= 0: one row).
     */
    public static void arrangeMolecules(MoleculeGraph[] mols, int dim, int n) {
        // Rows grow downward from y = 0.
        double x = 0, y = 0, rowHeight = 0;
        int inRow = 0;
        for (MoleculeGraph m : mols) {
            // Null and atomless molecules are skipped and do not take a place in a row.
            if (m == null || m.getAtomCount() == 0) {
                continue;
            }
            // With n <= 0 this is never true, so everything lands in one row.
            if (n > 0 && inRow == n) {
                y -= rowHeight + GAP;
                x = 0;
                rowHeight = 0;
                inRow = 0;
            }
            List<MolAtom> atoms = new ArrayList<MolAtom>();
            for (int i = 0; i < m.getAtomCount(); i++) {
                atoms.add(m.getAtom(i));
            }
            double[] b = bounds(atoms);
            // Aligns the molecule's left edge with x and its top edge (ymax) with the row's y.
            double dx = x - b[0], dy = y - b[3];
            for (MolAtom a : atoms) {
                DPoint3 p = a.getLocation();
                a.setLocation(new DPoint3(p.x + dx, p.y + dy, p.z));
            }
            x += b[2] - b[0] + GAP;
            // The next row sits below the tallest molecule of this row plus GAP.
            rowHeight = Math.max(rowHeight, b[3] - b[1]);
            inRow++;
        }
    }

    /**
     * Fragments come out in order of their lowest atom index, each in breadth-first order from
     * that atom.
     */
    private static List<List<MolAtom>> findFragments(MoleculeGraph mol) {
        List<List<MolAtom>> frags = new ArrayList<List<MolAtom>>();
        boolean[] seen = new boolean[mol.getAtomCount()];
        for (int i = 0; i < seen.length; i++) {
            if (seen[i]) {
                continue;
            }
            List<MolAtom> f = new ArrayList<MolAtom>();
            seen[i] = true;
            f.add(mol.getAtom(i));
            // f grows during the loop; it acts as the breadth-first queue.
            for (int k = 0; k < f.size(); k++) {
                MolAtom a = f.get(k);
                for (int j = 0; j < a.getBondCount(); j++) {
                    MolAtom o = a.getBond(j).getOtherAtom(a);
                    int oi = mol.indexOf(o);
                    // A neighbour that is not in mol is not followed.
                    if (oi >= 0 && !seen[oi]) {
                        seen[oi] = true;
                        f.add(o);
                    }
                }
            }
            frags.add(f);
        }
        return frags;
    }

    /** {xmin, ymin, xmax, ymax} of the atoms. */
    private static double[] bounds(List<MolAtom> atoms) {
        // Starts as an inverted box; callers never pass an empty list, so the result is always a
        // real box.
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (MolAtom a : atoms) {
            DPoint3 p = a.getLocation();
            b[0] = Math.min(b[0], p.x);
            b[1] = Math.min(b[1], p.y);
            b[2] = Math.max(b[2], p.x);
            b[3] = Math.max(b[3], p.y);
        }
        return b;
    }
}
