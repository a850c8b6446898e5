/*
 * Shows an ellipse in its rectangle and reports a face only when a background is set; clone goes
 * through the copy constructor.
 */
package beldetia.struc.graphics;

/** An ellipse inscribed in its rectangle. */
public class MEllipse extends MRectangle {
    private static final long serialVersionUID = 1L;

    public MEllipse() {
    }

    protected MEllipse(MEllipse e) {
        super(e);
    }

    public Object clone() {
        return new MEllipse(this);
    }

    public boolean hasFace() {
        return getBackground() != null;
    }
}
