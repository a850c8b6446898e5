package beldetia.marvin.io.formats.cml;

import beldetia.struc.graphics.MRectanglePoint;

/**
 * Temporal class used during the MRV file import in cases when the point is
 * attached to an MRectangle object. It keeps the reference to the rectangle
 * and its position in the rectangle.
 */

class MTempRectanglePoint extends MRectanglePoint {
    private static final long serialVersionUID = 1L;
    String rectRef;

    public MTempRectanglePoint(String ref, int pos) {
        // The rectangle is unknown while parsing, so only its reference string and the position
        // are kept; the coordinates start at zero.
        super(null, pos, 0, 0, 0);
        rectRef = ref;
    }

    @Override
    public Object clone() {
        // The clone is rebuilt from the reference and position alone, so coordinates set on this
        // object are not copied.
        return new MTempRectanglePoint(rectRef, getPositionInRect());
    }
}
