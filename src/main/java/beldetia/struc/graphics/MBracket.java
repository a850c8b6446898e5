/*
 * Holds the shape type and orientation of an S-group bracket on top of the rectangle's corner
 * points. The copy constructor copies both fields so clone keeps them. setAttribute turns names or
 * numbers into the constants and passes every other key to MRectangle.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.MPoint;

/**
 * A bracket of an S-group, given by four corner points. A single bracket (orientation SINGLE) is
 * drawn through all four points; a pair (PAIR) has its sides on the 0-3 and 1-2 edges.
 */
public class MBracket extends MRectangle {
    private static final long serialVersionUID = 1L;

    public static final int ROUND = 0;
    public static final int SQUARE = 1;
    public static final int CURLY = 2;
    public static final int CHEVRON = 3;
    public static final int SINGLE = 4;
    public static final int PAIR = 5;
    /**
     * The index of each name equals its constant, from ROUND 0 to CHEVRON 3, which lets
     * setAttribute use the loop index as the type.
     */
    private static final String[] TYPE_NAMES = {"ROUND", "SQUARE", "CURLY", "CHEVRON"};

    private int type = SQUARE;
    private int orientation = PAIR;

    public MBracket() {
        setFlags(0);
    }

    protected MBracket(MBracket b) {
        super(b);
        type = b.type;
        orientation = b.orientation;
    }

    public Object clone() {
        return new MBracket(this);
    }

    public int getType() {
        return type;
    }

    public void setType(int t) {
        type = t;
    }

    public int getBracketOrientation() {
        return orientation;
    }

    public void setBracketOrientation(int o) {
        orientation = o;
    }

    public int getVisiblePointRefCount() {
        return getPointCount();
    }

    /**
     * The transform is not used; the stored point is returned as it is.
     */
    public MPoint getVisiblePointRef(int i, CTransform3D t) {
        return getPoint(i);
    }

    public boolean hasFace() {
        return false;
    }

    public boolean isInternalSelectable() {
        return false;
    }

    public void setAttribute(String key, String val) {
        // Names are tried first, ignoring case, so "curly" gives 2; only a value that matches no
        // name reaches the numeric parse.
        if (key.equalsIgnoreCase("type") || key.equalsIgnoreCase("bracketType")) {
            for (int i = 0; i < TYPE_NAMES.length; i++) {
                if (TYPE_NAMES[i].equalsIgnoreCase(val)) {
                    type = i;
                    return;
                }
            }
            type = parseInt(key, val);
        } else if (key.equalsIgnoreCase("orientation")) {
            // "single" gives 4, and "double" or "pair" give 5; any other value is parsed as a
            // number.
            orientation = val.equalsIgnoreCase("SINGLE") ? SINGLE
                : val.equalsIgnoreCase("DOUBLE") || val.equalsIgnoreCase("PAIR") ? PAIR
                : parseInt(key, val);
        } else {
            super.setAttribute(key, val);
        }
    }
}
