/*
 * Adds a corner arc width and height, both 0.5 by default, to a rectangle. Copies carry both
 * values, and the arcWidth and arcHeight attributes set them by name while all other keys go to
 * the rectangle.
 */
package beldetia.struc.graphics;


/** A rectangle with rounded corners. */
public class MRoundedRectangle extends MRectangle {
    private static final long serialVersionUID = 1L;

    private double arcWidth = 0.5;
    private double arcHeight = 0.5;

    public MRoundedRectangle() {
    }

    protected MRoundedRectangle(MRoundedRectangle r) {
        super(r);
        arcWidth = r.arcWidth;
        arcHeight = r.arcHeight;
    }

    public Object clone() {
        return new MRoundedRectangle(this);
    }

    public double getArcWidth() {
        return arcWidth;
    }

    public double getArcHeight() {
        return arcHeight;
    }

    public void setCornersRadius(double w, double h) {
        arcWidth = w;
        arcHeight = h;
    }

    public void setAttribute(String key, String val) {
        if (key.equalsIgnoreCase("arcWidth")) {
            arcWidth = parseDouble(key, val);
        } else if (key.equalsIgnoreCase("arcHeight")) {
            arcHeight = parseDouble(key, val);
        } else {
            super.setAttribute(key, val);
        }
    }
}
