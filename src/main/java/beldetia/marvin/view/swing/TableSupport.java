package beldetia.marvin.view.swing;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.EventQueue;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Shows the documents of a document source in the cells of a ViewPanel, one page of rows x
 * columns at a time, and builds the Table menu (display options, paging).
 */
public class TableSupport implements PropertyChangeListener {
    private final ViewPanel viewPanel;
    private final TableOptions tableOptions = new TableOptions();
    private MDocStorage docStorage = new MDocStorage(16);
    private String inputName = "";
    private int firstIndex = 0;
    private String sdfColoringTag;
    private Properties sdfColoringProps;
    /**
     * Thread whose load may publish its result; a load that finds another thread here drops what
     * it read. Volatile because loader threads read it.
     */
    private volatile Thread loader;
    /**
     * Keyed by document index, not cell position; cleared when a new source is shown.
     */
    private final java.util.Map<Integer, String> labels = new java.util.HashMap<Integer, String>();

    public TableSupport(ViewPanel vp) {
        viewPanel = vp;
        tableOptions.addPropertyChangeListener(this);
    }

    public TableOptions getTableOptions() { return tableOptions; }
    public MDocStorage getDocStorage() { return docStorage; }
    public String getInputName() { return inputName; }
    /** Index of the document in the first cell of the page. */
    public int getFirstIndex() { return firstIndex; }
    /**
     * Columns times rows: 4 x 4 gives 16, the spreadsheet layout 1 x 4 gives 4. Never 0.
     */
    public int getPageSize() { return tableOptions.getColumnCount() * tableOptions.getRowCount(); }
    public int getDocCount() { return docStorage.size(); }
    public MDocument getDocument(int i) { return docStorage.getDoc(i); }

    public void setSDFColoring(String tag, Properties props) {
        sdfColoringTag = tag;
        sdfColoringProps = props;
    }

    /**
     * Shows the documents of the source: a source already held in memory (its end is reached,
     * as for an ArrayMDocSource) at once, any other one read on a background thread.
     */
    public void start(final MDocSource src, final String name) {
        // An in-memory source is read on the calling thread, so its cells are shown when start
        // returns.
        if (src.isEndReached()) {
            // Setting loader makes this call the current one, so an earlier background load stops
            // at its next check.
            loader = Thread.currentThread();
            load(src, name);
            return;
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                load(src, name);
            }
        }, "TableSupport loader");
        // Set before start, so the new thread already passes its own loader checks.
        loader = t;
        t.start();
    }

    /** Reads the source on this thread and shows it before returning. */
    public void startNow(MDocSource src, String name) throws InterruptedException, InvocationTargetException {
        loader = Thread.currentThread();
        load(src, name);
    }

    private void load(MDocSource src, String name) {
        // A fresh storage is filled away from the screen. The shown one is swapped on the event
        // thread only at the end, so cells never see a half-read source.
        MDocStorage st = new MDocStorage(16);
        st.setDocSource(src);
        try {
            // startAt is 1-based: 3 skips two records. If the source ends early, skipping stops
            // and the read loop then finds no document.
            for (int i = 1; i < tableOptions.getStartAt(); i++) {
                if (!src.skipRecord()) {
                    break;
                }
            }
            int max = tableOptions.getMaxSize();
            MDocument doc;
            // record is the 1-based number of the record being read, for the error message. n
            // counts the stored documents and is their storage index.
            int n = 0, record = tableOptions.getStartAt() - 1, badRecord = 0;
            MolFormatException bad = null;
            // A maximum of 0 means read to the end.
            while (max == 0 || n < max) {
                record++;
                try {
                    doc = src.nextDoc();
                } catch (MolFormatException ex) { // an unreadable record is skipped, the first one reported
                    if (bad == null) {
                        bad = ex;
                        badRecord = record;
                    }
                    // A record that fails to parse takes no slot and does not count toward the
                    // maximum; later documents move up.
                    continue;
                }
                if (doc == null) {
                    break;
                }
                // Checked for every document, so a replaced load stops reading soon and never
                // prepares or stores more.
                if (loader != Thread.currentThread()) {
                    return; // a newer load replaced this one
                }
                viewPanel.prepareMol(doc.getPrimaryMolecule());
                st.storeMainDoc(doc, n++);
            }
            if (bad != null) {
                // Only the first bad record is reported, once reading has ended.
                viewPanel.getErrorDisplay().error("Cannot read record " + badRecord, bad);
            }
        } catch (IOException ex) {
            // An I/O error ends reading, but the documents read so far are still shown.
            viewPanel.getErrorDisplay().error("Read error after molecule " + st.size(), ex);
        }
        final MDocStorage fst = st;
        final String fname = name;
        // Captured here because the runnable runs on the event thread, where currentThread is a
        // different thread.
        final Thread self = Thread.currentThread();
        runInEDT(new Runnable() {
            public void run() {
                // Checked again on the event thread: a newer start may have come while this load
                // was finishing.
                if (loader != self) {
                    return; // a newer load replaced this one
                }
                docStorage = fst;
                // Labels and the selection refer to indices of the old documents, so both are
                // reset along with the first page.
                labels.clear();
                inputName = fname != null ? fname : "";
                firstIndex = 0;
                viewPanel.setSelectedCellIndex(-1);
                viewPanel.updateCells();
            }
        });
    }

    private static void runInEDT(Runnable r) {
        // Runs at once on the event thread, since invokeAndWait throws an Error when called from
        // it.
        if (EventQueue.isDispatchThread()) {
            r.run();
        } else {
            try {
                // Waits, so a load returns only after its documents are shown.
                EventQueue.invokeAndWait(r);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag; the queued update may still run later.
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException ex) {
                // An exception from the runnable is thrown again on this thread, wrapped as a
                // RuntimeException.
                throw new RuntimeException(ex.getTargetException());
            }
        }
    }

    /** Replaces document i (as a real-time movie frame does); false if i is out of range. */
    public boolean setDocument(final int i, MDocument doc) {
        if (i < 0) {
            return false;
        }
        // Stored at once, from any thread; the storage grows if i is past the loaded documents.
        docStorage.storeMainDoc(doc, i);
        runInEDT(new Runnable() {
            public void run() {
                viewPanel.updateCells();
            }
        });
        return true;
    }

    /** Sets the label of cell i, shown in place of the name. */
    public void setLabel(int i, String s) {
        // Kept until the next load. The cells are not rebuilt here.
        labels.put(Integer.valueOf(i), s);
    }

    /**
     * The text shown under the structure of document i: its label if set, else name, SMILES
     * and fields as chosen.
     */
    public String getLabel(int i) {
        String label = labels.get(Integer.valueOf(i));
        if (label != null) {
            return label;
        }
        // Out of range or empty slots give null, and then an empty label.
        MDocument doc = docStorage.getDoc(i);
        Molecule m = doc != null ? doc.getPrimaryMolecule() : null;
        if (m == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Parts are joined by two spaces: name "A" and field "B" with value "1" give "A  B: 1".
        if (tableOptions.isMolNameShown() && m.getName() != null) {
            sb.append(m.getName());
        }
        if (tableOptions.isSMILESShown()) {
            append(sb, m.toFormat("smiles:u"));
        }
        String[] fields = tableOptions.getSelectedFields();
        if (tableOptions.isFieldsShown()) {
            // Null selection means every property of this molecule, in its own order. The
            // selection is used only while fields are shown.
            if (fields == null) { // every field ("-f all")
                fields = new String[m.getPropertyCount()];
                for (int k = 0; k < fields.length; k++) {
                    fields[k] = m.getPropertyKey(k);
                }
            }
            for (String f : fields) {
                String v = m.getProperty(f);
                // A missing property still shows, as "B: ".
                append(sb, f + ": " + (v != null ? v : ""));
            }
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String s) {
        // Puts the separator only between parts, never before the first.
        if (sb.length() > 0) {
            sb.append("  ");
        }
        sb.append(s);
    }

    /** Redraws the table later on the event thread (after option changes). */
    public void enqueueUpdate() {
        // firstIndex is read when the runnable runs, not when it is queued.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                showPage(firstIndex);
            }
        });
    }

    /* ---- paging ---- */

    public boolean hasNextPage() { return firstIndex + getPageSize() < docStorage.size(); }
    /**
     * A nonzero firstIndex always has an earlier page, because showPage clamps it to at least 0.
     */
    public boolean hasPreviousPage() { return firstIndex > 0; }

    public void showPage(int first) {
        int n = docStorage.size();
        int ps = getPageSize();
        // Start of the last page: n = 10 and a page size of 4 give 8. With no documents it is 0.
        int last = n == 0 ? 0 : ((n - 1) / ps) * ps;
        // Any first value lands on an existing page, including negative values from previousPage
        // and Integer.MAX_VALUE from lastPage. It is not rounded to a page boundary.
        firstIndex = Math.max(0, Math.min(first, last));
        viewPanel.updateCells();
    }

    public void firstPage() { showPage(0); }
    public void previousPage() { showPage(firstIndex - getPageSize()); }
    public void nextPage() { showPage(firstIndex + getPageSize()); }
    public void lastPage() { showPage(Integer.MAX_VALUE); }

    public void propertyChange(PropertyChangeEvent ev) {
        if (EventQueue.isDispatchThread()) {
            // Realigns to a multiple of the new page size: firstIndex 10 and page size 4 give 8.
            // Off the event thread only the options change, and enqueueUpdate redraws.
            firstIndex = (firstIndex / getPageSize()) * getPageSize();
            viewPanel.updateCells();
        }
    }

    /* ---- menu ---- */

    /** Adds the display options dialog and the paging items to the Table menu. */
    public void makeTableMenu(JMenu menu) {
        JMenuItem mi = new JMenuItem(ViewPanel.RESOURCES.getString("displayOptions"));
        mi.addActionListener(e -> showDisplayOptionsDialog());
        menu.add(mi);
        menu.addSeparator();
        addItem(menu, "firstPage", this::firstPage);
        addItem(menu, "previousPage", this::previousPage);
        addItem(menu, "nextPage", this::nextPage);
        addItem(menu, "lastPage", this::lastPage);
    }

    private static void addItem(JMenu menu, String key, Runnable r) {
        JMenuItem mi = new JMenuItem(ViewPanel.RESOURCES.getString(key));
        mi.addActionListener(e -> r.run());
        menu.add(mi);
    }

    /** Lets the user set the rows, the columns and what is shown with the structures. */
    public void showDisplayOptionsDialog() {
        // Spinners allow 1 to 100. Built from int values, the model holds Integers, which the
        // casts below rely on.
        JSpinner rows = new JSpinner(new SpinnerNumberModel(tableOptions.getMaxRows(), 1, 100, 1));
        JSpinner cols = new JSpinner(new SpinnerNumberModel(tableOptions.getMaxCols(), 1, 100, 1));
        JCheckBox names = new JCheckBox(ViewPanel.RESOURCES.getString("showNames"), tableOptions.isMolNameShown());
        JCheckBox smiles = new JCheckBox(ViewPanel.RESOURCES.getString("showSMILES"), tableOptions.isSMILESShown());
        JPanel p = new JPanel(new GridLayout(0, 2, 4, 4));
        p.add(new JLabel(ViewPanel.RESOURCES.getString("rows")));
        p.add(rows);
        p.add(new JLabel(ViewPanel.RESOURCES.getString("columns")));
        p.add(cols);
        p.add(names);
        p.add(smiles);
        int r = JOptionPane.showConfirmDialog(viewPanel, p, ViewPanel.RESOURCES.getString("displayOptions"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (r == JOptionPane.OK_OPTION) {
            applyDisplayOptions((Integer) rows.getValue(), (Integer) cols.getValue(),
                    names.isSelected(), smiles.isSelected());
        }
    }

    /** Sets the grid size and the label options together and redraws once. */
    public void applyDisplayOptions(int rows, int cols, boolean names, boolean smiles) {
        // The listener is off while the four setters each fire, so the cells are not rebuilt four
        // times. The finally block adds it back even if a setter throws.
        tableOptions.removePropertyChangeListener(this);
        try {
            tableOptions.setMaxRows(rows);
            tableOptions.setMaxCols(cols);
            tableOptions.setMolNameShown(names);
            tableOptions.setSMILESShown(smiles);
        } finally {
            tableOptions.addPropertyChangeListener(this);
        }
        // Redraws once, keeping firstIndex within the last page.
        showPage(firstIndex);
    }
}
