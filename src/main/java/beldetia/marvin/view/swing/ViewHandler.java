package beldetia.marvin.view.swing;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Lays out the cells of a ViewPanel: a grid of ViewCanvases, each with its label under it, and
 * keeps the detached zoom windows of the cells.
 */
public class ViewHandler {

    private final ViewPanel viewPanel;
    private final JPanel grid = new JPanel();
    private ViewCanvas[] canvases = new ViewCanvas[0];
    /**
     * Zoom windows by document index. An entry goes when the window is closed, through
     * setWinmode(0, i) or frameClosed.
     */
    private final Map<Integer, MViewFrame> frames = new HashMap<Integer, MViewFrame>();
    /**
     * getWinScale returns -1 for an index with no saved scale.
     */
    private final Map<Integer, Double> winScales = new HashMap<Integer, Double>();
    private int borderWidth = 0;
    private Dimension cellSize = new Dimension(200, 200);

    public ViewHandler(ViewPanel vp) {
        viewPanel = vp;
        grid.setOpaque(false);
    }

    public JPanel getComponent() { return grid; }
    public ViewCanvas[] getCanvases() { return canvases; }
    public void setBorderWidth(int w) { borderWidth = w; }
    /** Size of one structure cell in the grid. */
    public Dimension getCellSize() { return cellSize; }
    public void setCellSize(Dimension d) { cellSize = d; }

    /** The canvas showing document i, or null if it is not on the page. */
    public ViewCanvas getCanvas(int i) {
        // Only the canvases of the current page are searched, so an index off the page gives null.
        for (ViewCanvas c : canvases) {
            if (c.getCellIndex() == i) {
                return c;
            }
        }
        return null;
    }

    /** Rebuilds the grid for the current page of the table. */
    public void layoutCells() {
        TableSupport ts = viewPanel.getTableSupport();
        TableOptions to = ts.getTableOptions();
        int rows = to.getRowCount(), cols = to.getColumnCount();
        int count = ts.getDocCount();
        // Total count, not those left from first: 3 documents on 4 x 4 give 1 x 3, 6 give 2 x 4.
        // No documents give 1 x 1. A short last page keeps the full grid.
        if (count < rows * cols) { // rows and columns are maximums: fewer documents, smaller grid
            cols = Math.max(1, Math.min(cols, count));
            rows = Math.max(1, (count + cols - 1) / cols);
        }
        for (ViewCanvas c : canvases) {
            // Old canvases are unhooked before they are dropped, so listeners no longer reach
            // them.
            c.removeFromListeners();
        }
        grid.removeAll();
        grid.setLayout(new GridLayout(rows, cols, borderWidth, borderWidth));
        int first = ts.getFirstIndex();
        // Cells that get a canvas: the rest of the documents, at most one page. 10 documents from
        // first = 8 on a 16-cell page give 2.
        int n = Math.max(0, Math.min(rows * cols, ts.getDocCount() - first));
        if (ts.getDocCount() == 0) {
            // That one canvas has index first and a null document.
            n = 1; // one empty cell shows "no molecule found"
        }
        canvases = new ViewCanvas[n];
        boolean labels = to.isMolNameShown() || to.isSMILESShown() || to.isFieldsShown();
        // Every grid slot gets a panel; empty ones fill the GridLayout so the filled cells keep
        // their places.
        for (int k = 0; k < rows * cols; k++) {
            JPanel cell = new JPanel(new BorderLayout());
            cell.setBackground(viewPanel.getBackground());
            if (k < n) {
                int i = first + k;
                // Each cell has its own painter built on the shared painterCommon settings.
                MolPainter p = new MolPainter(viewPanel.painterCommon);
                p.setAtomSize(viewPanel.getAtomsize());
                p.setCentralized(true);
                ViewCanvas vc = new ViewCanvas(viewPanel, null, p, i);
                vc.setDocument(ts.getDocument(i), p, i);
                setCenter(vc, ts.getDocument(i));
                vc.setReqSize(cellSize);
                canvases[k] = vc;
                cell.add(vc, BorderLayout.CENTER);
                if (labels) {
                    JLabel l = new JLabel(ts.getLabel(i), SwingConstants.CENTER);
                    l.setOpaque(true);
                    Color bg = viewPanel.getMolbg();
                    l.setBackground(bg);
                    // Text is white when the sum of the red, green and blue of the background is
                    // below 384 (an average below 128), else black.
                    l.setForeground(bg.getRed() + bg.getGreen() + bg.getBlue() < 384 ? Color.white : Color.black);
                    cell.add(l, BorderLayout.SOUTH);
                }
                cell.setBorder(BorderFactory.createLineBorder(viewPanel.getBackground(), borderWidth));
            }
            grid.add(cell);
        }
        grid.revalidate();
        grid.repaint();
    }

    /** Structures turn (mouse, spin) around the centre of their atoms. */
    private static void setCenter(ViewCanvas vc, MDocument doc) {
        Molecule m = doc != null ? doc.getPrimaryMolecule() : null;
        // A structure without atoms keeps the canvas's own centre.
        if (m != null && m.getAtomCount() > 0) {
            vc.setCenter(m.calcCenter());
        }
    }

    /** The zoom window of cell i, or null. */
    public MViewFrame getFrame(int i) {
        return frames.get(Integer.valueOf(i));
    }

    /** Opens (mode 1) or closes (mode 0) the zoom window of document i. */
    public void setWinmode(int mode, int i) {
        MViewFrame f = getFrame(i);
        // Mode 0 with no open window does nothing.
        if (mode == 0) {
            if (f != null) {
                frames.remove(Integer.valueOf(i));
                f.dispose();
            }
            return;
        }
        // An open window is reused, only shown and raised.
        if (f == null) {
            MolPainter p = new MolPainter(viewPanel.painterCommon);
            p.setAtomSize(viewPanel.getAtomsize());
            p.setCentralized(true);
            // the document is set at once, so that the window gets its size from the structure
            ViewCanvas vc = new ViewCanvas(viewPanel, viewPanel.getDocument(i), p, i);
            setCenter(vc, viewPanel.getDocument(i));
            vc.setReqSize(cellSize);
            // the window opens at about twice the cell size, with the structure fitted into it
            p.setBoundsFor(viewPanel.getDocument(i));
            // The target is twice the cell: a 200 x 200 cell gives a 400 x 400 fit.
            vc.setReqScale(p.maxScale(new Dimension(2 * cellSize.width, 2 * cellSize.height)));
            vc.setWinmode(1);
            f = new MViewFrame(this, vc, viewPanel.getTableSupport().getLabel(i));
            frames.put(Integer.valueOf(i), f);
        }
        f.setVisible(true);
        f.toFront();
    }

    void frameClosed(int i) {
        frames.remove(Integer.valueOf(i));
    }

    public void setWinScale(int i, double mag) {
        winScales.put(Integer.valueOf(i), Double.valueOf(mag));
    }

    public double getWinScale(int i) {
        Double d = winScales.get(Integer.valueOf(i));
        return d != null ? d.doubleValue() : -1;
    }
}
