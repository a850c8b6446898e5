package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Multiple group: the atoms are n copies of a repeating unit. Contracted, only the repeating
 * unit atoms stay in the molecule; the bonds from the hidden copies to the shown atoms are kept
 * aside until the group is expanded again.
 */
public class MultipleSgroup extends Sgroup implements Expandable {
    private static final long serialVersionUID = 1L;

    /**
     * The atoms shown when contracted: a subset of the group atoms with no duplicates.
     */
    private List<MolAtom> repeatingUnit = new ArrayList<>();
    private int multiplier = 1;
    private boolean expanded;
    /**
     * Bonds between a hidden atom and a shown atom, detached from the shown atom while contracted.
     */
    private List<MolBond> keptBonds = new ArrayList<>();
    /** Bonds to outside atoms moved from hidden atoms (movedFrom) to the repeating unit. */
    private List<MolBond> movedBonds = new ArrayList<>();
    /**
     * Parallel to movedBonds: entry i is the hidden atom that bond i came from.
     */
    private List<MolAtom> movedFrom = new ArrayList<>();

    public MultipleSgroup(Molecule parent) {
        this(parent, true);
    }

    public MultipleSgroup(Molecule parent, boolean expanded) {
        super(parent, ST_MULTIPLE);
        this.expanded = expanded;
    }

    public int getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(int n) {
        multiplier = n;
        // Calls super so the number is not parsed back again.
        super.setSubscript(String.valueOf(n));
    }

    /** The subscript is the multiplier; a number also sets it. */
    @Override
    public void setSubscript(String s) {
        super.setSubscript(s);
        try {
            // A null or non-numeric subscript is still stored, but the multiplier keeps its value.
            multiplier = Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            // not a number: the multiplier stays
        }
    }

    public void addRepeatingUnitAtom(MolAtom a) {
        if (!repeatingUnit.contains(a)) {
            repeatingUnit.add(a);
        }
    }

    public void removeRepeatingUnitAtom(MolAtom a) {
        repeatingUnit.remove(a);
    }

    public void setRepeatingUnitAtom(MolAtom a, boolean b) {
        if (b) {
            addRepeatingUnitAtom(a);
        } else {
            removeRepeatingUnitAtom(a);
        }
    }

    public boolean isRepeatingUnitAtom(MolAtom a) {
        return repeatingUnit.contains(a);
    }

    public int getRepeatingUnitAtomCount() {
        return repeatingUnit.size();
    }

    public MolAtom getRepeatingUnitAtom(int i) {
        return repeatingUnit.get(i);
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public int getXState() {
        return expanded ? XSTATE_X : XSTATE_C;
    }

    private boolean isHidden(MolAtom a) {
        // Hidden means in the group but outside the repeating unit.
        return hasAtom(a) && !repeatingUnit.contains(a);
    }

    /**
     * The repeating unit atom at the same place as the hidden atom a, assuming the group atoms are
     * ordered copy by copy starting with the repeating unit; null if that does not hold.
     */
    private MolAtom unitAtomFor(MolAtom a) {
        int k = repeatingUnit.size();
        int i = indexOf(a);
        if (k == 0 || i < 0) {
            return null;
        }
        // With a unit of 2 and atoms ordered C1, O1, C2, O2, O2 at index 3 maps to index 1, O1.
        MolAtom r = getAtom(i % k);
        return repeatingUnit.contains(r) && r.getAtno() == a.getAtno() ? r : null;
    }

    /**
     * Hides the atoms that are not in the repeating unit. A bond from a hidden atom to an atom
     * outside the group is moved to the matching repeating unit atom.
     */
    @Override
    public boolean contract(int opts) {
        Molecule m = getParentMolecule();
        // No change when already contracted, when there is no parent, or when the unit is empty.
        if (!expanded || m == null || repeatingUnit.isEmpty()) {
            return false;
        }
        keptBonds.clear();
        movedBonds.clear();
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            if (!isHidden(a)) {
                continue;
            }
            // The bonds are copied first because rebinding and removing them changes the atom's
            // own bond list.
            MolBond[] bonds = new MolBond[a.getBondCount()];
            for (int j = 0; j < bonds.length; j++) {
                bonds[j] = a.getBond(j);
            }
            for (MolBond b : bonds) {
                MolAtom o = b.getOtherAtom(a);
                // Only bonds to atoms outside the group move. Skipping a unit atom already bound
                // to o avoids a duplicate bond.
                MolAtom r = hasAtom(o) ? null : unitAtomFor(a);
                if (r != null && !r.isBoundTo(o)) {
                    movedBonds.add(b);
                    movedFrom.add(a);
                    rebind(b, a, r);
                    continue;
                }
                // Bonds between two hidden atoms stay on those atoms so that expand finds them
                // again.
                if (!isHidden(o)) {
                    keptBonds.add(b);
                    detach(o, b);
                }
                rawRemoveFromParent(m, b);
            }
            rawRemoveFromParent(m, a);
        }
        expanded = false;
        return true;
    }

    /** Shows the hidden copies again. */
    @Override
    public boolean expand(int opts) {
        Molecule m = getParentMolecule();
        if (expanded || m == null) {
            return false;
        }
        // All atoms go back before any bond, so both ends of each bond are in the molecule.
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            if (isHidden(a)) {
                rawAddToParent(m, a);
            }
        }
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            if (!isHidden(a)) {
                continue;
            }
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                MolAtom o = b.getOtherAtom(a);
                if (keptBonds.contains(b)) {
                    attach(o, b);
                    rawAddToParent(m, b);
                } else if (b.getAtom1() == a) {
                    rawAddToParent(m, b);
                }
            }
        }
        keptBonds.clear();
        for (int i = 0; i < movedBonds.size(); i++) {
            MolBond b = movedBonds.get(i);
            // The moved end is whichever atom is in the unit, and it goes back to the hidden atom
            // paired with it by index.
            MolAtom r = repeatingUnit.contains(b.getAtom1()) ? b.getAtom1() : b.getAtom2();
            rebind(b, r, movedFrom.get(i));
        }
        movedBonds.clear();
        movedFrom.clear();
        expanded = true;
        return true;
    }

    @Override
    public Sgroup cloneSgroup(Molecule c, Map<MolAtom, MolAtom> amap) {
        MultipleSgroup g = (MultipleSgroup) super.cloneSgroup(c, amap);
        g.repeatingUnit = new ArrayList<>();
        for (MolAtom a : repeatingUnit) {
            // Atoms missing from amap keep the original.
            MolAtom x = map(a, amap);
            g.repeatingUnit.add(x != null ? x : a);
        }
        g.keptBonds = new ArrayList<>();
        g.movedBonds = new ArrayList<>();
        g.movedFrom = new ArrayList<>();
        for (int i = 0; i < movedBonds.size(); i++) {
            MolBond b = movedBonds.get(i);
            MolAtom a1 = map(b.getAtom1(), amap), a2 = map(b.getAtom2(), amap);
            // Looked up in the clone by the mapped ends; a pair with a missing end or bond is
            // dropped.
            MolBond nb = a1 == null || a2 == null ? null : a1.getBondTo(a2);
            MolAtom from = map(movedFrom.get(i), amap);
            if (nb != null && from != null) {
                g.movedBonds.add(nb);
                g.movedFrom.add(from);
            }
        }
        for (MolBond b : keptBonds) {
            MolAtom a1 = map(b.getAtom1(), amap), a2 = map(b.getAtom2(), amap);
            // An unmapped end keeps the original bond; otherwise both directions are tried.
            MolBond nb = a1 == null || a2 == null ? b
                         : a1.getBondTo(a2) != null ? a1.getBondTo(a2) : a2.getBondTo(a1);
            if (nb != null) {
                g.keptBonds.add(nb);
            }
        }
        return g;
    }
}
