package beldetia.marvin.util;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

/**
 * A panel that an OLE container can embed: it gives its menu bar and tool bars to the host
 * and repaints on request.
 */
public interface OLEEmbeddable {
    JMenuBar getMainMenuBar();

    JToolBar getTopToolBar();

    JToolBar getBottomToolBar();

    JToolBar getLeftToolBar();

    JToolBar getRightToolBar();

    /**
     * Called by the host to redraw the whole panel.
     */
    void repaintAll();
}
