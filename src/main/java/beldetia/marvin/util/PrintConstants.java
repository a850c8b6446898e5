package beldetia.marvin.util;

/**
 * Page layout modes for printing. The values 0, 1 and 2 must stay distinct.
 */
public interface PrintConstants {

    // a single struct. per page
    public final static int SINGLE_CELL = 0;
    // a whole page single struct.
    public final static int SINGLE_PAGE = 1;
    // more struct. per page
    public final static int MULTI_PAGE = 2;

}
