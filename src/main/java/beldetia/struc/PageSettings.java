package beldetia.struc;

import java.io.Serializable;

/**
 * Multipage layout of a document: a grid of equal pages starting at an upper left point, with
 * margins, and the page currently selected (row-major index).
 */
public class PageSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final double DEFAULT_WIDTH = 21.0;
    public static final double DEFAULT_HEIGHT = 29.7;
    public static final double DEFAULT_MARGIN = 1.0;

    private boolean enabled;
    private int rowCount;
    private int columnCount;
    private double width;
    private double height;
    private double leftMargin, rightMargin, topMargin, bottomMargin;
    private int selectedPage;
    private DPoint3 upperLeft;

    public PageSettings() {
        reset();
    }

    public PageSettings(PageSettings p) {
        enabled = p.enabled;
        rowCount = p.rowCount;
        columnCount = p.columnCount;
        width = p.width;
        height = p.height;
        leftMargin = p.leftMargin;
        rightMargin = p.rightMargin;
        topMargin = p.topMargin;
        bottomMargin = p.bottomMargin;
        selectedPage = p.selectedPage;
        // The copy gets its own corner point, so moving one copy's corner does not move the
        // other's.
        upperLeft = new DPoint3(p.upperLeft.x, p.upperLeft.y, p.upperLeft.z);
    }

    /** Back to one disabled page of the default size. */
    public void reset() {
        enabled = false;
        rowCount = 1;
        columnCount = 1;
        width = DEFAULT_WIDTH;
        height = DEFAULT_HEIGHT;
        leftMargin = rightMargin = topMargin = bottomMargin = DEFAULT_MARGIN;
        selectedPage = 0;
        // A new point rather than zeroing the old one: a point obtained earlier from
        // getUpperLeftPoint no longer belongs to these settings after a reset.
        upperLeft = new DPoint3(0, 0, 0);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The document is laid out on pages when the page settings are on. */
    public boolean isMultiPageEnabled() {
        return enabled;
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int n) {
        rowCount = n;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int n) {
        columnCount = n;
    }

    public int getPageCount() {
        // Zero if either count is zero.
        return rowCount * columnCount;
    }

    /** The selected page, at most the last page of the grid. */
    public int getSelectedPage() {
        // The stored index is kept unclamped and only limited on reading, so it survives counts
        // that are set later. For example, stored 5 on a 2x2 grid reads as 3; with a page count of
        // 0 it reads as 0.
        return Math.min(selectedPage, Math.max(0, getPageCount() - 1));
    }

    /**
     * Selects a page; negative indexes are ignored. It may be set before the row and column counts
     * (as MRV import reads them).
     */
    public void setSelectedPage(int i) {
        // A negative index leaves the previous selection in place.
        if (i >= 0) {
            selectedPage = i;
        }
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double w) {
        width = w;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double h) {
        height = h;
    }

    public double getLeftMargin() {
        return leftMargin;
    }

    public void setLeftMargin(double m) {
        leftMargin = m;
    }

    public double getRightMargin() {
        return rightMargin;
    }

    public void setRightMargin(double m) {
        rightMargin = m;
    }

    public double getTopMargin() {
        return topMargin;
    }

    public void setTopMargin(double m) {
        topMargin = m;
    }

    public double getBottomMargin() {
        return bottomMargin;
    }

    public void setBottomMargin(double m) {
        bottomMargin = m;
    }

    /** The upper left corner of the page grid (the stored instance). */
    public DPoint3 getUpperLeftPoint() {
        return upperLeft;
    }

    public void setUpperLeftPoint(DPoint3 p) {
        upperLeft = p;
    }
}
