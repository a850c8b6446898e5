package beldetia.struc;

import beldetia.core.calculations.ValenceCheck;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An atom (graph node) of a molecule. Atomic numbers above 127 are special nodes: 128 atom list,
 * 129 "not" list, 130 lone pair, 131 any atom, 132 hetero atom, 133 star atom, 134 R-group atom,
 * 135 superatom (Sgroup) node, 136 pseudo atom (alias), 137 multicenter, 138 attachment point.
 * Flag bits: 0-2 parity, 0x4000 valence already checked, 0x10000 charge set by the user.
 */
public class MolAtom implements CNode, Cloneable, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    public static final char RADICAL_CHAR = '\u2022';

    public static final int LIST = 128;
    public static final int NOTLIST = 129;
    public static final int LP = 130;
    public static final int ANY = 131;
    public static final int HETERO = 132;
    public static final int STAR = 133;
    public static final int RGROUP = 134;
    public static final int SGROUP = 135;
    public static final int PSEUDO = 136;
    public static final int MULTICENTER = 137;
    public static final int ATTACHMENT_POINT = 138;

    /**
     * Cleared by valenceChanged(); while it is clear, getImplicitHcount and hasValenceError rerun
     * the check.
     */
    static final int VALENCE_CHECKED = 0x4000;
    /**
     * Set by setCharge even for charge 0; clear() drops it together with the parity bits.
     */
    static final int CHARGE_SET = 0x10000;

    private int atno;
    private int charge;
    private int massno;
    private int radical;
    protected double xCoordinate, yCoordinate, zCoordinate;
    private int flags;
    private int implicitH;
    /**
     * -1 means unset, and getNonQueryImplicitHcount then falls back to the implicit H count.
     */
    private int nonQueryImplicitH = -1;
    private boolean valenceError;
    /**
     * -1 means no valence query; decValenceProp stops at -1.
     */
    private int valenceProp = -1;
    private int electronProp;
    private int hybridization;
    /**
     * Transient, so after deserialization the atom has no parent until one is set again.
     */
    transient MoleculeGraph parent;
    /**
     * Only the first bondCount slots are in use; the array grows from 4 to 9, 19, 39 in
     * addBondRaw.
     */
    private MolBond[] bonds = new MolBond[4];
    private int bondCount;
    private int atomMap;
    private String aliasstr;
    private String extraLabel;
    private int extraLabelSetSeq;
    private long extraLabelColor;
    private int[] list;
    private int rgroup;
    private int attach;
    private Sgroup attachParentSgroup;
    private int rgroupAttachmentPointOrder;
    private Map<String, Object> qprops;
    private Map<String, Object> properties;
    private transient Map<String, Object> temporary;
    private int queryAromaticity;
    private String querystr;
    private int residueType;
    private int residueSeq;
    private int residueAtomId;
    private int stereoGroupType;
    private int stereoGroupNumber;
    private int setSeq;
    private boolean selected;
    private int reactionStereo;
    private transient BicycloStereoDescriptor[] bicycloStereo;
    private Map<Integer, MolAtom> ligandOrder;
    /**
     * Ligand indexes of the two outer atoms of a link node, -1 while unset.
     */
    private int[] linkNodeOuterAtoms = {-1, -1};
    /**
     * A repetition maximum of 1 means the atom is not a link node (see isLinkNode).
     */
    private int minRepetitions = 1;
    private int maxRepetitions = 1;
    private boolean specIsotopeSymbolPreferred;
    /**
     * Re-entry guard for the valence check. It is transient because it is set only while a check
     * runs.
     */
    private transient boolean checking;
    /**
     * Label box as minX, minY, maxX, maxY; null means no box, and insideLabel then tests the
     * distance instead.
     */
    private transient double[] corners;

    public MolAtom(int z) {
        atno = z;
    }

    public MolAtom(int z, double x, double y) {
        this(z, x, y, 0);
    }

    public MolAtom(int z, double x, double y, double zz) {
        atno = z;
        xCoordinate = x;
        yCoordinate = y;
        zCoordinate = zz;
    }

    /** Copies all properties except the bonds and the parent. */
    public MolAtom(MolAtom a) {
        set(a);
        selected = a.selected; // MolEditor.getMolSelection keeps the selected atoms of a clone
        // set() copies neither the coordinates nor the selection, so they are taken here.
        xCoordinate = a.xCoordinate;
        yCoordinate = a.yCoordinate;
        zCoordinate = a.zCoordinate;
    }

    // ---------- element, charge, isotope, radical ----------

    public int getAtno() {
        return atno;
    }

    public void setAtno(int z) {
        atno = z;
        // The implicit H count of this atom and of its neighbours may change, so they are marked
        // for a new check.
        valenceChanged();
    }

    public String getSymbol() {
        if (atno == PSEUDO && aliasstr != null) {
            return aliasstr;
        }
        if (atno == 1 && specIsotopeSymbolPreferred) {
            // Mass number 2 gives D and 3 gives T; any other mass number gives the usual symbol.
            return symbolOf(1, massno);
        }
        return symbolOf(atno);
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int c) {
        charge = c;
        flags |= CHARGE_SET;
        valenceChanged();
    }

    public int getMassno() {
        return massno;
    }

    public void setMassno(int m) {
        // Unlike charge and radical, the mass number does not trigger a new valence check.
        massno = m;
    }

    public int getRadical() {
        return radical;
    }

    public void setRadical(int r) {
        radical = r;
        valenceChanged();
    }

    /** Number of unpaired electrons; the low two bits of the radical code. */
    public int getRadicalCount() {
        // Example: radical code 6 gives 2.
        return radical & 3;
    }

    public int getHybridizationState() {
        return hybridization;
    }

    public void setHybridizationState(int h) {
        hybridization = h;
    }

    // ---------- coordinates ----------

    public double getX() {
        return xCoordinate;
    }

    public double getY() {
        return yCoordinate;
    }

    public double getZ() {
        return zCoordinate;
    }

    public void setX(double x) {
        xCoordinate = x;
    }

    public void setY(double y) {
        yCoordinate = y;
    }

    public void setZ(double z) {
        zCoordinate = z;
    }

    public void setXY(double x, double y) {
        xCoordinate = x;
        yCoordinate = y;
    }

    public void setXYZ(double x, double y, double z) {
        xCoordinate = x;
        yCoordinate = y;
        zCoordinate = z;
    }

    public DPoint3 getLocation() {
        return new DPoint3(xCoordinate, yCoordinate, zCoordinate);
    }

    public void getLocation(DPoint3 p) {
        p.x = xCoordinate;
        p.y = yCoordinate;
        p.z = zCoordinate;
    }

    public void setLocation(DPoint3 p) {
        setXYZ(p.x, p.y, p.z);
    }

    public void transform(CTransform3D t) {
        transform(t, false);
    }

    /** Transforms the atom's location; the boolean is used by subclasses carrying graphs. */
    public void transform(CTransform3D t, boolean incg) {
        DPoint3 p = getLocation();
        t.transform(p);
        setLocation(p);
    }

    public void moveCorners(double dx, double dy) {
        double[] c = corners;
        if (c != null) {
            // The box is replaced as a whole, so insideLabel, which reads the field only once,
            // never sees a half-moved box.
            corners = new double[] {c[0] + dx, c[1] + dy, c[2] + dx, c[3] + dy};
        }
    }

    /** Sets the corners of the label box (as painted) used by insideLabel. */
    public void setCorners(double x1, double y1, double x2, double y2) {
        // A box of zero size clears it. Corners are normalised, so (3, 4, 1, 2) is stored as 1, 2,
        // 3, 4.
        corners = (x1 == x2 && y1 == y2) ? null : new double[] {Math.min(x1, x2), Math.min(y1, y2),
                                                                Math.max(x1, x2), Math.max(y1, y2)};
    }

    /** Whether (x, y) is in the label box, or without one within 0.5 of the atom. */
    public boolean insideLabel(double x, double y) {
        double[] c = corners;
        if (c != null) {
            return x >= c[0] && x <= c[2] && y >= c[1] && y <= c[3];
        }
        double dx = x - xCoordinate, dy = y - yCoordinate;
        // A squared distance below 0.25 means the point lies within 0.5 of the atom centre.
        return dx * dx + dy * dy < 0.25;
    }

    /**
     * Sum of the unit vectors pointing to the ligands (after the transformation) into w[0..2];
     * labels are best placed opposite to it.
     */
    public void bondweights(double[] w, CTransform3D t) {
        // w needs at least three elements and is reset first.
        w[0] = w[1] = w[2] = 0;
        DPoint3 p = getLocation();
        if (t != null) {
            t.transform(p);
        }
        for (int i = 0; i < bondCount; i++) {
            DPoint3 q = bonds[i].getOtherAtom(this).getLocation();
            if (t != null) {
                t.transform(q);
            }
            q.subtract(p);
            double l = q.length();
            // A ligand at the same position is skipped to avoid dividing by zero.
            if (l > 0) {
                w[0] += q.x / l;
                w[1] += q.y / l;
                w[2] += q.z / l;
            }
        }
    }

    /**
     * Label text of the atom in the painter's TeX-like notation: mass number as a leading
     * superscript, the symbol, with opts bit 2 the implicit hydrogens on the free side ("NH_{2}"
     * or "H_{2}N"), and the charge as a superscript unless opts bit 8 is set. lcenter[0] and
     * lcenter[1] receive the position and length of the symbol in the text, lcenter[2] is 0.
     * Superatom nodes override this.
     */
    public String getAtomSymbol(int opts, int flags, int[] lcenter, CTransform3D preTransform) {
        // an alias (label of an abbreviation or of the periodic table's alias atom) is shown as is;
        // an R atom shows its R-group number (R1)
        String sym = aliasstr != null && aliasstr.length() > 0 ? aliasstr
                : atno == RGROUP && rgroup > 0 ? getSymbol() + rgroup : getSymbol();
        StringBuilder sb = new StringBuilder();
        // D and T already show the mass in their symbol, so they get no superscript. Example: mass
        // number 13 on carbon gives "^{13}C".
        if (massno > 0 && !(atno == 1 && specIsotopeSymbolPreferred && (massno == 2 || massno == 3))) {
            sb.append("^{").append(massno).append('}');
        }
        int h = (opts & 2) != 0 ? getImplicitHcount() : 0;
        // Example: h = 2 gives "H_{2}" and h = 1 a plain "H".
        String hs = h <= 0 ? "" : h == 1 ? "H" : "H_{" + h + "}";
        // The hydrogens go before the symbol only when the ligands lie mostly to the right.
        boolean left = h > 0 && getPreferredLabelDir(preTransform, h) == 1;
        if (left) {
            sb.append(hs);
        }
        // Recorded after the leading parts, so lcenter points at the symbol itself: in
        // "^{15}NH_{2}" start is 5.
        int start = sb.length();
        sb.append(sym);
        if (!left) {
            sb.append(hs);
        }
        if ((opts & 8) == 0 && charge != 0) {
            int c = Math.abs(charge);
            // Example: charge 2 gives "^{2+}" and charge -1 gives "^{-}".
            sb.append("^{").append(c > 1 ? String.valueOf(c) : "").append(charge > 0 ? '+' : '-').append('}');
        }
        // lcenter needs at least three elements; a shorter array is left untouched.
        if (lcenter != null && lcenter.length > 2) {
            lcenter[0] = start;
            lcenter[1] = sym.length();
            lcenter[2] = 0;
        }
        return sb.toString();
    }

    public boolean isTerminalAtom() {
        return bondCount <= 1;
    }

    /** A link node: an atom that may be repeated (maximum repetition count above 1). */
    public boolean isLinkNode() {
        return maxRepetitions > 1;
    }

    /** Lone pairs from the valence electrons left after bonds, charge and radicals. */
    public int getLonePairCount() {
        // Only real elements count; atomic number 0 and the special nodes (128 and above) have no
        // lone pairs.
        if (atno < 1 || atno > 118) {
            return 0;
        }
        int col = PeriodicSystem.getColumn(atno);
        // Valence electrons come from the column: columns 13 to 18 give 3 to 8, and lower columns
        // are used as they are.
        int ve = col > 12 ? col - 10 : col;
        // H and He use their atomic number, 1 and 2.
        if (atno <= 2) {
            ve = atno;
        }
        // Aromatic bonds count as single here, and implicit H is included. Example: a neutral O
        // with two single bonds gives 6 - 0 - 0 - 2 = 4 free electrons, so 2 lone pairs.
        int free = ve - charge - getRadicalCount() - twicesumbonds(false, true) / 2;
        // An odd count rounds down, so a single free electron forms no pair.
        return free > 1 ? free / 2 : 0;
    }

    /**
     * Preferred side of the label when hydrogens are written: 0 right, 1 left, 2 up, 3 down,
     * chosen away from the bonds as seen after the transformation.
     */
    public int getPreferredLabelDir(CTransform3D t, int hcount) {
        if (bondCount == 0) {
            return 0;
        }
        DPoint3 p = getLocation();
        if (t != null) {
            t.transform(p);
        }
        double sx = 0, sy = 0;
        for (int i = 0; i < bondCount; i++) {
            DPoint3 q = bonds[i].getOtherAtom(this).getLocation();
            if (t != null) {
                t.transform(q);
            }
            double d = q.distance2D(p);
            // Coincident ligands are skipped to avoid dividing by zero.
            if (d > 0) {
                sx += (q.x - p.x) / d;
                sy += (q.y - p.y) / d;
            }
        }
        // Ligands lie mostly to the right, so the label goes to the left.
        if (sx > 0.3) {
            return 1;
        }
        // With more than one bond and the ligands mostly off to one vertical side, ligands toward
        // +y give 3 and ligands toward -y give 2.
        if (sx >= -0.3 && Math.abs(sy) > 0.5 && bondCount > 1) {
            return sy > 0 ? 3 : 2;
        }
        return 0;
    }

    // ---------- bonds and ligands ----------

    public MoleculeGraph getParent() {
        return parent;
    }

    void setParent(MoleculeGraph g) {
        parent = g;
    }

    public int getBondCount() {
        return bondCount;
    }

    public MolBond getBond(int i) {
        // Slots beyond bondCount may exist in the array, but they are not valid bonds.
        if (i >= bondCount) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return bonds[i];
    }

    /** Bonds without those to lone pairs. */
    public int getRealBondCount() {
        int n = 0;
        for (int i = 0; i < bondCount; i++) {
            if (bonds[i].getOtherAtom(this).atno != LP) {
                n++;
            }
        }
        return n;
    }

    public int indexOf(MolBond b) {
        for (int i = 0; i < bondCount; i++) {
            if (bonds[i] == b) {
                return i;
            }
        }
        return -1;
    }

    protected void add(MolBond b) {
        addBondRaw(b);
    }

    /** Adds a bond to the list (no override can intercept this). */
    final void addBondRaw(MolBond b) {
        // A bond that is already present is not added again, so a repeated call has no effect.
        if (indexOf(b) >= 0) {
            return;
        }
        if (bondCount == bonds.length) {
            bonds = java.util.Arrays.copyOf(bonds, bondCount * 2 + 1);
        }
        bonds[bondCount++] = b;
        // Both this atom and its ligands, including the new one, are marked for a new valence
        // check.
        valenceChanged();
    }

    protected void removeBond(int i) {
        // Later bonds shift down by one, so indexes above i drop by one and the order is kept.
        System.arraycopy(bonds, i + 1, bonds, i, bondCount - i - 1);
        bonds[--bondCount] = null;
        valenceChanged();
    }

    void removeBond(MolBond b) {
        int i = indexOf(b);
        if (i >= 0) {
            removeBond(i);
        }
    }

    protected void removeAllBonds() {
        // The array keeps its capacity.
        java.util.Arrays.fill(bonds, null);
        bondCount = 0;
        valenceChanged();
    }

    public MolAtom getLigand(int i) {
        return getBond(i).getOtherAtom(this);
    }

    public MolAtom[] getLigands() {
        MolAtom[] a = new MolAtom[bondCount];
        for (int i = 0; i < bondCount; i++) {
            a[i] = bonds[i].getOtherAtom(this);
        }
        return a;
    }

    public int getLigandIndex(MolAtom a) {
        for (int i = 0; i < bondCount; i++) {
            if (bonds[i].getOtherAtom(this) == a) {
                return i;
            }
        }
        return -1;
    }

    public MolBond getBondTo(MolAtom a) {
        for (int i = 0; i < bondCount; i++) {
            if (bonds[i].getOtherAtom(this) == a) {
                return bonds[i];
            }
        }
        return null;
    }

    public boolean isBoundTo(MolAtom a) {
        return getBondTo(a) != null;
    }

    public boolean hasWedgedBond() {
        for (int i = 0; i < bondCount; i++) {
            // Only wedges that start at this atom count.
            if ((bonds[i].getFlags() & MolBond.STEREO1_MASK) != 0 && bonds[i].getAtom1() == this) {
                return true;
            }
        }
        return false;
    }

    public boolean hasQueryBonds() {
        for (int i = 0; i < bondCount; i++) {
            if (bonds[i].isQuery()) {
                return true;
            }
        }
        return false;
    }

    /** Whether both atoms have the same multiset of bond types. */
    public boolean haveSimilarBonds(MolAtom a) {
        if (a.bondCount != bondCount) {
            return false;
        }
        // Types are bucketed by their low four bits, so types that differ only above bit 3 count
        // as equal.
        int[] t1 = new int[16], t2 = new int[16];
        for (int i = 0; i < bondCount; i++) {
            t1[bonds[i].getType() & 15]++;
            t2[a.bonds[i].getType() & 15]++;
        }
        return java.util.Arrays.equals(t1, t2);
    }

    protected static void setAtom1(MolBond b, MolAtom a) {
        b.atom1 = a;
    }

    protected static void setAtom2(MolBond b, MolAtom a) {
        b.atom2 = a;
    }

    /** Number of atoms this node stands for (1, or the group size for superatom nodes). */
    protected int countAllAtoms() {
        return 1;
    }

    /**
     * Twice the sum of the bond orders: single 2, double 4, triple 6, aromatic 3 (if arom3) or 2.
     * Query bonds count as single. With implicitH, implicit hydrogens are added as single bonds.
     */
    public int twicesumbonds(boolean arom3, boolean implicitHToo) {
        int s = 0;
        for (int i = 0; i < bondCount; i++) {
            MolBond b = bonds[i];
            // Bonds to lone pairs add nothing.
            if (b.getOtherAtom(this).atno == LP) {
                continue;
            }
            int t = b.getType();
            if (t == 1 || t == 2 || t == 3) {
                s += 2 * t;
            } else if (t == MolBond.AROMATIC) {
                // Example: a benzene carbon with two aromatic bonds and one implicit H gives 3 + 3
                // + 2 = 8 with arom3, so getValence() is 4.
                s += arom3 ? 3 : 2;
            } else if (t == MolBond.COORDINATE) {
                // Coordinate bonds add nothing.
                continue;
            } else {
                // Any other type, query bonds included, counts as single.
                s += 2;
            }
        }
        if (implicitHToo) {
            s += 2 * getImplicitHcount();
        }
        return s;
    }

    // ---------- hydrogens and valence ----------

    /**
     * Implicit hydrogen count. The valence check runs lazily after the atom or its bonds changed,
     * unless the parent molecule has valence checking switched off.
     */
    public int getImplicitHcount() {
        // The checking flag stops recursion when ValenceCheck itself asks for the count.
        if ((flags & VALENCE_CHECKED) == 0 && !checking
            && (parent == null || parent.isValenceCheckEnabled())) {
            valenceCheck();
        }
        return implicitH;
    }

    public void setImplicitHcount(int h) {
        implicitH = h;
        // Marks the value as checked so the lazy check does not overwrite it until the next
        // valenceChanged().
        flags |= VALENCE_CHECKED;
    }

    public int getNonQueryImplicitHcount() {
        return nonQueryImplicitH < 0 ? getImplicitHcount() : nonQueryImplicitH;
    }

    public void setNonQueryImplicitHcount(int h) {
        nonQueryImplicitH = h;
    }

    /** Number of explicit hydrogen ligands. */
    public int getExplicitHcount() {
        int n = 0;
        for (int i = 0; i < bondCount; i++) {
            if (bonds[i].getOtherAtom(this).atno == 1) {
                n++;
            }
        }
        return n;
    }

    /** Bond order sum plus implicit hydrogens. */
    public int getValence() {
        return twicesumbonds(true, true) / 2;
    }

    /** Runs the valence check: sets implicit H count and valence error. */
    public void valenceCheck() {
        if (checking) {
            return;
        }
        checking = true;
        try {
            // finally clears the guard even if the check throws.
            ValenceCheck.check(this);
        } finally {
            checking = false;
        }
        // Set only after the check returns normally, so a failed check is retried on the next
        // query.
        flags |= VALENCE_CHECKED;
    }

    /** Marks this atom and its neighbours for a new valence check. */
    void valenceChanged() {
        // A change here alters the bond sum at both ends of each bond, so the neighbours are
        // marked as well.
        flags &= ~VALENCE_CHECKED;
        if (parent != null) {
            parent.searchDataChanged();
        }
        for (int i = 0; i < bondCount; i++) {
            MolAtom o = bonds[i].getOtherAtom(this);
            // Bonds whose other end is unset are skipped.
            if (o != null) {
                o.flags &= ~VALENCE_CHECKED;
            }
        }
    }

    public boolean hasValenceError() {
        if ((flags & VALENCE_CHECKED) == 0 && !checking
            && (parent == null || parent.isValenceCheckEnabled())) {
            valenceCheck();
        }
        return valenceError;
    }

    public void setValenceError(boolean e) {
        valenceError = e;
    }

    public int getValenceProp() {
        return valenceProp;
    }

    public void setValenceProp(int v) {
        valenceProp = v;
        valenceChanged();
    }

    public int[] getValencePropMinMax() {
        return new int[] {valenceProp, valenceProp};
    }

    public void incValenceProp() {
        // From -1 (unset), the first step gives 0.
        setValenceProp(valenceProp < 0 ? 0 : valenceProp + 1);
    }

    public void decValenceProp() {
        // From 0, the step goes to -1, which clears the valence query.
        setValenceProp(valenceProp <= 0 ? -1 : valenceProp - 1);
    }

    /** Lone pair / radical electron property of the editor's electron tools. */
    public int getElectronProp() {
        return electronProp;
    }

    public void setElectronProp(int p) {
        electronProp = p;
    }

    /** Whether the hydrogen count i can be made implicit (the atom is an ordinary element). */
    /** opts bits (as the checker and Hydrogenize pass them): lonely 1, isotopic 2, charged 4, radical 8,
     *  mapped 0x10, wedged 0x20 H atoms are implicitizable too. */
    public boolean isImplicitizableH(int opts) {
        // With opts 0, only a neutral, non-isotopic, non-radical, unmapped hydrogen with at most
        // one bond gets past this test.
        if (atno != 1 || bondCount > 1 || massno != 0 && (opts & 2) == 0 || charge != 0 && (opts & 4) == 0
            || radical != 0 && (opts & 8) == 0 || atomMap != 0 && (opts & 0x10) == 0) {
            return false;
        }
        if (bondCount == 0) {
            // An unbound H qualifies only with the lonely bit 1.
            return (opts & 1) != 0;
        }
        MolBond b = bonds[0];
        if (b.getType() != 1) {
            return false;
        }
        // A wedged H stays explicit unless bit 0x20 is given.
        if ((opts & 0x20) == 0 && (b.getFlags() & MolBond.STEREO1_MASK) != 0) {
            return false;
        }
        MolAtom o = b.getOtherAtom(this);
        // H bound to H or to a special node stays explicit.
        return o.atno != 1 && o.atno < 128;
    }

    // ---------- flags and simple properties ----------

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        flags = f;
    }

    /** Sets the bits of f selected by mask. */
    public void setFlags(int f, int mask) {
        // Example: flags 0b1010 with setFlags(0b0101, 0b0011) gives 0b1001.
        flags = (flags & ~mask) | (f & mask);
    }

    public int getAtomMap() {
        return atomMap;
    }

    public void setAtomMap(int m) {
        atomMap = m;
    }

    public String getAliasstr() {
        return aliasstr;
    }

    public void setAliasstr(String s) {
        aliasstr = s;
    }

    public String getExtraLabel() {
        return extraLabel;
    }

    public void setExtraLabel(String s) {
        extraLabel = s;
    }

    public int getExtraLabelSetSeq() {
        return extraLabelSetSeq;
    }

    public void setExtraLabelSetSeq(int s) {
        extraLabelSetSeq = s;
    }

    public long getExtraLabelColor() {
        return extraLabelColor;
    }

    /** RGB color of extra label 0 (low 32 bits of the stored value) or 1 (high 32 bits). */
    public int getExtraLabelColor(int i) {
        // The int cast keeps the low 32 bits, and >>> shifts the high half down:
        // 0x0000FF0000FF0000L gives 0x00FF0000 for 0 and 0x0000FF00 for 1.
        return (int) (i == 0 ? extraLabelColor : extraLabelColor >>> 32);
    }

    public void setExtraLabelColor(long c) {
        extraLabelColor = c;
    }

    public int[] getList() {
        return list;
    }

    public void setList(int[] l) {
        list = l;
    }

    public int getRgroup() {
        return rgroup;
    }

    public void setRgroup(int r) {
        rgroup = r;
    }

    public int getAttach() {
        return attach;
    }

    public void setAttach(int a) {
        attach = a;
    }

    public void setAttach(int a, Sgroup sg) {
        attach = a;
        attachParentSgroup = sg;
    }

    public Sgroup getAttachParentSgroup() {
        if (attachParentSgroup == null && attach != 0 && parent instanceof Molecule) {
            // importers mark attachment points before the S-groups exist
            Sgroup sg = ((Molecule) parent).findSmallestSgroupContaining(this);
            // Only a superatom S-group is returned from the lookup; any other kind gives null.
            return sg instanceof beldetia.struc.sgroup.SuperatomSgroup ? sg : null;
        }
        return attachParentSgroup;
    }

    public int getRgroupAttachmentPointOrder() {
        return rgroupAttachmentPointOrder;
    }

    public void setRgroupAttachmentPointOrder(int o) {
        rgroupAttachmentPointOrder = o;
    }

    /** Adds attachment point bits (1 first, 2 second) as attachment of the given order. */
    public void addRgroupAttachmentPoint(int order, int bondType) {
        attach |= order;
    }

    public int getQueryAromaticity() {
        return queryAromaticity;
    }

    public void setQueryAromaticity(int a) {
        queryAromaticity = a;
    }

    public void incQueryAromaticity() {
        // Cycles 0, 1, 2, 0; getQueryLabel shows 1 as "a" and 2 as "A".
        queryAromaticity = (queryAromaticity + 1) % 3;
    }

    public String getQuerystr() {
        return querystr;
    }

    public void setQuerystr(String s) {
        // An empty string is stored as null, so it does not make the atom a query.
        querystr = (s == null || s.length() == 0) ? null : s;
    }

    public String getQueryString() {
        return getQuerystr();
    }

    public void setQueryString(String s) {
        setQuerystr(s);
    }

    /**
     * The query label shown next to the symbol, "" if none: the query string, the atom list
     * ("C,N", "!C,!N") and the query properties in parentheses, e.g. "(v3,H2)".
     */
    public String getQueryLabel() {
        StringBuilder sb = new StringBuilder();
        if (querystr != null) {
            sb.append(querystr);
        } else if ((atno == LIST || atno == NOTLIST) && list != null) {
            for (int i = 0; i < list.length; i++) {
                sb.append(i > 0 ? "," : "").append(atno == NOTLIST ? "!" : "").append(symbolOf(list[i]));
            }
        }
        StringBuilder q = new StringBuilder();
        if (valenceProp >= 0) {
            q.append('v').append(valenceProp);
        }
        if (qprops != null) {
            for (Map.Entry<String, Object> e : qprops.entrySet()) {
                q.append(q.length() > 0 ? "," : "").append(e.getKey()).append(e.getValue());
            }
        }
        if (queryAromaticity != 0) {
            q.append(q.length() > 0 ? "," : "").append(queryAromaticity == 1 ? "a" : "A");
        }
        if (q.length() > 0) {
            sb.append('(').append(q).append(')');
        }
        return sb.toString();
    }

    public boolean isQuery() {
        // Lists, not-lists, any and hetero nodes (128 to 132) are queries by their type alone.
        return (atno >= LIST && atno <= HETERO) || querystr != null || hasQProps()
               || queryAromaticity != 0;
    }

    public boolean isPseudo() {
        return atno == PSEUDO;
    }

    public boolean isMappable() {
        return atno != LP && atno != RGROUP && atno != SGROUP && atno != MULTICENTER
               && atno != ATTACHMENT_POINT;
    }

    public int getResidueType() {
        return residueType;
    }

    public void setResidueType(int t) {
        residueType = t;
    }

    public int getResidueSeq() {
        return residueSeq;
    }

    public void setResidueSeq(int s) {
        residueSeq = s;
    }

    public void setResidueAtomId(int id) {
        residueAtomId = id;
    }

    public int getStereoGroupType() {
        return stereoGroupType;
    }

    public void setStereoGroupType(int t) {
        stereoGroupType = t;
    }

    public int getStereoGroupNumber() {
        return stereoGroupNumber;
    }

    public void setStereoGroupNumber(int n) {
        stereoGroupNumber = n;
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int s) {
        setSeq = s;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean s) {
        selected = s;
    }

    public int getReactionStereo() {
        return reactionStereo;
    }

    public void setReactionStereo(int s) {
        reactionStereo = s;
    }

    public BicycloStereoDescriptor[] getBicycloStereo() {
        return bicycloStereo;
    }

    public void setBicycloStereo(BicycloStereoDescriptor[] d) {
        bicycloStereo = d;
    }

    /** Ligand of an R-group atom with the given attachment order (1-based). */
    public MolAtom getLigandOrder(int order) {
        return ligandOrder == null ? null : ligandOrder.get(order);
    }

    /** Attachment order of the ligand of an R-group atom, or -1. */
    public int getLigandOrder(MolAtom a) {
        if (ligandOrder != null) {
            for (Map.Entry<Integer, MolAtom> e : ligandOrder.entrySet()) {
                if (e.getValue() == a) {
                    return e.getKey();
                }
            }
        }
        return -1;
    }

    /** Sets the ligand of an attachment order; false if a is not a ligand of this atom. */
    public boolean setLigandOrder(int order, MolAtom a) {
        if (ligandOrder == null) {
            // The map is created even when only removing.
            ligandOrder = new HashMap<>();
        }
        if (a == null) {
            ligandOrder.remove(order);
            return true;
        }
        // Only a current ligand can get an attachment order.
        if (!isBoundTo(a)) {
            return false;
        }
        ligandOrder.put(order, a);
        return true;
    }

    /** Sets the outer atom (ligand index) of a link node at position i (0 or 1). */
    public void setLinkNodeOuterAtom(int i, int ligandIndex) {
        // i must be 0 or 1; any other value throws.
        linkNodeOuterAtoms[i] = ligandIndex;
    }

    public int getLinkNodeOuterAtom(int i) {
        return linkNodeOuterAtoms[i];
    }

    public int getMinRepetitions() {
        return minRepetitions;
    }

    public void setMinRepetitions(int n) {
        minRepetitions = n;
    }

    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    public void setMaxRepetitions(int n) {
        maxRepetitions = n;
    }

    public boolean isSpecIsotopeSymbolPreferred() {
        return specIsotopeSymbolPreferred;
    }

    public void setSpecIsotopeSymbolPreferred(boolean b) {
        specIsotopeSymbolPreferred = b;
    }

    /** Resets the atom to a plain carbon without any special properties, keeping location and bonds. */
    public void clear() {
        atno = 6;
        charge = massno = radical = 0;
        valenceProp = -1;
        aliasstr = null;
        list = null;
        rgroup = 0;
        querystr = null;
        qprops = null;
        queryAromaticity = 0;
        // Mask 7 clears the parity bits 0 to 2; the location and bonds stay as they are.
        flags &= ~(CHARGE_SET | 7);
        valenceChanged();
    }

    // ---------- query properties ----------

    public boolean hasQProps() {
        return qprops != null && !qprops.isEmpty();
    }

    public boolean isQProp() {
        return hasQProps();
    }

    public Object getQProp(String key) {
        return qprops == null ? null : qprops.get(key);
    }

    /** Query property as an int, -1 if unset or not numeric. */
    public int getQPropAsInt(String key) {
        Object o = getQProp(key);
        if (o instanceof Integer) {
            return (Integer) o;
        }
        if (o instanceof String) {
            try {
                return Integer.parseInt((String) o);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    public int[] getQPropMinMax(String key) {
        int v = getQPropAsInt(key);
        return new int[] {v, v};
    }

    public String[] getQPropNames() {
        return qprops == null ? new String[0] : qprops.keySet().toArray(new String[0]);
    }

    public void setQProp(String key, Object v) {
        // A negative Integer removes the key, so decQProp on a value of 0 removes the property.
        if (v == null || (v instanceof Integer && (Integer) v < 0)) {
            if (qprops != null) {
                qprops.remove(key);
            }
            return;
        }
        if (qprops == null) {
            qprops = new LinkedHashMap<>();
        }
        qprops.put(key, v);
    }

    public void setQProp(String key, int v) {
        setQProp(key, (Object) Integer.valueOf(v));
    }

    public void incQProp(String key) {
        // From unset (-1) the result is 0; max also lifts lower values parsed from strings to 0.
        setQProp(key, Math.max(getQPropAsInt(key), -1) + 1);
    }

    public void decQProp(String key) {
        setQProp(key, getQPropAsInt(key) - 1);
    }

    public void clearQProps() {
        qprops = null;
    }

    /** Checks the query properties against the atom; a total hydrogen query below the explicit ones is an error. */
    public void qpropCheck() {
        int h = getQPropAsInt("H");
        // An unset H query (-1) never flags an error; otherwise, H1 with two explicit H ligands is
        // one. This overwrites the result of the valence check.
        valenceError = h >= 0 && getExplicitHcount() > h;
    }

    // ---------- user properties ----------

    public Object getProperty(String key) {
        return properties == null ? null : properties.get(key);
    }

    public void putProperty(String key, Object v) {
        if (properties == null) {
            properties = new LinkedHashMap<>();
        }
        properties.put(key, v);
    }

    public void removeProperty(String key) {
        if (properties != null) {
            properties.remove(key);
        }
    }

    public boolean containsPropertyKey(String key) {
        return properties != null && properties.containsKey(key);
    }

    public int propertyCount() {
        return properties == null ? 0 : properties.size();
    }

    public Set<String> propertyKeySet() {
        // These are live views of the map when it exists, and immutable empty sets otherwise.
        return properties == null ? java.util.Collections.<String>emptySet() : properties.keySet();
    }

    public Set<Map.Entry<String, Object>> propertySet() {
        return properties == null ? java.util.Collections.<Map.Entry<String, Object>>emptySet()
                                  : properties.entrySet();
    }

    public void clearProperties() {
        properties = null;
    }

    public void storeTemporaryObject(String key, Object o) {
        if (temporary == null) {
            temporary = new HashMap<>();
        }
        if (o == null) {
            temporary.remove(key);
        } else {
            temporary.put(key, o);
        }
    }

    public Object getTemporaryObject(String key) {
        return temporary == null ? null : temporary.get(key);
    }

    // ---------- copy ----------

    /** Copies the properties of a (not the coordinates, bonds or parent). */
    public void set(MolAtom a) {
        atno = a.atno;
        charge = a.charge;
        massno = a.massno;
        radical = a.radical;
        // The checked bit is dropped so the copy runs its own valence check.
        flags = a.flags & ~VALENCE_CHECKED;
        implicitH = a.implicitH;
        nonQueryImplicitH = a.nonQueryImplicitH;
        valenceError = a.valenceError;
        valenceProp = a.valenceProp;
        electronProp = a.electronProp;
        hybridization = a.hybridization;
        atomMap = a.atomMap;
        aliasstr = a.aliasstr;
        extraLabel = a.extraLabel;
        extraLabelSetSeq = a.extraLabelSetSeq;
        extraLabelColor = a.extraLabelColor;
        // list, qprops and properties get new containers, but their values are shared, as are
        // attachParentSgroup and bicycloStereo.
        list = a.list == null ? null : a.list.clone();
        rgroup = a.rgroup;
        attach = a.attach;
        attachParentSgroup = a.attachParentSgroup;
        rgroupAttachmentPointOrder = a.rgroupAttachmentPointOrder;
        qprops = a.qprops == null ? null : new LinkedHashMap<>(a.qprops);
        properties = a.properties == null ? null : new LinkedHashMap<>(a.properties);
        queryAromaticity = a.queryAromaticity;
        querystr = a.querystr;
        residueType = a.residueType;
        residueSeq = a.residueSeq;
        residueAtomId = a.residueAtomId;
        stereoGroupType = a.stereoGroupType;
        stereoGroupNumber = a.stereoGroupNumber;
        setSeq = a.setSeq;
        reactionStereo = a.reactionStereo;
        bicycloStereo = a.bicycloStereo;
        linkNodeOuterAtoms = a.linkNodeOuterAtoms.clone();
        minRepetitions = a.minRepetitions;
        maxRepetitions = a.maxRepetitions;
        specIsotopeSymbolPreferred = a.specIsotopeSymbolPreferred;
    }

    /** Copy without bonds and parent. */
    @Override
    public Object clone() {
        return new MolAtom(this);
    }

    /** Whether the two atoms have equal chemical properties (ignoring location and bonds). */
    public boolean haveEqualProperties(MolAtom a) {
        // Only element, charge, mass, radical, alias, R-group, list and query string are compared;
        // query properties and flags are not.
        return atno == a.atno && charge == a.charge && massno == a.massno && radical == a.radical
               && java.util.Objects.equals(aliasstr, a.aliasstr) && rgroup == a.rgroup
               && java.util.Arrays.equals(list, a.list) && java.util.Objects.equals(querystr, a.querystr);
    }

    @Override
    public String toString() {
        return "MolAtom(" + getSymbol() + ")";
    }

    // ---------- static element data ----------

    private static final String[] SPECIAL = {"L", "L", "LP", "A", "Q", "*", "R", "SA", "", "*", "*"};

    public static String symbolOf(int z) {
        if (z >= LIST && z <= ATTACHMENT_POINT) {
            // Special nodes index SPECIAL by their offset from LIST, e.g. 131 gives "A".
            return SPECIAL[z - LIST];
        }
        return PeriodicSystem.getSymbol(z);
    }

    /** Special isotope symbols D and T for hydrogen. */
    public static String symbolOf(int z, int massno) {
        if (z == 1 && massno == 2) {
            return "D";
        }
        if (z == 1 && massno == 3) {
            return "T";
        }
        return symbolOf(z);
    }

    /** Atomic number of a symbol (also the special nodes), 0 if unknown. */
    public static int numOf(String s) {
        if (s == null || s.isEmpty()) {
            return 0;
        }
        switch (s) {
            case "L": return LIST;
            case "LP": return LP;
            case "A": return ANY;
            case "Q": return HETERO;
            case "*": return STAR;
            case "R": return RGROUP;
            default: break;
        }
        // Past the special names, only one- or two-letter symbols can match.
        if (s.length() > 2) {
            return 0;
        }
        // Case is normalised: "cl" becomes "Cl" and "c" becomes "C".
        String n = s.length() == 1 ? s.toUpperCase() : Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase();
        int z = PeriodicSystem.getAtomicNumber(n);
        // A number is accepted only if its symbol equals the normalised name, or if the name is D
        // or T.
        return z > 0 && n.equals(PeriodicSystem.getSymbol(z)) || "D".equals(n) || "T".equals(n) ? z : 0;
    }

    public static int getAtomicNumber(String s) {
        return numOf(s);
    }

    public static double covalentRadiusOf(int z, int bondOrder) {
        return PeriodicSystem.getCovalentRadius(z, bondOrder);
    }

    /** 0 unknown isotope, 1 naturally occurring, 2 artificial. */
    public static int isotopeType(int z, int m) {
        if (z < 1 || z > PeriodicSystem.getElementCount()) {
            return 0;
        }
        for (int i = 0; i < PeriodicSystem.getIsotopeCount(z); i++) {
            if (PeriodicSystem.getIsotope(z, i) == m) {
                // A listed isotope without natural abundance counts as artificial.
                return PeriodicSystem.getAbundance(z, m) > 0 ? 1 : 2;
            }
        }
        return 0;
    }

    /**
     * Indexed by atomic number 0 to 118; null for elements without listed states.
     */
    private static final int[][] OXSTATES = new int[119][];

    static {
        // Each entry has the form "Z:s1,s2,...", e.g. "8:-2" stores {-2} for oxygen. A later entry
        // for the same Z replaces the earlier one.
        String[] t = {
            "1:1,-1", "3:1", "4:2", "5:3", "6:4,2,-4", "7:3,5,-3", "8:-2", "9:-1", "11:1", "12:2",
            "13:3", "14:4,-4", "15:3,5,-3", "16:2,4,6,-2", "17:1,3,5,7,-1", "19:1", "20:2",
            "31:3", "32:4,2", "33:3,5,-3", "34:2,4,6,-2", "35:1,3,5,-1", "37:1", "38:2", "49:3,1",
            "50:4,2", "51:3,5,-3", "52:2,4,6,-2", "53:1,3,5,7,-1", "55:1", "56:2", "81:1,3",
            "82:2,4", "83:3,5", "84:2,4", "85:1,-1", "87:1", "88:2", "5:3", "54:2,4,6,8",
            "36:2", "21:3", "22:4,3,2", "23:5,4,3,2", "24:3,6,2", "25:2,4,7,3,6", "26:2,3",
            "27:2,3", "28:2,3", "29:2,1", "30:2", "47:1", "79:3,1", "80:2,1", "78:2,4", "46:2,4"};
        for (String s : t) {
            String[] p = s.split(":");
            String[] v = p[1].split(",");
            int[] a = new int[v.length];
            for (int i = 0; i < v.length; i++) {
                a[i] = Integer.parseInt(v[i]);
            }
            OXSTATES[Integer.parseInt(p[0])] = a;
        }
    }

    public static int numoxstatesOf(int z) {
        // An out-of-range or unlisted z gives 0.
        return z > 0 && z < OXSTATES.length && OXSTATES[z] != null ? OXSTATES[z].length : 0;
    }

    /** The i-th usual oxidation state of the element (0 if none). */
    public static int oxstateOf(int z, int i) {
        return i < numoxstatesOf(z) ? OXSTATES[z][i] : 0;
    }

    /**
     * Sign of the permutation that sorts the four values: 1 even, -1 odd, 0 if two are equal.
     */
    public static int paritySign(int a, int b, int c, int d) {
        int[] v = {a, b, c, d};
        // Counts inversions, and each out-of-order pair flips the sign: (2,1,3,4) has one and
        // gives -1, (2,1,4,3) has two and gives 1.
        int sign = 1;
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (v[i] == v[j]) {
                    return 0;
                }
                if (v[i] > v[j]) {
                    sign = -sign;
                }
            }
        }
        return sign;
    }
}
