/*
 * Drives the sketcher through its Swing window. The program starts on its own thread with a
 * two-atom molfile, and the test polls for the window and for atom counts because loading and
 * editing finish asynchronously. Mouse gestures are built as AWT events and dispatched on the
 * event thread. After drawing, undo, redo, erasing, saving and reloading, the pane's molecule is
 * checked. The periodic table and preferences dialogs are opened through the sketcher's named
 * actions, and the modal preferences dialog needs a second thread to close it.
 */
package beldetia.marvin.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.Sketch;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sketcher program (job 11): the Sketch window opened with a file, bonds drawn with the mouse,
 * undo, saving and reading back, and the periodic table and preferences dialogs. Runs under Xvfb.
 */
public class MSketchPaneTest {

    /**
     * A V2000 molfile with a carbon and an oxygen 1.54 apart on the x axis, joined by one single
     * bond; the counts line declares two atoms and one bond.
     */
    private static final String MOLFILE = "\n  test\n\n"
        + "  2  1  0  0  0  0            999 V2000\n"
        + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.5400    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0  0  0  0\n"
        + "M  END\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Depth-first search of the component tree that returns the first instance of the type in
     * child order, or null when there is none.
     */
    private static <T> T find(Container c, Class<T> type) {
        for (Component x : c.getComponents()) {
            if (type.isInstance(x)) {
                return type.cast(x);
            }
            if (x instanceof Container) {
                T t = find((Container) x, type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Polls the open frames every 100 ms for at most 150 rounds, about 15 seconds, and returns
     * null if no showing Sketch frame appears.
     */
    private static Sketch waitForSketchWindow() throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof Sketch && f.isShowing()) {
                    return (Sketch) f;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Sleeps before each read, so at least one 100 ms pause always passes, and stops once the
     * count equals n or after 100 reads. The last count is returned, so a failed assertion shows
     * the number actually seen. Starting at -1 makes sure the loop is entered even when n is 0.
     */
    private static int waitForAtoms(MSketchPane pane, int n) throws InterruptedException {
        int count = -1;
        for (int i = 0; i < 100 && count != n; i++) {
            Thread.sleep(100);
            count = pane.getMol().getAtomCount();
        }
        return count;
    }

    /** Presses, drags and releases the left button on the canvas, as a user drawing a bond. */
    private static void drag(final SketchCanvas c, final int x0, final int y0, final int x1, final int y1)
            throws Exception {
        // All events are dispatched inside one invokeAndWait, so the whole gesture is handled in
        // order on the event thread before drag returns. The ten drag steps interpolate linearly:
        // going from x 100 to 160, step 5 lands on 130.
        SwingUtilities.invokeAndWait(() -> {
            long t = System.currentTimeMillis();
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, t, 0, x0, y0, 0, false));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t + 1,
                    InputEvent.BUTTON1_DOWN_MASK, x0, y0, 1, false, MouseEvent.BUTTON1));
            for (int k = 1; k <= 10; k++) {
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, t + 1 + k,
                        InputEvent.BUTTON1_DOWN_MASK, x0 + (x1 - x0) * k / 10, y0 + (y1 - y0) * k / 10,
                        0, false));
            }
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t + 20, 0, x1, y1, 1, false,
                    MouseEvent.BUTTON1));
        });
    }

    @Test
    public void sketchStartsWithFileDrawsBondSavesAndReadsBack() throws Exception {
        File in = tmp.newFile("in.mol");
        Files.write(in.toPath(), MOLFILE.getBytes(StandardCharsets.US_ASCII));
        // Started on its own thread so this thread can keep polling for the window while the
        // program loads the file.
        Thread main = new Thread(() -> Sketch.main(new String[] {in.getAbsolutePath()}));
        main.start();
        Sketch window = waitForSketchWindow();
        assertNotNull("the Sketch window opens", window);
        try {
            MSketchPane pane = (MSketchPane) window.getContentPane();
            JMenuBar mb = window.getJMenuBar();
            assertNotNull("the window has the sketcher's menus", mb);
            assertEquals("File", mb.getMenu(0).getText());
            assertEquals("the file is read", 2, waitForAtoms(pane, 2));

            SketchPanel panel = (SketchPanel) pane.getMolPanel();
            SketchCanvas canvas = panel.getCanvas();
            int w = canvas.getWidth();
            int h = canvas.getHeight();
            // the default tool draws single bonds: a drag in an empty place adds two atoms
            drag(canvas, w / 6, h - 40, w / 6 + 60, h - 40);
            assertEquals(4, waitForAtoms(pane, 4));
            Molecule m = pane.getMol();
            assertEquals(2, m.getBondCount());
            assertEquals(1, m.getBond(1).getType());
            // Bond 1 is the drawn one; its first atom having only one bond shows that the new pair
            // is not joined to the file's atoms.
            assertEquals("the drawn atoms keep their bond", 1, m.getBond(1).getAtom1().getBondCount());
            // in the bond tool the atom under the pointer is where the next press acts
            final java.awt.Point o = panel.getEditor().getPainter().calcGP(m.getAtom(1).getX(), m.getAtom(1).getY(), 0);
            // A plain move with no button held, to the canvas point the painter computes for atom
            // 1.
            SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED,
                    System.currentTimeMillis(), 0, o.x, o.y, 0, false)));
            assertTrue(panel.getEditor().getPointedObject() instanceof beldetia.marvin.sketch.AtomPO);

            // undo takes the bond back, redo brings it again
            SwingUtilities.invokeAndWait(() -> panel.doUndo());
            assertEquals(2, waitForAtoms(pane, 2));
            SwingUtilities.invokeAndWait(() -> panel.doRedo());
            assertEquals(4, waitForAtoms(pane, 4));

            // the eraser removes the clicked bond
            final Action erase = panel.getGUIModule().getActions().getAction("eraseMode");
            SwingUtilities.invokeAndWait(() -> erase.actionPerformed(null));
            // A press and release at the same point, 30 pixels into the 60-pixel drawn bond, act
            // as a click at its middle.
            drag(canvas, w / 6 + 30, h - 40, w / 6 + 30, h - 40);
            assertEquals(1, pane.getMol().getBondCount());
            SwingUtilities.invokeAndWait(() -> panel.doUndo());
            assertEquals(4, waitForAtoms(pane, 4));
            m = pane.getMol();

            File out = new File(tmp.getRoot(), "out.mol");
            panel.saveMolfile(out, "mol", "save", m, panel.getEditor().getPainter(), false, false);
            assertTrue("the drawing is saved", out.length() > 0);

            // A fresh pane reads the saved file, so the round trip does not depend on the open
            // window's state.
            MSketchPane copy = new MSketchPane();
            copy.setMol(out, null);
            assertEquals("the saved drawing reads back", 4, waitForAtoms(copy, 4));
            assertEquals(2, copy.getMol().getBondCount());

            // the periodic table: choosing nitrogen makes it the atom to draw
            final Action periodic = panel.getGUIModule().getActions().getAction("periodicTable");
            SwingUtilities.invokeAndWait(() -> periodic.actionPerformed(null));
            assertTrue(panel.isPeriodicSystemVisible());
            // Every open window is scanned, and the last showing dialog titled Periodic Table is
            // kept.
            JDialog table = null;
            for (Window win : Window.getWindows()) {
                if (win instanceof JDialog && win.isShowing() && "Periodic Table".equals(((JDialog) win).getTitle())) {
                    table = (JDialog) win;
                }
            }
            assertNotNull(table);
            final javax.swing.JToggleButton n = findNamed(table.getContentPane(), "N");
            SwingUtilities.invokeAndWait(() -> n.doClick());
            // Clicking N changes the sketch mode's molecule, whose atom 0 then has atomic number
            // 7, nitrogen.
            assertEquals(7, panel.getEditor().getSketchMode().getMol().getAtom(0).getAtno());
            SwingUtilities.invokeAndWait(() -> panel.setPeriodicSystemVisible(false));

            // the preferences dialog is modal: it is closed as soon as it shows
            final Action prefs = panel.getGUIModule().getActions().getAction("preferences");
            // A one-element array lets the closer lambda report back, since a lambda can capture
            // only effectively final locals.
            final boolean[] shown = new boolean[1];
            // The action blocks inside invokeAndWait until the modal dialog closes. This thread
            // therefore polls every 100 ms for up to about 10 seconds, sets the flag and disposes
            // the dialog on the event thread.
            Thread closer = new Thread(() -> {
                for (int i = 0; i < 100 && !shown[0]; i++) {
                    for (Window win : Window.getWindows()) {
                        if (win instanceof JDialog && win.isShowing()
                                && "Preferences".equals(((JDialog) win).getTitle())) {
                            shown[0] = true;
                            SwingUtilities.invokeLater(() -> win.dispose());
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
            closer.start();
            SwingUtilities.invokeAndWait(() -> prefs.actionPerformed(null));
            // The join is bounded, so a dialog that never shows cannot stall the test, and the
            // unset flag then fails the assertion.
            closer.join(15000);
            assertTrue("the preferences dialog opens", shown[0]);
        } finally {
            SwingUtilities.invokeAndWait(() -> window.dispose());
        }
    }

    /**
     * Works like find but matches toggle buttons by component name, which is how the periodic
     * table's element buttons are picked out.
     */
    private static javax.swing.JToggleButton findNamed(Container c, String name) {
        for (Component x : c.getComponents()) {
            if (x instanceof javax.swing.JToggleButton && name.equals(x.getName())) {
                return (javax.swing.JToggleButton) x;
            }
            if (x instanceof Container) {
                javax.swing.JToggleButton b = findNamed((Container) x, name);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
