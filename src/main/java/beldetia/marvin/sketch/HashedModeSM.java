package beldetia.marvin.sketch;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Click mode that makes a pointed single bond hashed, and a hashed bond plain again.
 */
public class HashedModeSM extends SketchMode {

    private static final long serialVersionUID = 1L;

    /** Bond flag of hashed drawing, above the type, stereo and topology bits. */
    public static final int HASHED = 0x80000000;

    public HashedModeSM(MolEditor med) {
        super(med);
    }

    protected HashedModeSM(HashedModeSM sm) {
        super(sm);
    }

    public boolean containedObjectEquals(SketchMode msm) {
        return msm instanceof HashedModeSM;
    }

    public Object clone() {
        return new HashedModeSM(this);
    }

    public boolean canPointToBond() {
        return true;
    }

    public int buttonDown(boolean dblclick, int mods) {
        MolEditor med = getEditor();
        // No toggle while a move mode is persistent or a fragment is being drawn; 0 means nothing
        // repaints.
        if (med.isMoveModePersistent() || !med.getCurfrag().isEmpty()) {
            return 0;
        }
        med.setMoveMode(0, false);
        Molecule mol = med.getMol();
        boolean changed = false;
        synchronized (mol.getLock()) {
            med.edit(14);
            PointedObject po = med.getPointedObject();
            MolBond pbond = po instanceof BondPO ? ((BondPO) po).getBond() : null;
            if (pbond != null) {
                int pflags = pbond.getFlags();
                if ((pflags & HASHED) != 0) {
                    pbond.setFlags(pflags & ~HASHED);
                } else {
                    // only the type is kept: wedges and bold drawing do not go with hashes
                    pbond.setFlags((pflags & 0xf) | HASHED);
                }
                med.ungroupSgroupOf(pbond);
                MolAtom a1 = pbond.getAtom1();
                MolAtom a2 = pbond.getAtom2();
                // Both end atoms are checked again after the flag change and the ungrouping.
                a1.valenceCheck();
                a2.valenceCheck();
                changed = true;
            }
        }
        // Historized outside the lock; 2 reports a structure change.
        if (changed) {
            med.historize();
            return 2;
        }
        return 0;
    }
}
