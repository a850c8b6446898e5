package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Structural repeating unit of a polymer (SRU and the other polymer group types). Connectivity:
 * 0 either/unknown, 1 head-to-head, 2 head-to-tail.
 */
public class RepeatingUnitSgroup extends Sgroup {
    private static final long serialVersionUID = 1L;

    public static final int EITHER_UNKNOWN = 0;
    public static final int HEAD_TO_HEAD = 1;
    public static final int HEAD_TO_TAIL = 2;

    private boolean flipped;
    private MolBond[] headCrossingBonds;
    private MolBond[] tailCrossingBonds;

    public RepeatingUnitSgroup(Molecule parent, int type) {
        this(parent, "ht", type);
    }

    /** @param connectivity "eu", "hh" or "ht" */
    public RepeatingUnitSgroup(Molecule parent, String connectivity, int type) {
        super(parent, type);
        // Any connectivity other than "hh" or "eu" gives head-to-tail, including null and unknown
        // strings.
        setConnectivity("hh".equals(connectivity) ? HEAD_TO_HEAD
                        : "eu".equals(connectivity) ? EITHER_UNKNOWN : HEAD_TO_TAIL);
        setSubscript("n");
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean b) {
        flipped = b;
    }

    public MolBond[] getHeadCrossingBonds() {
        return headCrossingBonds;
    }

    public void setHeadCrossingBonds(MolBond[] b) {
        headCrossingBonds = b;
    }

    public MolBond[] getTailCrossingBonds() {
        return tailCrossingBonds;
    }

    public void setTailCrossingBonds(MolBond[] b) {
        tailCrossingBonds = b;
    }

    /** Sets head and tail crossing bonds from lists. */
    public void addCrossingBonds(List<MolBond> head, List<MolBond> tail) {
        headCrossingBonds = head.toArray(new MolBond[0]);
        tailCrossingBonds = tail.toArray(new MolBond[0]);
    }

    /** Pairs two crossing bonds under one (ladder) bracket: the first pair is the head, the next the tail. */
    public void mergeBrackets(MolBond b1, MolBond b2) {
        // The head pair is replaced while it is missing or shorter than two bonds, or when either
        // bond is already in it. Otherwise the pair becomes the tail, so a third call with new
        // bonds overwrites the tail.
        if (headCrossingBonds == null || headCrossingBonds.length < 2
            || contains(headCrossingBonds, b1) || contains(headCrossingBonds, b2)) {
            headCrossingBonds = new MolBond[] {b1, b2};
        } else {
            tailCrossingBonds = new MolBond[] {b1, b2};
        }
    }

    private static boolean contains(MolBond[] a, MolBond b) {
        for (MolBond x : a) {
            // Compares bonds by identity, not equals().
            if (x == b) {
                return true;
            }
        }
        return false;
    }

    /** Whether a is a star atom (atomic number 133) bonded to the group. */
    public boolean isStarAtom(MolAtom a) {
        if (a.getAtno() != MolAtom.STAR) {
            return false;
        }
        for (int i = 0; i < a.getBondCount(); i++) {
            if (hasAtom(a.getLigand(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes open ends with star atoms: if nothing crosses the group boundary, a star atom is
     * bonded to each end (lowest degree) atom of the unit.
     */
    public void addStarAtoms() {
        Molecule m = getParentMolecule();
        // Nothing is added if any bond already crosses the boundary, so repeated calls add no more
        // stars.
        if (m == null || isEmpty() || findCrossingBonds().length > 0) {
            return;
        }
        List<MolAtom> ends = new ArrayList<>();
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < getAtomCount(); i++) {
            min = Math.min(min, getAtom(i).getBondCount());
        }
        // The ends are the first two atoms of lowest degree, in group order. A lone candidate
        // serves as both ends and gets two stars.
        for (int i = 0; i < getAtomCount() && ends.size() < 2; i++) {
            if (getAtom(i).getBondCount() == min) {
                ends.add(getAtom(i));
            }
        }
        if (ends.size() == 1) {
            ends.add(ends.get(0));
        }
        // The offset alternates sign: the first star goes 1.54 to the left in x, the second 1.54
        // to the right, keeping y and z.
        double dir = -1;
        for (MolAtom e : ends) {
            MolAtom s = new MolAtom(MolAtom.STAR, e.getX() + dir * 1.54, e.getY(), e.getZ());
            m.add(s);
            m.add(new MolBond(e, s));
            dir = -dir;
        }
    }

    /** Removes the star atoms bonded to the group from the molecule. */
    public void removeStarAtoms() {
        Molecule m = getParentMolecule();
        if (m == null) {
            return;
        }
        for (MolBond b : findCrossingBonds()) {
            MolAtom o = hasAtom(b.getAtom1()) ? b.getAtom2() : b.getAtom1();
            // A star reached through two crossing bonds is removed only once. The bond list was
            // taken before any removal.
            if (o.getAtno() == MolAtom.STAR && m.contains(o)) {
                m.removeAtom(o);
            }
        }
    }

    /** Acceptable SRU subscript: a letter followed by letters or digits, e.g. "n". */
    public static boolean isAcceptableSru(String s) {
        // Null and "" give false. The whole string must match, so "n2" passes and "2n" fails.
        return s != null && s.matches("[A-Za-z][A-Za-z0-9]*");
    }

    @Override
    public Sgroup cloneSgroup(Molecule c, Map<MolAtom, MolAtom> amap) {
        RepeatingUnitSgroup g = (RepeatingUnitSgroup) super.cloneSgroup(c, amap);
        g.headCrossingBonds = mapBonds(headCrossingBonds, amap);
        g.tailCrossingBonds = mapBonds(tailCrossingBonds, amap);
        return g;
    }

    private static MolBond[] mapBonds(MolBond[] b, Map<MolAtom, MolAtom> amap) {
        if (b == null || amap == null) {
            // Without a map or array, the same array is returned and shared with the original.
            return b;
        }
        MolBond[] r = new MolBond[b.length];
        for (int i = 0; i < b.length; i++) {
            MolAtom a1 = amap.get(b[i].getAtom1()), a2 = amap.get(b[i].getAtom2());
            // A bond is replaced only when both of its atoms are mapped. Otherwise the original
            // bond is kept.
            r[i] = a1 != null && a2 != null ? a1.getBondTo(a2) : b[i];
        }
        return r;
    }
}
