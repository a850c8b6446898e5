package beldetia.marvin.sketch;

import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.util.NetUtil;

/**
 * Bond drawing mode. A press starts a bond at the pointer (or at the pointed atom), dragging
 * stretches it, the release ends it; a click on a bond gives that bond the mode's type, a click
 * on an atom branches from it.
 */
public class BondSM extends MoleculeSM {

    private static final long serialVersionUID = 1L;

    public BondSM(MolEditor e, MolBond b) {
        // A drawing template with b's bond type between two carbon atoms.
        super(e, createMolFromBond(b, new MolAtom(6), new MolAtom(6)));
    }

    public BondSM(MolEditor e, int flags) {
        super(e, createBondMol(flags));
    }

    protected BondSM(BondSM sm) {
        super(sm);
    }

    public Object clone() {
        return new BondSM(this);
    }

    public boolean containedObjectEquals(SketchMode o) {
        if (!(o instanceof BondSM)) {
            return false;
        }
        Molecule m1 = getMol();
        Molecule m2 = o.getMol();
        // Modes are equal when their first bonds have the same flags; atoms and query strings are
        // not compared.
        return m1 != null && m2 != null && m1.getBondCount() > 0 && m2.getBondCount() > 0
            && m1.getBond(0).getFlags() == m2.getBond(0).getFlags();
    }

    public boolean isFloatingObjectPainted() {
        return false;
    }

    public boolean canPointToAtom() {
        return true;
    }

    public boolean canPointToBond() {
        return true;
    }

    public int buttonDown(boolean dblClick, int modifiers) {
        MolEditor medit = getEditor();
        if (medit.isMoveModePersistent()) {
            return 0;
        }
        PointedObject po = medit.getPointedObject();
        if (po instanceof SgroupPO && ((SgroupPO) po).isDataLabelPointed) {
            // A data label only acts on a double click or modifiers 18; anything else does
            // nothing.
            if (modifiers != 18 && !dblClick) {
                return 0;
            }
            DataSgroup dsg = (DataSgroup) ((SgroupPO) po).getSgroup();
            if (dsg.getFieldType() == 4) {
                NetUtil.openURL(dsg.getData());
                return 1;
            }
        }
        medit.setMoveMode(0, false);
        if (!medit.getCurfrag().isEmpty()) {
            // a click-click drawn bond is finished by the second press
            return medit.endBondOrChainDrawing() ? 2 : 0;
        }
        if (po instanceof BondPO) {
            // the release changes the pointed bond
            return 1;
        }
        Molecule mol = medit.getMol();
        synchronized (mol.getLock()) {
            medit.edit(14);
            po = medit.getPointedObject();
            MolAtom pa = po instanceof AtomPO ? ((AtomPO) po).getAtom() : null;
            // An atom that cannot take another bond starts nothing.
            if (pa != null && !MolJoin.canBeBound(pa)) {
                return 0;
            }
            DPoint3 p = medit.getPointerPos();
            MolBond b = getMol().getBond(0);
            // over an atom the bond starts from a placeholder (atomic number 0) that the join
            // merges into the pointed atom
            MolAtom a1 = pa != null ? new MolAtom(0) : (MolAtom) b.getAtom1().clone();
            MolAtom a2 = (MolAtom) b.getAtom2().clone();
            // Both ends start at the pointer, so the bond has zero length until dragging stretches
            // it.
            a1.setXYZ(p.x, p.y, p.z);
            a2.setXYZ(p.x, p.y, p.z);
            medit.beginBondDrawing(createMolFromBond(b, a1, a2));
        }
        return 1;
    }

    public int buttonUp(int modifiers, boolean doHist) {
        MolEditor medit = getEditor();
        if (medit.isMoveModePersistent()) {
            return 0;
        }
        MDocument cf = medit.getCurfrag();
        PointedObject po = medit.getPointedObject();
        int ret = 0;
        if (cf.isEmpty()) {
            // A click without a drag on a bond gives it this mode's flags; a drag does nothing.
            if (po instanceof BondPO && !medit.isDragged()) {
                MolBond b = ((BondPO) po).getBond();
                synchronized (medit.getMol().getLock()) {
                    medit.setPntbond(medit.setBondFlags(b, getMol().getBond(0).getFlags()));
                }
                if (doHist) {
                    medit.historize();
                }
                ret = 2;
            }
            medit.dragged = false;
            return ret;
        }
        double dx, dy;
        synchronized (medit.getMol().getLock()) {
            MoleculeGraph mcf = cf.getMainMoleculeGraph();
            MolAtom a1 = mcf.getBond(0).getAtom1();
            DPoint3 pa1 = medit.getScreenFromMolPos(a1.getLocation());
            DPoint3 p = medit.getScreenPointerPos();
            dx = p.x - pa1.x;
            dy = p.y - pa1.y;
        }
        double sr = medit.getStickdst() * 1.54;
        // && binds tighter than ||. Away from an atom the bond always ends, and over an atom only
        // after a drag longer than sr. Squares are compared to avoid a square root.
        if ((!(po instanceof AtomPO) || medit.isDragged() && dx * dx + dy * dy > sr * sr)
                && medit.endBondOrChainDrawing()) {
            ret = 2;
        } else if (po instanceof AtomPO && !medit.isDragged()) {
            medit.clearCurfrag();
            ret = medit.branch(((AtomPO) po).getAtom());
        }
        // Reset on every release so the next press starts undragged.
        medit.dragged = false;
        return ret;
    }

    public boolean pointerMove(int modifiers) {
        MolEditor medit = getEditor();
        if (!medit.getCurfrag().isEmpty()) {
            return medit.doBondDrawing(modifiers);
        }
        // the atom or bond under the pointer is where the next press acts
        medit.pntAB(false);
        return true;
    }

    public boolean pointerDrag(int modifiers) {
        MolEditor medit = getEditor();
        if (!medit.getCurfrag().isEmpty()) {
            return medit.doBondDrawing(modifiers);
        }
        // Without a bond being drawn, a drag changes nothing.
        return false;
    }

    public boolean pointerCopyDrag(int modifiers) {
        return pointerDrag(modifiers);
    }

    public int modkeyChange(int modifiers) {
        return 0;
    }

    /**
     * A molecule of a single bond of the given flags between two carbon atoms.
     */
    public static Molecule createBondMol(int flags) {
        return createBondMol(flags, new MolAtom(6), new MolAtom(6));
    }

    public static Molecule createBondMol(int flags, MolAtom a1, MolAtom a2) {
        Molecule m = new Molecule();
        m.add(a1);
        m.add(a2);
        m.add(new MolBond(a1, a2, flags));
        return m;
    }

    /**
     * A molecule of a bond like b (same flags, or same query) between a1 and a2.
     */
    public static Molecule createMolFromBond(MolBond b, MolAtom a1, MolAtom a2) {
        Molecule m = new Molecule();
        m.add(a1);
        m.add(a2);
        // A query bond is copied by its query string, so its query features carry over to the new
        // bond.
        if (b instanceof QueryBond) {
            m.add(new QueryBond(a1, a2, b.getQuerystr()));
        } else {
            m.add(new MolBond(a1, a2, b.getFlags()));
        }
        return m;
    }
}
