package beldetia.marvin.io.formats.cml;

import beldetia.struc.graphics.MMidPoint;

/**
 * Temporal class used during the MRV file import.
 *
 * It keeps the reference to the polyline on which
 * the point is placed and its position in the polyline.
 */
class MTempMidPoint extends MMidPoint {
    private static final long serialVersionUID = 1L;
    String lineRef;

    public MTempMidPoint(String ref, int pos) {
        // The polyline is unknown while parsing, so only its reference string and the position are
        // kept; the coordinates start at zero.
        super(null, pos, 0, 0, 0);
        lineRef = ref;
    }

    @Override
    public Object clone() {
        // The clone is rebuilt from the reference and position alone, so coordinates set on this
        // object are not copied.
        return new MTempMidPoint(lineRef, getPositionInPolyline());
    }
}
