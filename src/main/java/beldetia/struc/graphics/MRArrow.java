/*
 * Specializes the polyline into a reaction arrow with a head at its last point and a type that
 * decides whether the tail carries a mirrored head. setType copies the head's current size to the
 * tail, so changing the head size afterwards does not reach the tail until the type is set again.
 */
package beldetia.struc.graphics;

import beldetia.struc.MPoint;

/** A reaction arrow. */
public class MRArrow extends MPolyline {
    private static final long serialVersionUID = 1L;

    public static final int DEFAULT = 0;
    public static final int RESONANCE = 1;
    public static final int RETROSYNTHETIC = 2;
    public static final int EQUILIBRIUM = 3;
    private static final String[] TYPE_NAMES = {"DEFAULT", "RESONANCE", "RETROSYNTHETIC", "EQUILIBRIUM"};

    private int type = DEFAULT;

    public MRArrow() {
        this(new MPoint(), new MPoint());
    }

    public MRArrow(MPoint p1, MPoint p2) {
        super(p1, p2);
        // The default head is 0.8 long and 0.5 wide, and the line is thicker than a plain line's
        // 0.05.
        setArrowLength(HEAD, 0.8);
        setArrowWidth(HEAD, 0.5);
        setThickness(0.08);
    }

    protected MRArrow(MRArrow a) {
        super(a);
        type = a.type;
    }

    public Object clone() {
        return new MRArrow(this);
    }

    public void copyProperties(MRArrow a) {
        // This overloads rather than overrides the base copyProperties, so a call through an
        // MPolyline-typed argument runs the base method and leaves the target's type unchanged.
        super.copyProperties(a);
        a.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Sets the arrow type. Resonance, retrosynthetic and equilibrium arrows get a backward head at
     * the tail too (the painter draws their double shafts between the two heads).
     */
    public void setType(int t) {
        type = t;
        if (t != DEFAULT) {
            setArrowLength(TAIL, getArrowLength(HEAD));
            setArrowWidth(TAIL, getArrowWidth(HEAD));
            setArrowFlags(TAIL, ARROW_BACK_FLAG);
        } else {
            setArrowLength(TAIL, 0);
            setArrowWidth(TAIL, 0);
            setArrowFlags(TAIL, 0);
        }
    }

    public void setAttribute(String key, String val) {
        if (key.equalsIgnoreCase("type") || key.equalsIgnoreCase("arrowType")) {
            // Names match case-insensitively, so "equilibrium" selects 3; any other value is read
            // as a type number.
            for (int i = 0; i < TYPE_NAMES.length; i++) {
                if (TYPE_NAMES[i].equalsIgnoreCase(val)) {
                    setType(i);
                    return;
                }
            }
            setType(parseInt(key, val));
        } else {
            super.setAttribute(key, val);
        }
    }

    public static String getTypeName(int t) {
        return TYPE_NAMES[t];
    }
}
