package beldetia.struc;

/**
 * A bond (graph edge). Flag layout: bits 0-3 type (1 single, 2 double, 3 triple, 4 aromatic,
 * 5 single or double, 6 single or aromatic, 7 double or aromatic, 8 any, 9 coordinate,
 * 10 conjugated, 14 hydrogen bond), 0x30 wedge (16 up, 32 down, 48 wiggly) seen from atom 1,
 * 0x1c0 double bond stereo (TRANS, CIS, CTUNSPEC), 0x200 CTUNKNOWN, 0xc00 topology query,
 * 0x7000 reacting center, bits 24-29 set sequence, bit 30 bold, bit 31 hashed.
 */
public class MolBond implements CEdge, Cloneable, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    public static final int TYPE_MASK = 15;
    public static final int SINGLE = 1;
    public static final int DOUBLE = 2;
    public static final int TRIPLE = 3;
    public static final int AROMATIC = 4;
    public static final int SINGLE_OR_DOUBLE = 5;
    public static final int SINGLE_OR_AROMATIC = 6;
    public static final int DOUBLE_OR_AROMATIC = 7;
    public static final int ANY = 8;
    public static final int COORDINATE = 9;
    public static final int CONJUGATED = 10;
    public static final int HYDROGEN = 14;

    public static final int STEREO1_MASK = 0x30;
    public static final int UP = 16;
    public static final int DOWN = 32;
    public static final int WIGGLY = 48;
    public static final int STEREO2_MASK = 0x1c0;
    public static final int TRANS = StereoConstants.TRANS;
    public static final int CIS = StereoConstants.CIS;
    public static final int CTUNSPEC = StereoConstants.CTUNSPEC;
    public static final int CTUNKNOWN = StereoConstants.CTUNKNOWN;
    public static final int SETSEQ_MASK = 0x3f000000;
    public static final int BOLD = 0x40000000;
    public static final int HASHED = 0x80000000;

    MolAtom atom1;
    MolAtom atom2;
    private int flags;
    transient MoleculeGraph parent;

    public MolBond(MolAtom a1, MolAtom a2) {
        this(a1, a2, SINGLE);
    }

    public MolBond(MolAtom a1, MolAtom a2, int f) {
        atom1 = a1;
        atom2 = a2;
        flags = f;
    }

    /** Copy with the same atoms. */
    public MolBond(MolBond b) {
        atom1 = b.atom1;
        atom2 = b.atom2;
        flags = b.flags;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public MolAtom getOtherAtom(MolAtom a) {
        // Compared by identity; an atom that is neither end gives null.
        return a == atom1 ? atom2 : a == atom2 ? atom1 : null;
    }

    public MoleculeGraph getParent() {
        return parent;
    }

    public int getType() {
        return flags & TYPE_MASK;
    }

    public void setType(int t) {
        // Only the low four bits of t are kept, so 17 stores SINGLE. Cis/trans bits and CTUNKNOWN
        // mean something only for a double bond, so any other type clears them.
        flags = (flags & ~TYPE_MASK) | (t & TYPE_MASK);
        if (t != DOUBLE) {
            flags &= ~(STEREO2_MASK | CTUNKNOWN);
        }
        // Both end atoms are told, since their valence depends on the bond type.
        atomsChanged();
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        flags = f;
        atomsChanged();
    }

    /** Sets the bits of f selected by mask. */
    public void setFlags(int f, int mask) {
        // Unlike setType, this leaves the cis/trans bits alone. It notifies the atoms only when
        // the mask touches type bits, because wedge, set sequence and style changes do not alter
        // valence.
        flags = (flags & ~mask) | (f & mask);
        if ((mask & TYPE_MASK) != 0) {
            atomsChanged();
        }
    }

    private void atomsChanged() {
        if (atom1 != null) {
            atom1.valenceChanged();
        }
        if (atom2 != null) {
            atom2.valenceChanged();
        }
    }

    public int getSetSeq() {
        // Masking before the unsigned shift gives a value from 0 to 63.
        return (flags & SETSEQ_MASK) >>> 24;
    }

    public void setSetSeq(int s) {
        // Only the low six bits of s survive: 65 stores 1 and -1 stores 63.
        flags = (flags & ~SETSEQ_MASK) | ((s << 24) & SETSEQ_MASK);
    }

    public boolean isBold() {
        return (flags & BOLD) != 0;
    }

    public boolean isHashed() {
        return (flags & HASHED) != 0;
    }

    public boolean isCoordinate() {
        return getType() == COORDINATE;
    }

    public boolean isConjugated() {
        return getType() == CONJUGATED;
    }

    /** Query bond types (5-8) or a bond with a query string. */
    public boolean isQuery() {
        int t = getType();
        return (t >= SINGLE_OR_DOUBLE && t <= ANY) || getQuerystr() != null;
    }

    public String getQuerystr() {
        return null;
    }

    /**
     * Wedge as seen from atom a: the wedge flags from atom 1; from atom 2 up and down are
     * swapped (the other end lies below or above); 0 for other atoms.
     */
    public int getStereo1(MolAtom a) {
        int s = flags & STEREO1_MASK;
        if (a == atom1) {
            return s;
        }
        if (a == atom2) {
            // Wiggly has no direction and comes back unchanged from either end.
            return s == UP ? DOWN : s == DOWN ? UP : s;
        }
        return 0;
    }

    /** Swaps the two end atoms. */
    public void swap() {
        // Flags stay as they are, so a wedge, which is read from atom 1, afterwards starts from
        // the other end.
        MolAtom a = atom1;
        atom1 = atom2;
        atom2 = a;
    }

    public double getLength() {
        return atom1.getLocation().distance(atom2.getLocation());
    }

    /** Reference ligand of atom 1 (other than atom 2) for cis/trans. */
    public MolAtom getCTAtom1() {
        return refLigand(atom1, atom2);
    }

    /** Reference ligand of atom 2 (other than atom 1) for cis/trans. */
    public MolAtom getCTAtom4() {
        return refLigand(atom2, atom1);
    }

    /**
     * The first non-hydrogen ligand in bond order wins, and the first hydrogen is the fallback.
     * Null comes back when the atom has no ligand besides other.
     */
    private static MolAtom refLigand(MolAtom a, MolAtom other) {
        MolAtom h = null;
        for (int i = 0; i < a.getBondCount(); i++) {
            MolAtom l = a.getLigand(i);
            if (l != other) {
                if (l.getAtno() != 1) {
                    return l;
                }
                if (h == null) {
                    h = l;
                }
            }
        }
        return h;
    }

    /**
     * Cis/trans stereo of a double bond from the 2D coordinates, relative to ligands a1 (of atom 1)
     * and a4 (of atom 2): CIS, TRANS, CTUNSPEC for wiggly or linear cases, 0 if not applicable.
     */
    public int calcStereo2(MolAtom a1, MolAtom a4) {
        if (getType() != DOUBLE || a1 == null || a4 == null) {
            return 0;
        }
        if ((flags & CTUNSPEC) != 0) {
            return CTUNSPEC;
        }
        // A wiggly bond starting at either double bond atom (b.atom1 == a) overrides the geometry.
        for (MolAtom a : new MolAtom[] {atom1, atom2}) {
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond b = a.getBond(i);
                if ((b.flags & STEREO1_MASK) == WIGGLY && b.atom1 == a) {
                    return CTUNSPEC;
                }
            }
        }
        // side is the z part of (q-p)x(r-p). For p (0,0), q (1,0) and r (0,1) it is 1, so positive
        // means left of the bond, and two ligands on one side give CIS. The 1e-6 limit is absolute
        // and not scaled by bond length.
        double s1 = side(atom1, atom2, a1), s4 = side(atom1, atom2, a4);
        if (Math.abs(s1) < 1e-6 || Math.abs(s4) < 1e-6) {
            return CTUNSPEC;
        }
        return (s1 > 0) == (s4 > 0) ? CIS : TRANS;
    }

    private static double side(MolAtom p, MolAtom q, MolAtom r) {
        return (q.getX() - p.getX()) * (r.getY() - p.getY()) - (q.getY() - p.getY()) * (r.getX() - p.getX());
    }

    /**
     * Converts a cis/trans value given relative to ligands a1 and a4 into one relative to the
     * default reference ligands getCTAtom1 and getCTAtom4.
     */
    public int transformCT(MolAtom a1, MolAtom a4, int ct) {
        // The value is returned unchanged when neither or both of the CIS and TRANS bits are set.
        if ((ct & (CIS | TRANS)) == 0 || (ct & (CIS | TRANS)) == (CIS | TRANS)) {
            return ct;
        }
        // If exactly one given ligand differs from its default, CIS and TRANS swap. If both
        // differ, the swaps cancel out.
        boolean flip = (a1 != getCTAtom1()) ^ (a4 != getCTAtom4());
        return flip ? ct ^ (CIS | TRANS) : ct;
    }

    /** Sets the cis/trans flags given relative to ligands a1 and a4. */
    public void setStereo2Flags(MolAtom a1, MolAtom a4, int ct) {
        int v = transformCT(a1, a4, ct & StereoConstants.CTUMASK);
        // Only the bits under STEREO2_MASK are stored; the rest of v is dropped.
        flags = (flags & ~STEREO2_MASK) | (v & STEREO2_MASK);
    }

    /** Whether atom a lies on the line of the bond (2D/3D distance below 0.01). */
    public boolean isCollinear(MolAtom a) {
        DPoint3 p = atom1.getLocation(), q = atom2.getLocation(), r = a.getLocation();
        q.subtract(p);
        r.subtract(p);
        double l = q.length();
        // The cross product length divided by the bond length is the distance of a from the bond
        // line. A zero-length bond counts every atom as collinear.
        return l == 0 || DPoint3.cross(q, r).length() / l < 0.01;
    }

    /** Whether the bond has the same type and stereo flags. */
    public boolean haveEqualProperties(MolBond b) {
        // 0x3ff covers type (0xf), wedge (0x30), cis/trans (0x1c0) and 0x200, while set sequence,
        // bold and hashed are ignored. A QueryBond argument never matches.
        return (flags & 0x3ff) == (b.flags & 0x3ff) && !(b instanceof QueryBond);
    }

    /** New bond of the same kind between the given atoms. */
    public MolBond cloneBond(MolAtom a1, MolAtom a2) {
        // All flags are copied, including set sequence and style bits; the parent graph is not.
        MolBond b = new MolBond(a1, a2, flags);
        return b;
    }

    @Override
    public Object clone() {
        return new MolBond(this);
    }

    /** Steps this bond's wedge: none, up, down; false when it goes back to none. */
    public boolean stepWedge() {
        // Wiggly (48) is handled like DOWN: it falls back to none and returns false.
        int s = flags & STEREO1_MASK;
        flags &= ~STEREO1_MASK;
        if (s == 0) {
            flags |= UP;
            return true;
        } else if (s == UP) {
            flags |= DOWN;
            return true;
        }
        return false;
    }

    /**
     * Steps the wedges of the bonds to the next combination of none, up and down, like a counter.
     * Returns false after the last combination (all bonds back to no wedge).
     */
    public static boolean stepWedge(MolBond[] bonds) {
        // The first bond is the lowest digit. With two bonds the steps run (0,0), (U,0), (D,0),
        // (0,U) and on to (D,D), nine states in all. A bond at DOWN or wiggly resets to none and
        // carries to the next bond. An empty array returns false at once.
        for (MolBond b : bonds) {
            int s = b.flags & STEREO1_MASK;
            if (s == 0) {
                b.flags |= UP;
                return true;
            } else if (s == UP) {
                b.flags = (b.flags & ~STEREO1_MASK) | DOWN;
                return true;
            }
            b.flags &= ~STEREO1_MASK;
        }
        return false;
    }

    @Override
    public String toString() {
        return "MolBond(" + atom1 + (getType() == 2 ? "=" : getType() == 3 ? "#" : "-") + atom2 + ")";
    }
}
