package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Abbreviated group (superatom). Contracted, its atoms leave the parent molecule and a single
 * {@link SgroupAtom} stands for them; the bonds crossing the group boundary are moved to that
 * node, and attachAtoms[i] remembers the group atom of the node's i-th bond.
 */
public class SuperatomSgroup extends Sgroup implements Expandable {
    private static final long serialVersionUID = 1L;

    SgroupAtom superAtom;
    MolAtom[] attachAtoms = new MolAtom[0];
    private boolean expanded;
    /** Expanded only for the time the molecule is not GUI contracted (state 3). */
    private boolean temporarilyExpanded;
    private DPoint3 contractLocation;
    /** Group atom the superatom was put on when contracted (null: the group center). */
    private MolAtom refAtom;

    /** Expansion state of a group expanded only while its molecule is not GUI contracted. */
    public static final int XSTATE_XC = 3;

    public SuperatomSgroup(Molecule parent) {
        this(parent, true);
    }

    public SuperatomSgroup(Molecule parent, boolean expanded) {
        super(parent, ST_SUPERATOM);
        this.expanded = expanded;
        superAtom = new SgroupAtom(this);
    }

    public SgroupAtom getSuperAtom() {
        return superAtom;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    public boolean isContracted() {
        return !expanded;
    }

    @Override
    public int getXState() {
        // A contracted group is always XSTATE_C, whatever the temporary flag holds.
        return !expanded ? XSTATE_C : temporarilyExpanded ? XSTATE_XC : XSTATE_X;
    }

    /** 1 contracts, 2 expands, 3 expands until the molecule is GUI contracted again. */
    @Override
    public void setXState(int s) {
        // Other values are ignored. For 2 and 3 the flag is set even when the group was already
        // expanded, so an expanded group can switch between states 2 and 3.
        if (s == XSTATE_C) {
            contract(0);
        } else if (s == XSTATE_X || s == XSTATE_XC) {
            expand(0);
            temporarilyExpanded = s == XSTATE_XC;
        }
    }

    /** Group atoms of the crossing bonds, in bond order. */
    public MolAtom[] getCrossingAtoms(MolBond[] xbonds) {
        MolAtom[] a = new MolAtom[xbonds.length];
        for (int i = 0; i < xbonds.length; i++) {
            a[i] = hasAtom(xbonds[i].getAtom1()) ? xbonds[i].getAtom1() : xbonds[i].getAtom2();
        }
        return a;
    }

    /** Crossing bonds; when contracted, the bonds of the superatom. */
    @Override
    public MolBond[] findCrossingBonds() {
        if (!expanded) {
            MolBond[] b = new MolBond[superAtom.getBondCount()];
            for (int i = 0; i < b.length; i++) {
                b[i] = superAtom.getBond(i);
            }
            return b;
        }
        return super.findCrossingBonds();
    }

    /** Orders the crossing bonds by the attachment point order of their group atoms. */
    public void sortXBonds() {
        // Reorders only while contracted and with exactly one attachment atom per superatom bond;
        // otherwise nothing changes.
        if (!expanded && attachAtoms.length == superAtom.getBondCount()) {
            Integer[] idx = new Integer[attachAtoms.length];
            for (int i = 0; i < idx.length; i++) {
                idx[i] = i;
            }
            // Object sorting is stable, so atoms with equal attach values keep their relative
            // order.
            Arrays.sort(idx, (x, y) -> attachAtoms[x].getAttach() - attachAtoms[y].getAttach());
            MolAtom[] na = new MolAtom[idx.length];
            MolBond[] nb = new MolBond[idx.length];
            for (int i = 0; i < idx.length; i++) {
                na[i] = attachAtoms[idx[i]];
                nb[i] = superAtom.getBond(idx[i]);
            }
            // All bonds are detached before any is attached again, so the superatom's bond i pairs
            // with na[i].
            for (MolBond b : nb) {
                detach(superAtom, b);
            }
            for (MolBond b : nb) {
                attach(superAtom, b);
            }
            attachAtoms = na;
        }
    }

    public MolAtom[] getAttachAtoms() {
        // A copy is returned; changing it leaves the group untouched.
        return attachAtoms.clone();
    }

    public void addAttachAtom(MolAtom a) {
        attachAtoms = Arrays.copyOf(attachAtoms, attachAtoms.length + 1);
        attachAtoms[attachAtoms.length - 1] = a;
    }

    public void removeAttachAtomFromArray(int i) {
        if (i < 0 || i >= attachAtoms.length) {
            return;
        }
        MolAtom[] n = new MolAtom[attachAtoms.length - 1];
        System.arraycopy(attachAtoms, 0, n, 0, i);
        System.arraycopy(attachAtoms, i + 1, n, i, attachAtoms.length - i - 1);
        attachAtoms = n;
    }

    /** Group atoms marked as attachment points; if none is marked, the atoms with crossing bonds. */
    public MolAtom[] getLegalAttachAtoms() {
        List<MolAtom> l = new ArrayList<>();
        for (int i = 0; i < getAtomCount(); i++) {
            if (getAtom(i).getAttach() != 0) {
                l.add(getAtom(i));
            }
        }
        if (l.isEmpty()) {
            // Expanded groups use the current crossing atoms and contracted ones the remembered
            // attachment atoms. An atom with two crossing bonds is listed once.
            for (MolAtom a : expanded ? getCrossingAtoms(findCrossingBonds()) : attachAtoms) {
                if (!l.contains(a)) {
                    l.add(a);
                }
            }
        }
        return l.toArray(new MolAtom[0]);
    }

    /**
     * Legal attachment atoms not used by a bond of the superatom yet: the atoms marked as
     * attachment points (twice for attach value 3); without any marks, the group atoms not used.
     */
    public MolAtom[] getFreeLegalAttachAtoms() {
        List<MolAtom> l = new ArrayList<>();
        List<MolAtom> used = new ArrayList<>(Arrays.asList(attachAtoms));
        boolean marked = false;
        for (int i = 0; i < getAtomCount(); i++) {
            marked |= getAtom(i).getAttach() != 0;
        }
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            int att = a.getAttach();
            // Occurrences: no marks means every atom once; attach 3 twice; other nonzero once; 0
            // never. Each use in attachAtoms cancels one occurrence. Example: an attach-3 atom
            // used by one bond is listed once.
            int n = !marked ? 1 : att == 3 ? 2 : att != 0 ? 1 : 0;
            for (int k = 0; k < n; k++) {
                if (!used.remove(a)) {
                    l.add(a);
                }
            }
        }
        return l.toArray(new MolAtom[0]);
    }

    public boolean isFreeLegalAttachAtom(MolAtom a) {
        return Arrays.asList(getFreeLegalAttachAtoms()).contains(a);
    }

    /** The first attachment atom (used or free), or null. */
    public MolAtom findAttachAtom() {
        // Used attachment atoms take precedence over free legal ones.
        if (attachAtoms.length > 0) {
            return attachAtoms[0];
        }
        MolAtom[] l = getLegalAttachAtoms();
        return l.length > 0 ? l[0] : null;
    }

    /** Number of bonds from group atom a to atoms outside the group. */
    public int getExternalConnections(MolAtom a) {
        int n = 0;
        // While contracted, the atom's bonds live on the superatom, so occurrences in attachAtoms
        // are counted instead.
        if (!expanded) {
            for (MolAtom x : attachAtoms) {
                if (x == a) {
                    n++;
                }
            }
            return n;
        }
        for (int i = 0; i < a.getBondCount(); i++) {
            if (!hasAtom(a.getBond(i).getOtherAtom(a))) {
                n++;
            }
        }
        return n;
    }

    /** Number of atoms, counting the atoms of contracted inner groups. */
    public int countAllAtoms() {
        int n = 0;
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            n += a instanceof SgroupAtom ? ((SgroupAtom) a).countAllAtoms() : 1;
        }
        return n;
    }

    /** The graph of the group atoms as parts of the parent molecule (also when contracted). */
    public SelectionMolecule getParentSgroupGraph() {
        return getSgroupGraph();
    }

    /** Contracts the group into its superatom. */
    @Override
    public boolean contract(int opts) {
        Molecule m = getParentMolecule();
        if (!expanded || m == null || isEmpty()) {
            return false;
        }
        // The crossing bonds and their group atoms are read while the atoms are still in the
        // parent. at[j] pairs with xb[j], so attachAtoms index matches bond index.
        MolBond[] xb = super.findCrossingBonds();
        MolAtom[] at = getCrossingAtoms(xb);
        refAtom = at.length > 0 ? at[0] : null;
        // Computed before hideAtoms, from the first attachment atom or else the group center.
        DPoint3 loc = referencePoint();
        superAtom.setLocation(loc);
        contractLocation = loc;
        hideAtoms();
        for (int j = 0; j < xb.length; j++) {
            detach(at[j], xb[j]);
        }
        attachAtoms = at;
        superAtom.bind(at, xb);
        rawAddToParent(m, superAtom);
        expanded = false;
        temporarilyExpanded = false;
        return true;
    }

    /** Expands the group: its atoms return to the parent molecule in place of the superatom. */
    @Override
    public boolean expand(int opts) {
        Molecule m = getParentMolecule();
        if (expanded || m == null) {
            return false;
        }
        // Run first, so the rotation and unbind see one attachment atom per superatom bond.
        fixAttachAtoms();
        // the hidden atoms move with the superatom when it is transformed; if it was only
        // relocated, they are shifted by the difference here; a group bonded once puts its
        // attachment atom in the superatom's place, turned away from the bonded atom
        DPoint3 now = superAtom.getLocation();
        // Without a contract location, the group is not moved.
        DPoint3 ref = contractLocation != null ? referencePoint() : now;
        if (now.distance(ref) > 1e-9) {
            // Rotation is applied only for exactly one bond and one attachment atom. Otherwise phi
            // stays 0 and the atoms are only translated by now minus ref.
            MolAtom at = superAtom.getBondCount() == 1 && attachAtoms.length == 1 ? attachAtoms[0] : null;
            DPoint3 from = at != null ? at.getLocation() : ref;
            double phi = 0;
            if (at != null) {
                DPoint3 c = getSgroupGraph().calcCenter();
                DPoint3 n = superAtom.getLigand(0).getLocation();
                // phi turns the attachment-atom-to-center direction onto the neighbor-to-superatom
                // direction. Example: neighbor (0,0), superatom (1,0), center straight above the
                // attachment atom gives phi = -90 degrees. z is only shifted.
                phi = Math.atan2(now.y - n.y, now.x - n.x) - Math.atan2(c.y - from.y, c.x - from.x);
            }
            double cos = Math.cos(phi), sin = Math.sin(phi);
            for (int i = 0; i < getAtomCount(); i++) {
                MolAtom a = getAtom(i);
                double dx = a.getX() - from.x, dy = a.getY() - from.y;
                a.setXYZ(now.x + dx * cos - dy * sin, now.y + dx * sin + dy * cos, a.getZ() + now.z - from.z);
            }
        }
        // v[j] goes back to attachAtoms[j]. The bonds are added to the molecule only after
        // showAtoms returns their group ends.
        MolBond[] v = superAtom.unbind(attachAtoms, opts);
        for (int j = 0; j < v.length; j++) {
            attach(attachAtoms[j], v[j]);
        }
        detachAll(superAtom);
        rawRemoveFromParent(m, superAtom);
        showAtoms();
        for (MolBond b : v) {
            m.add(b);
        }
        // attachAtoms is kept only while contracted.
        attachAtoms = new MolAtom[0];
        expanded = true;
        temporarilyExpanded = false;
        return true;
    }

    /** Expands the group; used after the molecule was joined with another one. */
    public boolean expandOther(int opts, Molecule other) {
        return expand(opts);
    }

    private DPoint3 referencePoint() {
        return refAtom != null && hasAtom(refAtom) ? refAtom.getLocation() : getSgroupGraph().calcCenter();
    }

    /** Makes sure there is one attachment atom for each bond of the superatom. */
    private void fixAttachAtoms() {
        int n = superAtom.getBondCount();
        if (attachAtoms.length == n) {
            return;
        }
        MolAtom[] free = getLegalAttachAtoms();
        MolAtom[] na = new MolAtom[n];
        for (int i = 0; i < n; i++) {
            // Missing entries take legal atoms by index, repeating the last one. Example: n 3, one
            // stored atom, legal [A,B] gives [old, B, B]. Extra entries are dropped.
            na[i] = i < attachAtoms.length ? attachAtoms[i]
                    : free.length > 0 ? free[Math.min(i, free.length - 1)] : getAtom(0);
        }
        attachAtoms = na;
    }

    @Override
    public Sgroup cloneSgroup(Molecule c, Map<MolAtom, MolAtom> amap) {
        SuperatomSgroup g = (SuperatomSgroup) super.cloneSgroup(c, amap);
        // A superatom cloned with the molecule is reused and pointed at the new group; otherwise a
        // fresh one is placed at the same location.
        if (amap != null && amap.containsKey(superAtom)) {
            g.superAtom = (SgroupAtom) amap.get(superAtom);
            g.superAtom.sgroup = g;
        } else {
            g.superAtom = new SgroupAtom(g);
            g.superAtom.setLocation(superAtom.getLocation());
        }
        g.attachAtoms = new MolAtom[attachAtoms.length];
        for (int i = 0; i < attachAtoms.length; i++) {
            MolAtom a = map(attachAtoms[i], amap);
            // Unmapped atoms keep referring to the original atoms.
            g.attachAtoms[i] = a != null ? a : attachAtoms[i];
        }
        g.contractLocation = contractLocation;
        MolAtom r = map(refAtom, amap);
        g.refAtom = r != null ? r : refAtom;
        return g;
    }
}
