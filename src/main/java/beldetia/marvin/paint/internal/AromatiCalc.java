package beldetia.marvin.paint.internal;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Screen geometry of double and aromatic bonds: on which side of a bond the inner line goes,
 * how much it is shortened at its ends, and the circle drawn in an aromatic ring.
 * Sides are given for the bond direction atom1 to atom2: +1 is the side of the normal
 * (ey, -ex), -1 the other one, 0 means a centred double bond.
 */
public class AromatiCalc {
    private final DPoint3[] screenCoords;
    private final MoleculeGraph mol;

    public AromatiCalc(DPoint3[] screenCoords, MoleculeGraph mol) {
        this.screenCoords = screenCoords;
        this.mol = mol;
    }

    private DPoint3 p(MolAtom a) {
        // The atom must be one of mol's, with a screen coordinate at its index.
        return screenCoords[mol.indexOf(a)];
    }

    /** Side of point q relative to the line p1->p2: sign of the offset along (ey, -ex). */
    private static int side(DPoint3 p1, DPoint3 p2, DPoint3 q) {
        double ex = p2.x - p1.x, ey = p2.y - p1.y;
        // This is the cross product of q - p1 with the bond direction. Example: p1 (0, 0), p2 (1,
        // 0), q (0, -1) give s = 0*0 - (-1)*1 = 1, so the side is +1.
        double s = (q.x - p1.x) * ey - (q.y - p1.y) * ex;
        // Offsets within 1e-9 of the line count as lying on it.
        return s > 1e-9 ? 1 : (s < -1e-9 ? -1 : 0);
    }

    /** Indexes of the SSSR rings holding both atoms of the bond. */
    public ArrayList<Integer> getRingsContainingBond(MolBond b, int[][] sssrIdx) {
        ArrayList<Integer> rings = new ArrayList<Integer>();
        int i1 = mol.indexOf(b.getAtom1()), i2 = mol.indexOf(b.getAtom2());
        // A missing ring table, an atom index outside it, or a null row yields an empty list.
        if (sssrIdx == null || i1 < 0 || i2 < 0 || i1 >= sssrIdx.length || i2 >= sssrIdx.length
                || sssrIdx[i1] == null || sssrIdx[i2] == null) {
            return rings;
        }
        // sssrIdx[i] holds the ring indexes of atom i. An index repeated in both rows is added
        // once for each matching pair.
        for (int r1 : sssrIdx[i1]) {
            for (int r2 : sssrIdx[i2]) {
                if (r1 == r2) {
                    rings.add(Integer.valueOf(r1));
                }
            }
        }
        return rings;
    }

    /** The rings (as lists of atom indexes) whose bonds are all aromatic. */
    public ArrayList<ArrayList<Integer>> getAromaticRings(List<Integer> rings, int[][] sssr) {
        ArrayList<ArrayList<Integer>> res = new ArrayList<ArrayList<Integer>>();
        for (Integer r : rings) {
            int[] ring = sssr[r.intValue()];
            boolean arom = true;
            for (int k = 0; k < ring.length && arom; k++) {
                // The modulo closes the ring with the bond from the last atom back to the first.
                MolBond b = findBond(ring[k], ring[(k + 1) % ring.length]);
                // A missing bond counts as non-aromatic and ends the check.
                arom = b != null && b.getType() == 4;
            }
            if (arom) {
                ArrayList<Integer> l = new ArrayList<Integer>();
                for (int a : ring) {
                    l.add(Integer.valueOf(a));
                }
                res.add(l);
            }
        }
        return res;
    }

    private MolBond findBond(int i1, int i2) {
        MolAtom a1 = mol.getAtom(i1), a2 = mol.getAtom(i2);
        for (int j = 0; j < a1.getBondCount(); j++) {
            MolBond b = a1.getBond(j);
            if (b.getOtherAtom(a1) == a2) {
                return b;
            }
        }
        return null;
    }

    /**
     * Computes the circle of an aromatic ring into ringCoords (centre x, y, z, radii x, y,
     * angle) and ringColors (all atoms selected, atoms of one set, bonds of one set, both).
     * Returns 1 if the circle is to be drawn for this bond, 0 if another bond of the ring has
     * already drawn it, -1 if the ring is too small on screen for a circle.
     */
    public int calculateRingCoords(MolBond b, MolAtom a2, List<Integer> ring, double[] ringCoords,
            boolean[] ringColors, Map<Integer, ArrayList<Integer>> ringBondIndexes, double scale, double r) {
        int[] atoms = new int[ring.size()];
        for (int k = 0; k < atoms.length; k++) {
            atoms[k] = ring.get(k).intValue();
        }
        int[] sorted = atoms.clone();
        Arrays.sort(sorted);
        // Sorting makes the key the same whatever the ring's start atom and direction, so all
        // bonds of one ring find one entry.
        Integer key = Integer.valueOf(Arrays.hashCode(sorted));
        ArrayList<Integer> done = ringBondIndexes.get(key);
        int bi = mol.indexOf(b);
        // Any other bond of the ring is recorded and draws nothing. A bond already in the list
        // falls through, recomputes the circle and resets the list to itself.
        if (done != null && !done.contains(Integer.valueOf(bi))) {
            done.add(Integer.valueOf(bi));
            return 0;
        }
        double cx = 0, cy = 0, cz = 0;
        for (int a : atoms) {
            cx += screenCoords[a].x;
            cy += screenCoords[a].y;
            cz += screenCoords[a].z;
        }
        cx /= atoms.length;
        cy /= atoms.length;
        cz /= atoms.length;
        double minDist = Double.MAX_VALUE;
        boolean allSel = true, oneAtomSet = true, oneBondSet = true;
        // Set sequences are compared with those of the first atom and the first bond found. If no
        // bond is found, oneBondSet stays true.
        int aset = mol.getAtom(atoms[0]).getSetSeq();
        int bset = -1;
        for (int k = 0; k < atoms.length; k++) {
            DPoint3 p1 = screenCoords[atoms[k]], p2 = screenCoords[atoms[(k + 1) % atoms.length]];
            double mx = (p1.x + p2.x) / 2 - cx, my = (p1.y + p2.y) / 2 - cy;
            // The radius is bounded by the nearest bond midpoint in the screen plane, so the
            // circle stays inside every bond.
            minDist = Math.min(minDist, Math.sqrt(mx * mx + my * my));
            MolAtom a = mol.getAtom(atoms[k]);
            allSel &= a.isSelected();
            oneAtomSet &= a.getSetSeq() == aset;
            MolBond rb = findBond(atoms[k], atoms[(k + 1) % atoms.length]);
            if (rb != null) {
                if (bset < 0) {
                    bset = rb.getSetSeq();
                }
                oneBondSet &= rb.getSetSeq() == bset;
            }
        }
        // Twice r is kept as a margin. Example: with the nearest midpoint at 20 and r = 4, the
        // radius is 12; with the nearest midpoint at 9, it is 1, below 2, so no circle is drawn.
        double radius = minDist - 2 * r;
        // A ring that is too small records no key, so each of its bonds tries again and also
        // returns -1.
        if (radius < 2) {
            return -1;
        }
        ringCoords[0] = cx;
        ringCoords[1] = cy;
        ringCoords[2] = cz;
        ringCoords[3] = radius;
        ringCoords[4] = radius;
        ringCoords[5] = 0.0;
        ringColors[0] = allSel;
        ringColors[1] = oneAtomSet;
        ringColors[2] = oneBondSet;
        ringColors[3] = oneAtomSet && oneBondSet;
        ArrayList<Integer> l = new ArrayList<Integer>();
        l.add(Integer.valueOf(bi));
        // The drawing bond starts the list that the ring's other bonds are added to.
        ringBondIndexes.put(key, l);
        return 1;
    }

    /** Side of the centre of the smallest ring holding the bond, or 0 if it is in no ring. */
    private int ringSide(MolBond b, DPoint3 p1, DPoint3 p2, int[][] sssr, int[][] sssrIdx) {
        ArrayList<Integer> rings = getRingsContainingBond(b, sssrIdx);
        int[] best = null;
        for (Integer r : rings) {
            int[] ring = sssr[r.intValue()];
            // The smallest ring wins; among rings of equal size, the first one listed wins.
            if (best == null || ring.length < best.length) {
                best = ring;
            }
        }
        if (best == null) {
            return 0;
        }
        DPoint3 c = new DPoint3();
        // Only x and y are averaged, because sides are judged in the screen plane.
        for (int a : best) {
            c.x += screenCoords[a].x;
            c.y += screenCoords[a].y;
        }
        c.x /= best.length;
        c.y /= best.length;
        return side(p1, p2, c);
    }

    /** Side of the inner line of an aromatic bond: towards the centre of its ring. */
    public int calcAromaticBondSidedness(MolBond b, MolAtom a1, MolAtom a2, DPoint3 p1, DPoint3 p2,
            int[][] sssr, int[][] sssrIdx) {
        return ringSide(b, p1, p2, sssr, sssrIdx);
    }

    public int calcDoubleBondSidedness(MolBond b, MolAtom a1, MolAtom a2, DPoint3 p1, DPoint3 p2,
            int[][] sssr, int[][] sssrIdx) {
        return calcDoubleBondSidedness(b, a1, a2, p1, p2, 0, 0, sssr, sssrIdx);
    }

    /**
     * Side of the second line of a double bond: towards its ring centre in a ring, else towards
     * the side with more neighbours; 0 (centred) if an end is terminal and labelled or the
     * neighbours balance.
     */
    public int calcDoubleBondSidedness(MolBond b, MolAtom a1, MolAtom a2, DPoint3 p1, DPoint3 p2,
            int lab1, int lab2, int[][] sssr, int[][] sssrIdx) {
        int rs = ringSide(b, p1, p2, sssr, sssrIdx);
        // A ring bond goes towards its ring centre. Only if the centre lies on the bond line do
        // the rules below decide.
        if (rs != 0) {
            return rs;
        }
        // A terminal end with a label keeps the bond centred on that label.
        if ((a1.getBondCount() == 1 && lab1 != 0) || (a2.getBondCount() == 1 && lab2 != 0)) {
            return 0;
        }
        // With two terminal ends, the bond has no neighbour to favour either side.
        if (a1.getBondCount() == 1 && a2.getBondCount() == 1) {
            return 0;
        }
        int sum = 0;
        for (MolAtom a : new MolAtom[] {a1, a2}) {
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond o = a.getBond(j);
                if (o != b) {
                    // Each neighbour of either end votes with its side. Example: votes of +1, +1
                    // and -1 give a sum of 1, so the side is +1.
                    sum += side(p1, p2, p(o.getOtherAtom(a)));
                }
            }
        }
        return sum > 0 ? 1 : (sum < 0 ? -1 : 0);
    }

    /**
     * How much the inner line is shortened at atom a, in units of the line distance, so that it
     * ends on the bisector of the angle with the neighbour bond on the inner side. sign gives the
     * side as for atom1 (+1 the (ey, -ex) side); for atom2 callers pass the opposite sign.
     */
    public double calcLineEnd(MolBond b, MolAtom a, double sign) {
        MolAtom o = b.getOtherAtom(a);
        DPoint3 pa = p(a), po = p(o);
        double ux = po.x - pa.x, uy = po.y - pa.y;
        double ul = Math.sqrt(ux * ux + uy * uy);
        if (ul == 0) {
            return 0;
        }
        ux /= ul;
        uy /= ul;
        // This is the normal of the inner side. With sign +1 it is (uy, -ux), the same convention
        // as side().
        double nx = sign * uy, ny = -sign * ux;
        double best = 0;
        for (int j = 0; j < a.getBondCount(); j++) {
            MolBond n = a.getBond(j);
            if (n == b) {
                continue;
            }
            DPoint3 q = p(n.getOtherAtom(a));
            double vx = q.x - pa.x, vy = q.y - pa.y;
            double vl = Math.sqrt(vx * vx + vy * vy);
            // Only neighbours strictly on the inner side can cut the inner line. Neighbours at the
            // same point as the atom are skipped.
            if (vl == 0 || vx * nx + vy * ny <= 0) {
                continue;
            }
            double cos = (vx * ux + vy * uy) / vl;
            // The cosine is clamped because rounding can push it past ±1, where acos gives NaN.
            double theta = Math.acos(Math.max(-1, Math.min(1, cos)));
            double t = Math.tan(theta / 2);
            if (t > 1e-6) {
                // A line at offset d meets the bisector at d / tan(theta/2) from the atom.
                // Example: 120 degrees gives 1/tan 60 = 0.58; 60 degrees gives 1.73, which is
                // capped to 1.5. Angles near zero are skipped.
                best = Math.max(best, Math.min(1.5, 1 / t));
            }
        }
        return best;
    }
}
