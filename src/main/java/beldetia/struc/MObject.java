package beldetia.struc;

import java.awt.Color;
import java.io.Serializable;

/**
 * A graphics object of a document: it is made of points, has colors and a selection state, and
 * is moved by transforming its points.
 */
public abstract class MObject implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    private Color color;
    private Color lineColor;
    private Color background;
    private boolean selected;

    protected MObject() {
    }

    /**
     * Copies colors and selection state only; subclasses copy their points.
     */
    protected MObject(MObject o) {
        color = o.color;
        lineColor = o.lineColor;
        background = o.background;
        selected = o.selected;
    }

    public abstract Object clone();

    public int getPointCount() {
        return 0;
    }

    public MPoint getPoint(int i) {
        // The default object has no points, so any index is out of range. Subclasses with points
        // override both methods.
        throw new IndexOutOfBoundsException("point index " + i);
    }

    /** Points that can be grabbed (handles); by default the points themselves. */
    public int getPointRefCount() {
        return getPointCount();
    }

    public MPoint getPointRef(int i, CTransform3D t) {
        return getPoint(i);
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color c) {
        color = c;
    }

    /** The outline color, the object color if none was set. */
    public Color getLineColor() {
        // Falls back to the object color, which may itself be null.
        return lineColor != null ? lineColor : color;
    }

    public void setLineColor(Color c) {
        lineColor = c;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color c) {
        background = c;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean b) {
        selected = b;
    }

    public boolean isEmpty() {
        return getPointCount() == 0;
    }

    /** Whether parts (points) of the object can be selected one by one. */
    public boolean isInternalSelectable() {
        return false;
    }

    public boolean isTransformable() {
        return true;
    }

    public boolean isChildOf(MObject o) {
        return false;
    }

    /** True if this is the reaction arrow of mol. */
    public boolean isReactionArrow(Molecule mol) {
        return mol instanceof RxnMolecule && ((RxnMolecule) mol).getReactionArrow(false) == this;
    }

    public boolean containsAtom(MolAtom a) {
        return false;
    }

    /** Checks that the object can live in the document; invalid ones are dropped on import. */
    public boolean checkValidity(MDocument doc, Object reserved) {
        return true;
    }

    /** Transforms the object's own (free) points; flags and rt are for sticky points. */
    public void transform(CTransform3D t, int flags, CTransform3D rt) {
        for (int i = 0; i < getPointCount(); i++) {
            MPoint p = getPoint(i);
            // Points that are not free are skipped here.
            if (p.isFree()) {
                p.transform(t);
            }
        }
    }

    public void transform(CTransform3D t) {
        transform(t, 0, null);
    }

    /** Geometric center of the points, transformed with t if t is not null. */
    public void calcCenter(DPoint3 c, CTransform3D t) {
        int n = getPointCount();
        c.x = c.y = c.z = 0;
        for (int i = 0; i < n; i++) {
            DPoint3 p = getPoint(i).getLocation(t);
            c.x += p.x;
            c.y += p.y;
            c.z += p.z;
        }
        // With no points, c is left at the origin instead of becoming 0/0 = NaN.
        if (n > 0) {
            c.x /= n;
            c.y /= n;
            c.z /= n;
        }
    }

    /**
     * Widens the bounding box {xmin, ymin, xmax, ymax} (or with z: {xmin, ymin, zmin, xmax, ymax,
     * zmax}) with the points of this object.
     */
    public void updateBoundingRect(double[] r, CTransform3D t) {
        // Six or more entries select the 3D layout. Otherwise the maxima start at index 2: for
        // {xmin, ymin, xmax, ymax}, point (3,5) updates r[0], r[1], r[2], r[3].
        int d = r.length >= 6 ? 3 : 2;
        for (int i = 0; i < getPointCount(); i++) {
            DPoint3 p = getPoint(i).getLocation(t);
            double[] c = {p.x, p.y, p.z};
            for (int k = 0; k < d; k++) {
                r[k] = Math.min(r[k], c[k]);
                r[k + d] = Math.max(r[k + d], c[k]);
            }
        }
    }

    /** Distance of (x, y) from the object, in the coordinates given by t. */
    public double distanceFrom(double x, double y, CTransform3D t) {
        // With no points the distance is Double.MAX_VALUE. Only distances to the points are
        // measured, not to lines between them.
        double d = Double.MAX_VALUE;
        for (int i = 0; i < getPointCount(); i++) {
            DPoint3 p = getPoint(i).getLocation(t);
            d = Math.min(d, Math.hypot(p.x - x, p.y - y));
        }
        return d;
    }

    public double distanceFrom(double x, double y) {
        return distanceFrom(x, y, null);
    }

    public boolean containsPoint(DPoint3 p, CTransform3D t) {
        return false;
    }

    /** Sets a property read from a file; unknown keys are ignored. */
    public void setAttribute(String key, String val) {
        // Keys are case-insensitive; "fillColor" is the same as "background".
        if (key.equalsIgnoreCase("color")) {
            setColor(parseColor(val));
        } else if (key.equalsIgnoreCase("lineColor")) {
            setLineColor(parseColor(val));
        } else if (key.equalsIgnoreCase("background") || key.equalsIgnoreCase("fillColor")) {
            setBackground(parseColor(val));
        }
    }

    /** Parses "#rrggbb", "#aarrggbb", a decimal RGB or a color name of java.awt.Color. */
    protected static Color parseColor(String s) {
        // Null, an empty string or "none" mean no color.
        if (s == null || s.length() == 0 || s.equalsIgnoreCase("none")) {
            return null;
        }
        try {
            if (s.charAt(0) == '#') {
                // Parsed as long because eight hex digits can exceed int. The cast keeps the low
                // 32 bits, and alpha is used only with more than six digits, so "#80ff0000" gives
                // alpha 0x80.
                long v = Long.parseLong(s.substring(1), 16);
                return new Color((int) v, s.length() > 7);
            }
            // A decimal value gives an opaque color; any alpha bits are ignored.
            return new Color(Integer.parseInt(s));
        } catch (NumberFormatException ex) {
            try {
                // Otherwise the lower-cased name is looked up as a static field of java.awt.Color,
                // such as "red". Anything unparsable ends in IllegalArgumentException.
                Object c = Color.class.getField(s.toLowerCase()).get(null);
                return (Color) c;
            } catch (Exception e) {
                throw new IllegalArgumentException("invalid color \"" + s + "\"");
            }
        }
    }

    protected static double parseDouble(String key, String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("invalid number for " + key + ": " + s);
        }
    }

    protected static int parseInt(String key, String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("invalid integer for " + key + ": " + s);
        }
    }
}
