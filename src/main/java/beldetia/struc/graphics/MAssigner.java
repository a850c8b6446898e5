/*
 * Represents an arrow-headed polyline that carries an integer order and reports the atoms its
 * atom-set points refer to. The two-point constructor sets the head length and width. clone goes
 * through the copy constructor so the order is kept. setAttribute reads the "order" key and hands
 * every other key to MPolyline.
 */
package beldetia.struc.graphics;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.List;

/**
 * An arrow that assigns an order (for example a reaction step number) to the atoms its end
 * points stick to.
 */
public class MAssigner extends MPolyline {
    private static final long serialVersionUID = 1L;

    private int order;

    public MAssigner() {
        this(new MPoint(), new MPoint());
    }

    public MAssigner(MPoint p1, MPoint p2) {
        super(p1, p2);
        setArrowLength(HEAD, 0.4);
        setArrowWidth(HEAD, 0.25);
    }

    protected MAssigner(MAssigner a) {
        super(a);
        order = a.order;
    }

    public Object clone() {
        return new MAssigner(this);
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int o) {
        order = o;
    }

    public void setType(int t) {
        setFlags(t);
    }

    /** The atoms of the atom-set points of this assigner. */
    public MolAtom[] getAssignedAtoms() {
        // Points that are not MAtomSetPoint add nothing, and an atom reached through two points is
        // listed twice because nothing removes duplicates.
        List<MolAtom> v = new ArrayList<MolAtom>();
        for (int i = 0; i < getPointCount(); i++) {
            if (getPoint(i) instanceof MAtomSetPoint) {
                for (MolAtom a : ((MAtomSetPoint) getPoint(i)).getAtoms()) {
                    v.add(a);
                }
            }
        }
        return v.toArray(new MolAtom[v.size()]);
    }

    public void setAttribute(String key, String val) {
        // The key is matched ignoring case, so "Order" also sets the order.
        if (key.equalsIgnoreCase("order")) {
            order = parseInt(key, val);
        } else {
            super.setAttribute(key, val);
        }
    }
}
