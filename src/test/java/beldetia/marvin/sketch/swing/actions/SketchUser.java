/*
 * Launches the Sketch program on its own thread, finds its window, and then acts on it the way a
 * user would, all through the Swing event thread. It chooses menu bar and canvas popup entries by
 * the texts on the path to them, and it sends synthetic mouse move, press, drag and release events
 * to the canvas at points computed from atom coordinates. The menu and popup actions end with an
 * empty invokeAndWait, so events queued during the click run before the call returns.
 * closingDialogs runs a step while a background thread disposes each showing JDialog and records
 * its title. The TemporaryFolder overload of start replaces user.home, and close puts the old
 * value back.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.Sketch;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MolAtom;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.rules.TemporaryFolder;

/**
 * Drives the Sketch program as a user: its menus, the popups of the canvas, mouse clicks on atoms.
 * Dialogs that open are closed at once and their titles kept.
 */
class SketchUser {

    /**
     * The first showing Sketch frame that start found.
     */
    final Sketch window;
    /**
     * Reached through the content pane, which must be an MSketchPane whose mol panel is a
     * SketchPanel; otherwise the constructor throws ClassCastException.
     */
    final SketchPanel panel;
    final SketchCanvas canvas;
    /**
     * Titles of the dialogs closed by closingDialogs, in the order they were seen. The closer
     * thread adds them under a lock on this list. After closingDialogs returns, the closer has
     * been joined, so a plain read sees every title.
     */
    final List<String> dialogs = new ArrayList<String>();
    /**
     * The user.home value from before start replaced it. It stays null for users made by
     * start(String), and close then leaves the property alone.
     */
    private String home;

    private SketchUser(Sketch window) {
        this.window = window;
        this.panel = (SketchPanel) ((MSketchPane) window.getContentPane()).getMolPanel();
        this.canvas = panel.getCanvas();
    }

    /** Starts the program as its main does, with the file. */
    static SketchUser start(String file) throws InterruptedException {
        // main runs on a new thread rather than the event thread, so this thread stays free to
        // poll. The loop checks Frame.getFrames up to 150 times, 100 ms apart, which is about 15
        // s. Any showing Sketch frame matches, including one left open from earlier.
        new Thread(() -> Sketch.main(new String[] {file})).start();
        for (int i = 0; i < 150; i++) {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof Sketch && f.isShowing()) {
                    return new SketchUser((Sketch) f);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the Sketch window opens");
    }

    /**
     * Starts the program on the file in a 1000x800 window, with a new home folder in tmp (the program
     * keeps the user's own menu layout there; the tests read the built-in one). close gives the
     * home back.
     */
    static SketchUser start(TemporaryFolder tmp, File file) throws Exception {
        String home = System.getProperty("user.home");
        // The old value is saved first so that close can restore it; the fresh folder gives the
        // program an empty home.
        System.setProperty("user.home", tmp.newFolder("home").getAbsolutePath());
        SketchUser user = start(file.getAbsolutePath());
        user.home = home;
        // The resize and validate run on the event thread and finish before start returns, so the
        // canvas has its final layout when the test computes points.
        SwingUtilities.invokeAndWait(() -> {
            user.window.setSize(1000, 800);
            user.window.validate();
        });
        return user;
    }

    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> window.dispose());
        // The dispose has already finished on the event thread before user.home is restored.
        if (home != null) {
            System.setProperty("user.home", home);
        }
    }

    /** Chooses a menu bar entry by the texts of the menus leading to it. */
    void menu(String... path) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JMenu m = null;
            // The loop does not break, so if two top-level menus share the text path[0], the last
            // one is used.
            for (int i = 0; i < window.getJMenuBar().getMenuCount(); i++) {
                if (path[0].equals(window.getJMenuBar().getMenu(i).getText())) {
                    m = window.getJMenuBar().getMenu(i);
                }
            }
            if (m == null) {
                throw new AssertionError("no menu " + path[0]);
            }
            // Labels from index 1 on are resolved inside the top menu by click.
            click(open(m), path, 1);
        });
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static MenuElement open(JMenu m) {
        // Selecting the menu fires its menu listeners. The popup is returned without ever being
        // shown.
        m.setSelected(true); // fills it, as opening it does
        m.setSelected(false);
        return m.getPopupMenu();
    }

    /**
     * At depth k, finds the first visible JMenuItem whose text equals path[k]. If that label is
     * the last one, the item must be enabled and is clicked with doClick(0), which has no press
     * delay; otherwise the search goes one level deeper. For example, menu("A", "B", "C") matches
     * "B" at k=1, opens it, and clicks "C" at k=2.
     */
    private static void click(MenuElement menu, String[] path, int k) {
        for (MenuElement e : menu.getSubElements()) {
            if (e instanceof JMenuItem && ((JMenuItem) e).isVisible()
                    && path[k].equals(((JMenuItem) e).getText())) {
                JMenuItem it = (JMenuItem) e;
                if (k + 1 == path.length) {
                    if (!it.isEnabled()) {
                        throw new AssertionError(path[k] + " is disabled");
                    }
                    it.doClick(0);
                } else {
                    // A plain item is passed on as its own MenuElement. Its sub-elements are
                    // empty, so any further label ends in the error below.
                    click(it instanceof JMenu ? open((JMenu) it) : it, path, k + 1);
                }
                return;
            }
        }
        // With no match, the error lists the text of every item, hidden ones included, for example
        // " [Copy] [Paste]".
        StringBuilder there = new StringBuilder();
        for (MenuElement e : menu.getSubElements()) {
            if (e instanceof JMenuItem) {
                there.append(" [").append(((JMenuItem) e).getText()).append(']');
            }
        }
        throw new AssertionError("no entry " + path[k] + " among" + there);
    }

    Point at(MolAtom a) {
        // Maps the atom's x and y through the editor painter to a canvas point; click, drag and
        // popup take such points.
        return panel.getEditor().getPainter().calcGP(a.getX(), a.getY(), 0);
    }

    /** Opens the popup of the canvas at the point, as a right click does, and chooses the entry. */
    void popup(Point p, String... path) throws Exception {
        // Sends a move and then a right-button press with popupTrigger set, both at p. The search
        // for the popup runs in a second invokeAndWait, after this event has been handled.
        SwingUtilities.invokeAndWait(() -> {
            long t = System.currentTimeMillis();
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, t, 0, p.x, p.y, 0, false));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, t + 1,
                    InputEvent.BUTTON3_DOWN_MASK, p.x, p.y, 1, true, MouseEvent.BUTTON3));
        });
        SwingUtilities.invokeAndWait(() -> {
            JPopupMenu pm = null;
            // Each window is searched in turn, because a popup may sit in its own window or inside
            // the frame. Only the first showing popup found is kept.
            for (Window w : Window.getWindows()) {
                pm = pm != null ? pm : findPopup(w);
            }
            if (pm == null) {
                throw new AssertionError("no popup");
            }
            // The popup is hidden before the entry is chosen; its items stay reachable through
            // getSubElements.
            pm.setVisible(false);
            // Matching starts at index 0 here, because there is no menu bar level.
            click(pm, path, 0);
        });
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static JPopupMenu findPopup(Component c) {
        // Depth-first search that returns the first JPopupMenu that is showing, or null.
        if (c instanceof JPopupMenu && c.isShowing()) {
            return (JPopupMenu) c;
        }
        if (c instanceof java.awt.Container) {
            for (Component x : ((java.awt.Container) c).getComponents()) {
                JPopupMenu p = findPopup(x);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    /** Clicks the left button at the point (in the current tool). */
    void click(Point p) throws Exception {
        // Sends move, press and release at one point with times t, t+1 and t+2. No MOUSE_CLICKED
        // event is dispatched here.
        SwingUtilities.invokeAndWait(() -> {
            long t = System.currentTimeMillis();
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, t, 0, p.x, p.y, 0, false));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, t + 1,
                    InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, t + 2, 0, p.x, p.y, 1,
                    false, MouseEvent.BUTTON1));
        });
    }

    /** Drags with the left button (in the current tool). */
    void drag(Point p, Point q) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            long t = System.currentTimeMillis();
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, t, 0, p.x, p.y, 0, false));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, t + 1,
                    InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
            // Ten drag steps; step k goes to p + (q - p) * k / 10 in integer arithmetic. For p.x=0
            // and q.x=25 the x values are 2, 5, 7, 10, 12, 15, 17, 20, 22, 25, so the last step
            // lands exactly on q.
            for (int k = 1; k <= 10; k++) {
                canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, t + 1 + k,
                        InputEvent.BUTTON1_DOWN_MASK, p.x + (q.x - p.x) * k / 10, p.y + (q.y - p.y) * k / 10,
                        0, false));
            }
            // The release at t+20 comes after the last drag event, which is at t+11.
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, t + 20, 0, q.x, q.y, 1,
                    false, MouseEvent.BUTTON1));
        });
    }

    /** Runs the step; a dialog it opens is closed and its title kept. */
    void closingDialogs(Step step) throws Exception {
        // A one-element array, so the closer lambda can read the flag that the finally block sets.
        final boolean[] done = new boolean[1];
        // Every 100 ms, records the title of each showing JDialog and disposes it later on the
        // event thread.
        Thread closer = new Thread(() -> {
            while (!done[0]) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        synchronized (dialogs) {
                            dialogs.add(((JDialog) w).getTitle());
                        }
                        SwingUtilities.invokeLater(() -> w.dispose());
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt ends the closer at once.
                    return;
                }
            }
        });
        closer.start();
        try {
            step.run();
            // The 300 ms wait, about three polls, catches dialogs that the step's events open
            // after run returns.
            Thread.sleep(300);
        } finally {
            // The closer is stopped and joined even when the step throws, so it never outlives
            // this call.
            done[0] = true;
            closer.join();
        }
    }

    /**
     * Like Runnable, but may throw checked exceptions.
     */
    interface Step {
        void run() throws Exception;
    }
}
