/*
 * Checks popup and menu entries of one Sketch program by choosing them at screen points worked out
 * for atoms and drawn objects. The program is started once for the class on a butane file and
 * closed after all tests. Tests that need a fresh structure call openButane, which loads a newly
 * named copy of the butane molfile, waits for its 4 atoms and returns to the rectangle select
 * tool. choose and attachDataOkEnabled deal with entries that may fail or open a dialog, and
 * report the outcome as a string or a flag. The last test needs no program: it writes a ring
 * strain checker's settings to XML and reads them back.
 */
package beldetia.marvin.sketch.swing.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import beldetia.checkers.RingStrainErrorChecker;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.checkers.runner.configuration.writer.XMLBasedConfigurationWriter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MRectangle;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Menu and popup entries of the Sketch program that act on the object they were chosen for, chosen
 * as a user does; runs under Xvfb.
 */
public class SketchPopupEntriesTest {

    /** Butane: atom 0 and 3 the ends, 1 and 2 in the chain. */
    private static final String BUTANE = "\n  test\n\n"
        + "  4  3  0  0  0  0            999 V2000\n"
        + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.3300    0.7700    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    2.6600    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    3.9900    0.7700    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\n  3  4  1  0  0  0  0\n"
        + "M  END\n";

    /**
     * Shared by all tests; the start file and every butane copy are written here.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One program for the whole class, so each test starts from what the one before it left; tests
     * that depend on the structure reopen butane first.
     */
    private static SketchUser user;
    @BeforeClass
    public static void startSketch() throws Exception {
        user = SketchUser.start(tmp, write("start.mol"));
    }

    @AfterClass
    public static void closeSketch() throws Exception {
        user.close();
    }

    /**
     * Always writes the butane text, whatever the name; openButane passes a new name on each call.
     */
    private static File write(String name) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), BUTANE.getBytes(StandardCharsets.US_ASCII));
        return f;
    }

    /** Opens butane, as File > Open does, in the select tool. */
    private static Molecule openButane() throws Exception {
        ((MSketchPane) user.window.getContentPane()).setMol(write("t" + System.nanoTime() + ".mol"), null);
        // The file name carries nanoTime, so each call writes a new file. The loop waits up to
        // about ten seconds for 4 atoms, and the assert below fails if they never appear.
        for (int i = 0; i < 100 && user.panel.getMol().getAtomCount() != 4; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500); // the panel lays the structure out after reading it
        selectTool();
        assertEquals(4, user.panel.getMol().getAtomCount());
        return user.panel.getMol();
    }

    /**
     * Runs the rectangle select action on the event thread; tests call it after opening butane and
     * after inserting shapes.
     */
    private static void selectTool() throws Exception {
        SwingUtilities.invokeAndWait(() -> user.panel.getGUIModule().getActions()
                .getAction("rectangleSelectMode").actionPerformed(null));
    }

    /** Chooses the popup entry; what was wrong, or "chosen". */
    private static String choose(Point p, String... path) throws Exception {
        // Stays "chosen" unless popup throws; in that case the text of the exception's cause is
        // returned, and the atom test searches that text for the missing-entry message.
        String[] r = {"chosen"};
        user.closingDialogs(() -> {
            try {
                user.popup(p, path);
            } catch (Exception e) {
                r[0] = String.valueOf(e.getCause());
            }
        });
        return r[0];
    }

    @Test
    public void atomPopupActsOnItsAtom() throws Exception {
        Molecule m = openButane();
        MolAtom end = m.getAtom(0);
        // Choosing R1 sets the end atom's atomic number to the R-group value, and Off sets it back
        // to carbon's 6.
        user.popup(user.at(end), "R-group", "R1");
        assertEquals(MolAtom.RGROUP, end.getAtno());
        user.popup(user.at(end), "R-group", "Off");
        assertEquals("Off takes the R-group off", 6, end.getAtno());
        // a link node needs two bonds: the end atom has no Link Node menu, the chain atom has
        String r = choose(user.at(end), "Link Node", "None");
        assertTrue(r, r.contains("no entry Link Node"));
        // L1-3 on the chain atom sets its maximum repetitions to 3.
        user.popup(user.at(m.getAtom(1)), "Link Node", "L1-3");
        assertEquals(3, m.getAtom(1).getMaxRepetitions());
        // Delete removes the atom the popup is for
        MolAtom other = m.getAtom(3);
        // The atom count must drop from 4 to 3, and the atom removed must be the one the popup was
        // opened on.
        user.popup(user.at(other), "Delete");
        assertEquals(3, m.getAtomCount());
        assertFalse(m.contains(other));
    }

    @Test
    public void objectPopupAtARectangleHandleOrCornerActsOnTheRectangle() throws Exception {
        openButane();
        MDocument doc = user.panel.getEditor().getDocument();
        int n = doc.getObjectCount();
        // Each shape is drawn by a drag in screen points after choosing it from Insert; the
        // document must gain exactly 2 objects.
        user.menu("Insert", "Rectangle");
        user.drag(new Point(300, 450), new Point(500, 600));
        user.menu("Insert", "Ellipse");
        user.drag(new Point(350, 500), new Point(550, 650));
        selectTool();
        assertEquals(n + 2, doc.getObjectCount());
        // The new objects follow the n already present, in the order they were drawn.
        MRectangle rect = (MRectangle) doc.getObject(n);
        MObject ellipse = doc.getObject(n + 1);
        // just beside the handle in the middle of its left edge
        DPoint3 h = rect.getRectPointLocation(7);
        // calcGP maps the handle's model coordinates to the screen point at which the popup is
        // opened.
        Point p = user.panel.getEditor().getPainter().calcGP(h.x, h.y, 0);
        p.translate(2, 0);
        user.popup(p, "Bring to Front");
        // Stacking is read from each object's index in getAllObjects: Bring to Front must put the
        // rectangle after the ellipse, and Send to Back before it.
        assertTrue(doc.getAllObjects().indexOf(rect) > doc.getAllObjects().indexOf(ellipse));
        user.popup(p, "Send to Back");
        assertTrue(doc.getAllObjects().indexOf(rect) < doc.getAllObjects().indexOf(ellipse));
        // just beside its top left corner, a plain point of the rectangle
        DPoint3 c = rect.getRectPointLocation(0);
        Point q = user.panel.getEditor().getPainter().calcGP(c.x, c.y, 0);
        q.translate(2, 2);
        user.popup(q, "Bring to Front");
        assertTrue(doc.getAllObjects().indexOf(rect) > doc.getAllObjects().indexOf(ellipse));
        // Remove Object at the same point must take the rectangle out of the document.
        user.popup(q, "Remove Object");
        assertFalse(doc.getAllObjects().contains(rect));
    }

    /** Opens Structure > Attach Data, gives a value and tells whether OK can be chosen. */
    private static boolean attachDataOkEnabled() throws Exception {
        // The menu is chosen on a separate thread so that this thread can look for the dialog in
        // the meantime; it polls for up to ten seconds for a showing JDialog titled Attach Data.
        Thread opener = new Thread(() -> {
            try {
                user.menu("Structure", "Attach Data...");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        opener.start();
        JDialog[] dialog = new JDialog[1];
        for (int i = 0; i < 100 && dialog[0] == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && "Attach Data".equals(((JDialog) w).getTitle())) {
                    dialog[0] = (JDialog) w;
                }
            }
        }
        assertNotNull("the Attach Data dialog opens", dialog[0]);
        boolean[] ok = new boolean[1];
        // On the event thread, a value goes into the first cell of the dialog's first table and
        // that row is selected. OK's enabled state is then read, and the dialog is disposed
        // without OK being pressed.
        SwingUtilities.invokeAndWait(() -> {
            JTable values = find(dialog[0], JTable.class);
            values.setValueAt("abc", 0, 0);
            values.setRowSelectionInterval(0, 0);
            ok[0] = okButton(dialog[0]).isEnabled();
            dialog[0].dispose();
        });
        // Waits at most five seconds for the menu thread, then returns the flag either way.
        opener.join(5000);
        return ok[0];
    }

    /**
     * Depth-first search below c for the first JButton labelled OK; a match inside a child
     * container is searched for again to return it, and null means there is none.
     */
    private static JButton okButton(Container c) {
        for (Component x : c.getComponents()) {
            if (x instanceof JButton && "OK".equals(((JButton) x).getText())) {
                return (JButton) x;
            }
            if (x instanceof Container && okButton((Container) x) != null) {
                return okButton((Container) x);
            }
        }
        return null;
    }

    /**
     * Depth-first search below c, not c itself, for the first component of the type, built the
     * same way as okButton.
     */
    private static <T> T find(Container c, Class<T> type) {
        for (Component x : c.getComponents()) {
            if (type.isInstance(x)) {
                return type.cast(x);
            }
            if (x instanceof Container && find((Container) x, type) != null) {
                return find((Container) x, type);
            }
        }
        return null;
    }

    @Test
    public void attachDataIsRefusedOnAnEmptySketch() throws Exception {
        openButane();
        // With butane open, OK becomes enabled; after Clear Desk leaves 0 atoms, the same steps
        // must leave it disabled.
        assertTrue("a value for the molecule can be attached", attachDataOkEnabled());
        user.menu("File", "New", "Clear Desk");
        assertEquals(0, user.panel.getEditor().getMol().getAtomCount());
        assertFalse("on an empty sketch OK stays disabled", attachDataOkEnabled());
    }

    @Test
    public void helpContentsShowsTheHelpPage() throws Exception {
        user.menu("Help", "Help Contents");
        String[] text = {""};
        // Polls every 100 ms for up to about five seconds, reading the editor pane of any showing
        // frame titled Help, until the text contains Viewer.
        for (int i = 0; i < 50 && !text[0].contains("Viewer"); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                for (Frame f : Frame.getFrames()) {
                    if (f.isShowing() && "Help".equals(f.getTitle())) {
                        text[0] = find(f, JEditorPane.class).getText();
                    }
                }
            });
        }
        assertTrue("a help window shows the page: " + text[0], text[0].contains("Sketcher") && text[0].contains("Viewer"));
        // Disposes every Help frame, showing or not, so none stays open in the program the other
        // tests share.
        SwingUtilities.invokeAndWait(() -> {
            for (Frame f : Frame.getFrames()) {
                if ("Help".equals(f.getTitle())) {
                    f.dispose();
                }
            }
        });
    }

    @Test
    public void ringStrainCheckerSettingsAreKeptInTheConfiguration() throws Exception {
        // Two detection options are switched off before writing; read back, both must still be
        // off, while cumulated double bonds, left as they were, must read back on.
        RingStrainErrorChecker checker = new RingStrainErrorChecker();
        checker.setDetectTransDoubleBonds(false);
        checker.setDetectTripleBonds(false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The configuration is written to an in-memory stream and read straight back, with the
        // single checker at index 0.
        new XMLBasedConfigurationWriter().writeConfiguration(Collections.<StructureChecker>singletonList(checker), out);
        List<StructureChecker> read = new XMLBasedConfigurationReader(
                new ByteArrayInputStream(out.toByteArray())).getCheckerList();
        RingStrainErrorChecker back = (RingStrainErrorChecker) read.get(0);
        assertFalse(back.isDetectTransDoubleBonds());
        assertTrue(back.isDetectCumulatedDoubleBonds());
        assertFalse(back.isDetectTripleBonds());
    }
}
