package beldetia.marvin.view.swing;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Options of the molecule table: which records to read, the grid size, what to show with each
 * structure. Changes are reported as property "tableOptions".
 */
public class TableOptions {
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private int startAt = 1;
    private int maxSize = 0;
    private int maxRows = 4;
    private int maxCols = 4;
    private int viewHandlerType = 0;
    private boolean fieldsShown = false;
    private boolean smilesShown = false;
    private boolean molNameShown = true;
    private String[] selectedFields = null;

    public void addPropertyChangeListener(PropertyChangeListener l) { pcs.addPropertyChangeListener(l); }
    public void removePropertyChangeListener(PropertyChangeListener l) { pcs.removePropertyChangeListener(l); }

    private void changed() {
        // The old value is null so the event always fires, though the new value is this same
        // object each time.
        pcs.firePropertyChange("tableOptions", null, this);
    }

    /** 1-based index of the first record to read. */
    public int getStartAt() { return startAt; }
    /**
     * Start and maximum fire no event; a load reads them only when it starts.
     */
    public void setStartAt(int i) { startAt = Math.max(1, i); }
    /** Maximum number of records to read; 0 means all. */
    public int getMaxSize() { return maxSize; }
    public void setMaxSize(int n) { maxSize = Math.max(0, n); }
    public int getMaxRows() { return maxRows; }
    /**
     * Rows and columns are kept at least 1, so the page size used in paging divisions is never 0.
     */
    public void setMaxRows(int n) { maxRows = Math.max(1, n); changed(); }
    public int getMaxCols() { return maxCols; }
    public void setMaxCols(int n) { maxCols = Math.max(1, n); changed(); }
    /** 0: default, 1: grid (--gridbag), 2: one row per record (--spreadsheet). */
    public int getViewHandlerType() { return viewHandlerType; }
    public void setViewHandlerType(int t) { viewHandlerType = t; changed(); }
    public boolean isFieldsShown() { return fieldsShown; }
    public void setFieldsShown(boolean b) { fieldsShown = b; changed(); }
    public boolean isSMILESShown() { return smilesShown; }
    public void setSMILESShown(boolean b) { smilesShown = b; changed(); }
    public boolean isMolNameShown() { return molNameShown; }
    public void setMolNameShown(boolean b) { molNameShown = b; changed(); }
    public String[] getSelectedFields() { return selectedFields; }
    /**
     * The array is held as given. Null means every field of each molecule, when fields are shown.
     */
    public void setSelectedFields(String[] f) { selectedFields = f; changed(); }

    /** Columns of the grid: one for the spreadsheet layout. */
    public int getColumnCount() { return viewHandlerType == 2 ? 1 : maxCols; }
    public int getRowCount() { return maxRows; }
}
