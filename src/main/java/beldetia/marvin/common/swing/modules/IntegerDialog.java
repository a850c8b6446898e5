/*
 * Asks for a one-based page number and shows that page of a multipage document. "setDocument",
 * "setSketchPanel" and "setSketchCanvas" must all come before "show". The page count is the grid
 * size of the document's page settings, and an input outside it shows the pages error dialog
 * instead.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * "Go to page" dialog of the sketcher (loaded as "common.swing.IntegerDialog"): asks a page
 * number of the multi-page document and shows that page. Commands: setDocument,
 * setSketchPanel, setSketchCanvas, show.
 */
public class IntegerDialog implements CallbackIface {
    private MDocument document;
    private SketchPanel panel;
    private Component canvas;

    public Object callback(String method, Object arg) {
        if (method.equals("setDocument")) {
            document = (MDocument) arg;
        } else if (method.equals("setSketchPanel")) {
            panel = (SketchPanel) arg;
        } else if (method.equals("setSketchCanvas")) {
            canvas = (Component) arg;
        } else if (method.equals("show")) {
            show();
        }
        return null;
    }

    private void show() {
        PageSettings ps = document.getPageSettings();
        // Pages are laid out in a grid, so the count is columns times rows. For example, 2 columns
        // and 3 rows give 6 pages, offered as 1-6.
        int n = ps.getColumnCount() * ps.getRowCount();
        // The prompt is prefilled with the current page; the stored index is zero-based, so index
        // 0 shows as "1".
        String s = JOptionPane.showInputDialog(panel, "Go to page (1-" + n + "):", String.valueOf(ps.getSelectedPage() + 1));
        // The input dialog returns null when it is cancelled or closed, and nothing changes then.
        if (s == null) {
            return;
        }
        int page;
        try {
            page = Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            // Text that is not a number becomes 0, which the range check below rejects like any
            // other out-of-range page.
            page = 0;
        }
        if (page < 1 || page > n) {
            PagesActions.showErrorMessageDialog(canvas);
            return;
        }
        // The page is converted back to a zero-based index, then centred and repainted.
        ps.setSelectedPage(page - 1);
        panel.centraliseSelectedPage(ps);
        canvas.repaint();
    }
}
