package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

/**
 * The source point of an electron flow arrow that starts at a lone pair of an atom: it lies near
 * the atom, on the side facing the other end of the arrow.
 */
public class MEFlowBasePoint extends MPoint {
    private static final long serialVersionUID = 1L;

    /** Distance of the point from the atom center. */
    public static final double DISTANCE = 0.5;

    private MolAtom atom;
    private MPoint otherEnd;

    public MEFlowBasePoint() {
    }

    public MEFlowBasePoint(MolAtom atom, MPoint otherEnd) {
        setStartEnd(atom, otherEnd);
    }

    public Object clone() {
        MEFlowBasePoint p = new MEFlowBasePoint(atom, otherEnd);
        // The point's own coordinates are copied because getLocation falls back to them when no
        // atom is set.
        p.setLocation(super.getLocation());
        return p;
    }

    public void setStartEnd(MolAtom atom, MPoint otherEnd) {
        this.atom = atom;
        this.otherEnd = otherEnd;
    }

    public MolAtom getAtom() {
        return atom;
    }

    public MPoint getOtherEnd() {
        return otherEnd;
    }

    public boolean isFree() {
        return atom == null;
    }

    public boolean containsAtom(MolAtom a) {
        return a != null && a == atom;
    }

    public DPoint3 getLocation() {
        if (atom == null) {
            return super.getLocation();
        }
        DPoint3 a = atom.getLocation();
        // With no other end, the point sits on the atom center.
        if (otherEnd == null) {
            return a;
        }
        DPoint3 b = otherEnd.getLocation();
        double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Coincident ends would divide by zero, so the atom center is returned.
        if (d == 0) {
            return a;
        }
        // Atom at (0,0,0) and other end at (2,0,0): d = 2, f = 0.25, point (0.5,0,0).
        double f = DISTANCE / d;
        return new DPoint3(a.x + f * dx, a.y + f * dy, a.z + f * dz);
    }
}
