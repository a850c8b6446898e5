package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Zoom window showing one cell of the viewer, with a status line for multi-page documents.
 */
public class MViewFrame extends JFrame implements CallbackIface {
    private static final long serialVersionUID = 1L;
    private final ViewCanvas canvas;
    private final JLabel status = new JLabel(" ");

    public MViewFrame(final ViewHandler handler, ViewCanvas canvas, String title) {
        // A null or empty title falls back to "MarvinView".
        super(title == null || title.length() == 0 ? "MarvinView" : title);
        this.canvas = canvas;
        canvas.setViewFrame(this);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(canvas, BorderLayout.CENTER);
        getContentPane().add(status, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // DISPOSE_ON_CLOSE is what delivers windowClosed; a window that is only hidden never fires
        // it, so the handler would not be told.
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                handler.setWinmode(0, MViewFrame.this.canvas.getCellIndex());
            }
        });
        // Filled in before pack so the window is sized to fit the page text.
        updateStatusBarSettings();
        pack();
    }

    /** Shows the selected page of a multi-page document in the status line. */
    public void updateStatusBarSettings() {
        MDocument doc = canvas.getDocument();
        if (doc != null && doc.getPageSettings().isMultiPageEnabled()) {
            PageSettings ps = doc.getPageSettings();
            // The selected page is zero-based: a 2 x 3 grid with page 0 selected reads "Page 1 /
            // 6".
            status.setText("Page " + (ps.getSelectedPage() + 1) + " / " + (ps.getColumnCount() * ps.getRowCount()));
        } else {
            // A single space keeps the label's height, so the window does not shrink.
            status.setText(" ");
        }
    }

    /** The canvas shown in this window. */
    public ViewCanvas getCanvas() {
        return canvas;
    }

    /** Rotation start/stop requests from the canvas; the panel turns this window's canvas with its cell, so none apply. */
    public Object callback(String method, Object arg) {
        return null;
    }
}
