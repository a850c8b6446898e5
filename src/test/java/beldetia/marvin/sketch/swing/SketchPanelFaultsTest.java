/*
 * Starts the Sketch program through its main method on a thread of its own, waits for its showing
 * window, and then drives the sketcher's named actions, mouse events and dialogs as a user would.
 * Calls that change the program run on the event thread: invokeAndWait when the step returns at
 * once, and invokeLater when it may open a modal dialog, which answer then finds by its title and
 * handles. Each test must first call open, openFile or openEthanol, because these set window and
 * panel, which every other helper reads. Exceptions thrown on any thread are collected during the
 * test, and the test fails on them only after the window has been disposed.
 */
package beldetia.marvin.sketch.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.Sketch;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.swing.MoleculeViewer;
import beldetia.marvin.sketch.swing.templates.TemplatePresentationModel;
import beldetia.marvin.sketch.templates.TemplateSet;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Faults of the sketcher program: clean 2D, the docked tool bars, Preferences, Attach
 * Data, the template library, Structure > Group, the window title and the record preview. Each test
 * uses the Sketch window as the program opens it. Runs under Xvfb.
 */
public class SketchPanelFaultsTest {

    /**
     * Gives each test its own folder for input files, so file names can be reused across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled by the default uncaught exception handler. close compares it with "[]", so any
     * exception recorded during the test fails it.
     */
    private final List<Throwable> edtErrors = new ArrayList<Throwable>();
    /**
     * Null until find sees the showing window, so close has nothing to dispose when a test fails
     * before then.
     */
    private Sketch window;
    /**
     * The molecule panel inside window's content pane. action and every molecule lookup go through
     * it.
     */
    private SketchPanel panel;

    @Before
    public void catchEdtErrors() {
        // Exceptions on the event thread do not reach the test thread, so they are recorded here.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> edtErrors.add(e));
    }

    @After
    public void close() throws Exception {
        // Disposing comes before the assertion, so the window is closed even when the test fails
        // on recorded exceptions.
        if (window != null) {
            SwingUtilities.invokeAndWait(() -> window.dispose());
        }
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals("no exception on the event thread", "[]", edtErrors.toString());
    }

    private void open(String... args) throws Exception {
        // main runs off the test thread, so the test can go on polling for the window and
        // answering any dialog that the start shows.
        new Thread(() -> Sketch.main(args)).start();
        find();
    }

    private void find() throws Exception {
        // Checks every 100 ms, up to 150 times (about 15 s). If more than one showing Sketch frame
        // is present, the last one in getFrames order is kept.
        for (int i = 0; i < 150 && window == null; i++) {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof Sketch && f.isShowing()) {
                    window = (Sketch) f;
                }
            }
            Thread.sleep(100);
        }
        assertNotNull("the Sketch window opens", window);
        // Expects the content pane to be an MSketchPane whose molecule panel is a SketchPanel. Any
        // other type throws ClassCastException.
        panel = (SketchPanel) ((MSketchPane) window.getContentPane()).getMolPanel();
    }

    private Action action(String name) {
        return panel.getGUIModule().getActions().getAction(name);
    }

    /**
     * Walks c's descendants depth first, not c itself, and adds matches in visiting order. get(0)
     * in the tests is therefore the first match in component order.
     */
    private static <T extends Component> List<T> all(Container c, Class<T> type, List<T> into) {
        for (Component x : c.getComponents()) {
            if (type.isInstance(x)) {
                into.add(type.cast(x));
            }
            // Swing components are Containers too, so a match is also searched for nested
            // children.
            if (x instanceof Container) {
                all((Container) x, type, into);
            }
        }
        return into;
    }

    private static <T extends Component> List<T> all(Container c, Class<T> type) {
        return all(c, type, new ArrayList<T>());
    }

    /**
     * Needs an exact text match and returns the first one found. It returns null when there is
     * none, so a caller's doClick then throws NullPointerException.
     */
    private static AbstractButton button(Container c, String text) {
        for (AbstractButton b : all(c, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        return null;
    }

    /** Waits for the showing dialog of the title and runs answer with it on the event thread. */
    private static void answer(String title, Consumer<JDialog> answer) throws Exception {
        // Polls every 100 ms for about 10 s and handles only the first matching dialog.
        // invokeAndWait rethrows a failure inside answer, wrapped in InvocationTargetException, so
        // a failed check fails the test.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    SwingUtilities.invokeAndWait(() -> answer.accept((JDialog) w));
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }

    /** Starts the action on the event thread without waiting: it may open a modal dialog. */
    private static void start(Action a) {
        // invokeAndWait would block the test thread until a modal dialog closed, and answer could
        // then never run. The event passed is null, so the actions must accept a null event.
        SwingUtilities.invokeLater(() -> a.actionPerformed(null));
    }

    private static void idle() throws Exception {
        // An empty task on the event thread returns only after every event queued before it has
        // been handled.
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static void drag(SketchCanvas c, int x0, int y0, int x1, int y1) throws Exception {
        // All events are dispatched in one task, so no other event can come between them.
        SwingUtilities.invokeAndWait(() -> {
            long t = System.currentTimeMillis();
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, t, 0, x0, y0, 0, false));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t + 1,
                    InputEvent.BUTTON1_DOWN_MASK, x0, y0, 1, false, MouseEvent.BUTTON1));
            // Ten drag steps at even fractions, rounded down by integer division. For example, a
            // drag from 100,100 to 160,130 passes 106,103 at k = 1 and ends at 160,130.
            for (int k = 1; k <= 10; k++) {
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, t + 1 + k, InputEvent.BUTTON1_DOWN_MASK,
                        x0 + (x1 - x0) * k / 10, y0 + (y1 - y0) * k / 10, 0, false));
            }
            // The release carries no button mask, because the button is no longer down at that
            // point.
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t + 20, 0, x1, y1, 1, false,
                    MouseEvent.BUTTON1));
        });
    }

    /** Opens the Sketch window with ethanol and waits until it is read. */
    private void openEthanol() throws Exception {
        open(molfile().getAbsolutePath());
        // Waits up to about 5 s for the file's atoms, then half a second and an event-thread flush
        // so work after the load has finished.
        for (int i = 0; i < 50 && panel.getMol().getAtomCount() == 0; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        idle();
        assertEquals(3, panel.getMol().getAtomCount());
    }

    private File molfile() throws Exception {
        // newFile fails if the name already exists in the folder, so a test may call this only
        // once. The molfile holds C, C and O joined by two single bonds.
        File f = tmp.newFile("ethanol.mol");
        Files.write(f.toPath(), ("\n  test\n\n"
            + "  3  2  0  0  0  0            999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.3337    0.7700    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.6674    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n"
            + "  2  3  1  0  0  0  0\n"
            + "M  END\n").getBytes(StandardCharsets.US_ASCII));
        return f;
    }

    @Test
    public void clean2DOnADrawingInAnEmptySketchCanBeUndone() throws Exception {
        open();
        SketchCanvas canvas = panel.getCanvas();
        // On an empty canvas, a drag draws one bond between two new atoms.
        drag(canvas, 100, 100, 160, 130);
        assertEquals(2, panel.getMol().getAtomCount());
        MolAtom drawn = panel.getMol().getAtom(1);
        // The hand-drawn position of the bond's end, kept to be compared after undo.
        double x = drawn.getX();
        double y = drawn.getY();

        SwingUtilities.invokeAndWait(() -> action("clean2D").actionPerformed(null));
        idle();
        Molecule m = panel.getMol();
        assertEquals(2, m.getAtomCount());
        // Clean 2D must bring the bond to 1.54, within 0.05.
        assertEquals("the clean gives the bond its length", 1.54, m.getBond(0).getLength(), 0.05);

        SwingUtilities.invokeAndWait(() -> action("undo").actionPerformed(null));
        assertEquals("undo gives back the drawing", x, panel.getMol().getAtom(1).getX(), 1e-6);
        assertEquals(y, panel.getMol().getAtom(1).getY(), 1e-6);
    }

    @Test
    public void everyDockedToolBarIsInsideItsSide() throws Exception {
        open();
        idle();
        List<JToolBar> bars = all(window.getContentPane(), JToolBar.class);
        assertTrue(bars.size() > 2);
        for (JToolBar bar : bars) {
            // Toolbars that are not showing are skipped; a showing bar's bottom edge must not pass
            // its parent's height.
            if (bar.isShowing()) {
                assertTrue(bar.getName() + " is within its panel",
                        bar.getY() + bar.getHeight() <= bar.getParent().getHeight());
            }
        }
    }

    @Test
    public void preferencesOkAppliesTheSettings() throws Exception {
        open();
        // The setting starts as true here. The click below must turn it off, and the last line
        // sets it back to true.
        assertTrue(panel.getUserSettings().isBondDraggedAlong());
        start(action("preferences"));
        answer("Preferences", d -> {
            button(d, "Bond in hand").doClick();
            button(d, "OK").doClick();
        });
        idle();
        assertFalse(panel.getUserSettings().isBondDraggedAlong());
        SwingUtilities.invokeAndWait(() -> panel.setBondDraggedAlong(true));
    }

    @Test
    public void attachDataAttachesTheTypedName() throws Exception {
        openEthanol();
        start(action("attachData"));
        answer("Attach Data", d -> {
            // The first table in the dialog is where the value is typed. OK stays disabled until
            // cell 0,0 has a value and a row is selected.
            JTable values = all(d, JTable.class).get(0);
            AbstractButton ok = button(d, "OK");
            assertTrue("a row to type the value in", values.getRowCount() > 0);
            assertFalse("OK waits for a value", ok.isEnabled());
            values.setValueAt("ethanol", 0, 0);
            values.setRowSelectionInterval(0, 0);
            assertTrue(ok.isEnabled());
            ok.doClick();
        });
        idle();
        Molecule m = panel.getMol();
        assertEquals(1, m.getSgroupCount());
        assertEquals("ethanol", ((DataSgroup) m.getSgroup(0)).getData());
    }

    @Test
    public void choosingATemplateSetShowsItsTemplates() throws Exception {
        open();
        SwingUtilities.invokeAndWait(() -> action("templates").actionPerformed(null));
        TemplatePresentationModel model = panel.getTemplatePresentationModel();
        TreeNode root = (TreeNode) model.getTemplateSetTreeModel().getRoot();
        DefaultMutableTreeNode aminoAcids = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) root.getChildAt(i);
            // Only the root's direct children are searched by set name. If several match, the last
            // one is used.
            if ("Amino Acids".equals(((TemplateSet) n.getUserObject()).getName())) {
                aminoAcids = n;
            }
        }
        assertNotNull(aminoAcids);
        TreePath path = new TreePath(aminoAcids.getPath());
        // Selecting the set in the tree is expected to bring up the Template Library dialog with
        // its templates.
        SwingUtilities.invokeAndWait(() -> model.getTemplateTreeSelectionModel().setSelectionPath(path));
        idle();
        answer("Template Library", d -> {
            boolean glycine = false;
            for (JLabel l : all(d, JLabel.class)) {
                glycine |= "1: Glycine".equals(l.getText());
            }
            assertTrue("the amino acids are shown", glycine);
            // The dialog is closed here, because close only disposes the main window.
            d.dispose();
        });
    }

    @Test
    public void structureGroupMakesASuperatom() throws Exception {
        openEthanol();
        SwingUtilities.invokeAndWait(() -> action("selectAll").actionPerformed(null));
        assertTrue(panel.getEditor().hasSelection());
        // Started with invokeLater because Create Group is a modal dialog.
        start(action("createGroup"));
        answer("Create Group", d -> {
            JTextField name = all(d, JTextField.class).get(0);
            name.setText("EtOH");
            button(d, "OK").doClick();
            // This runs on the event thread right after doClick, so the dialog must already be
            // hidden.
            assertFalse("OK closes the dialog", d.isShowing());
        });
        idle();
        Molecule m = panel.getMol();
        assertEquals(1, m.getSgroupCount());
        assertEquals("EtOH", m.getSgroup(0).getSubscript());
    }

    @Test
    public void structureGroupAfterAnEmptySelectionStillMakesASuperatom() throws Exception {
        open();
        // only a text box is selected, no atoms: the dialog warns and does not open
        beldetia.struc.graphics.MTextBox box = new beldetia.struc.graphics.MTextBox();
        SwingUtilities.invokeAndWait(() -> panel.getEditor().getDocument().addObject(box));
        SwingUtilities.invokeAndWait(() -> action("selectAll").actionPerformed(null));
        start(action("createGroup"));
        // With no atoms selected, a Warning dialog comes instead of Create Group.
        answer("Warning", d -> button(d, "OK").doClick());
        idle();
        // A new copy of the ethanol file is loaded in place of the drawing, so the second attempt
        // has atoms to group.
        Molecule ethanol = beldetia.formats.MolImporter.importMol(Files.readAllBytes(molfile().toPath()));
        SwingUtilities.invokeAndWait(() -> panel.setMol(ethanol, true));
        idle();
        SwingUtilities.invokeAndWait(() -> action("selectAll").actionPerformed(null));
        start(action("createGroup"));
        answer("Create Group", d -> {
            JTextField name = all(d, JTextField.class).get(0);
            assertTrue("the superatom name can be typed", name.isEnabled());
            name.setText("EtOH");
            button(d, "OK").doClick();
        });
        idle();
        Molecule m = panel.getMol();
        assertEquals(1, m.getSgroupCount());
        assertEquals("EtOH", m.getSgroup(0).getSubscript());
    }

    @Test
    public void bracketsWidenedOverAnAtomTakeItIntoTheGroup() throws Exception {
        // Five carbons in a row with an O below the fourth carbon (4.62, -3). The group holds a2
        // and a3, between brackets at x 1.0–1.2 and x 3.4–3.6.
        openFile("pentane.mrv", "<?xml version=\"1.0\"?><cml><MDocument><MChemicalStruct>"
            + "<molecule molID=\"m1\"><atomArray atomID=\"a1 a2 a3 a4 a5 a6\" elementType=\"C C C C C O\""
            + " x2=\"0 1.54 3.08 4.62 6.16 4.62\" y2=\"0 0 0 0 0 -3\"/><bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/>"
            + "<bond atomRefs2=\"a2 a3\" order=\"1\"/><bond atomRefs2=\"a3 a4\" order=\"1\"/>"
            + "<bond atomRefs2=\"a4 a5\" order=\"1\"/><bond atomRefs2=\"a4 a6\" order=\"1\"/></bondArray>"
            + "<molecule id=\"sg1\" role=\"GenericSgroup\" atomRefs=\"a2 a3\">"
            + "<MBracket orientation=\"SINGLE\"><MPoint x=\"1.0\" y=\"1\"/><MPoint x=\"1.2\" y=\"1\"/>"
            + "<MPoint x=\"1.2\" y=\"-1\"/><MPoint x=\"1.0\" y=\"-1\"/></MBracket>"
            + "<MBracket orientation=\"SINGLE\"><MPoint x=\"3.4\" y=\"1\"/><MPoint x=\"3.6\" y=\"1\"/>"
            + "<MPoint x=\"3.6\" y=\"-1\"/><MPoint x=\"3.4\" y=\"-1\"/></MBracket>"
            + "</molecule></molecule></MChemicalStruct></MDocument></cml>");
        beldetia.struc.Sgroup sg = panel.getMol().getSgroup(0);
        assertEquals(2, sg.getAtomCount());
        // the right bracket is moved past the fourth carbon, then the select mode is released
        SwingUtilities.invokeAndWait(() -> {
            beldetia.struc.graphics.MBracket b = sg.getBrackets().get(1);
            for (int i = 0; i < b.getPointCount(); i++) {
                beldetia.struc.DPoint3 p = b.getPoint(i).getLocation();
                // Shifting by 1.6 moves the right bracket to x 5.0–5.2. That is past the fourth
                // carbon (4.62) but before the fifth (6.16).
                b.getPoint(i).setLocation(p.x + 1.6, p.y, p.z);
            }
            action("rectangleSelectMode").actionPerformed(null);
        });
        // A zero-length press and release in the corner ends the select gesture. The group is
        // expected to take in the atoms inside its brackets at that point.
        drag(panel.getCanvas(), 5, 5, 5, 5);
        idle();
        assertEquals(3, sg.getAtomCount());
        assertTrue(sg.hasAtom(panel.getMol().getAtom(3)));
        // The O is at y -3, outside the brackets' y range of -1 to 1.
        assertFalse("the atom below the brackets", sg.hasAtom(panel.getMol().getAtom(5)));
    }

    @Test
    public void aSmilesFileHasItsRecordsDrawnAndNamesTheWindow() throws Exception {
        File smi = tmp.newFile("three.smi");
        Files.write(smi.toPath(), "c1ccccc1O phenol\nCC(=O)O acetic\nCCN ethylamine\n"
                .getBytes(StandardCharsets.US_ASCII));
        new Thread(() -> Sketch.main(new String[] {smi.getAbsolutePath()})).start();
        answer("Molecule records to load", d -> {
            MoleculeViewer preview = all(d, MoleculeViewer.class).get(0);
            Molecule shown = all(preview, beldetia.marvin.swing.moleculeview.MoleculeViewComponent.class)
                    .get(0).getMolecule();
            // Phenol has seven heavy atoms, six carbons and one oxygen.
            assertEquals("phenol is shown", 7, shown.getAtomCount());
            // Different positions for atoms 0 and 6 show that coordinates were computed, since all
            // positions would otherwise be equal.
            assertTrue("in 2D", shown.getAtom(0).getX() != shown.getAtom(6).getX()
                    || shown.getAtom(0).getY() != shown.getAtom(6).getY());
            button(d, "OK").doClick();
        });
        find();
        // The title may be set after the window shows, so it is polled for about 5 s.
        for (int i = 0; i < 50 && !window.getTitle().startsWith("three.smi"); i++) {
            Thread.sleep(100);
        }
        assertTrue(window.getTitle(), window.getTitle().startsWith("three.smi - "));
    }

    @Test
    public void selectAllSelectsATextBox() throws Exception {
        openEthanol();
        beldetia.struc.graphics.MTextBox box = new beldetia.struc.graphics.MTextBox();
        SwingUtilities.invokeAndWait(() -> panel.getEditor().getDocument().addObject(box));
        SwingUtilities.invokeAndWait(() -> action("selectAll").actionPerformed(null));
        idle();
        assertTrue("the text box is selected", box.isSelected());
    }

    @Test
    public void steppingTheRecordPreviewLoadsTheShownRecord() throws Exception {
        File smi = tmp.newFile("two.smi");
        Files.write(smi.toPath(), "c1ccccc1O phenol\nCC(=O)O acetic\n".getBytes(StandardCharsets.US_ASCII));
        new Thread(() -> Sketch.main(new String[] {smi.getAbsolutePath()})).start();
        answer("Molecule records to load", d -> {
            // The ">" button of the preview steps to the next record, and the record field then
            // reads "2".
            button(all(d, MoleculeViewer.class).get(0), ">").doClick();
            assertEquals("2", all(d, JTextField.class).get(0).getText());
            button(d, "OK").doClick();
        });
        find();
        for (int i = 0; i < 50 && panel.getMol().getAtomCount() == 0; i++) {
            Thread.sleep(100);
        }
        // Acetic acid has four heavy atoms, so this shows that the second record, not the first,
        // was loaded.
        assertEquals("acetic acid is loaded", 4, panel.getMol().getAtomCount());
    }

    @Test
    public void undoAfterNewBringsTheDrawingBack() throws Exception {
        open();
        drag(panel.getCanvas(), 100, 100, 160, 130);
        assertEquals(2, panel.getMol().getAtomCount());
        // New empties the drawing, and undo must be able to bring it back.
        SwingUtilities.invokeAndWait(() -> action("new").actionPerformed(null));
        idle();
        assertEquals(0, panel.getMol().getAtomCount());
        SwingUtilities.invokeAndWait(() -> action("undo").actionPerformed(null));
        idle();
        assertEquals("the drawing is back", 2, panel.getMol().getAtomCount());
    }

    /** Opens the Sketch window with the file and waits until it is read. */
    private void openFile(String name, String text) throws Exception {
        // Same as openEthanol, but it does not check what was read. A file with no atoms makes it
        // wait the full 5 s.
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        open(f.getAbsolutePath());
        for (int i = 0; i < 50 && panel.getMol().getAtomCount() == 0; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        idle();
    }

    @Test
    public void aReactionSmilesIsLaidOutLeftToRight() throws Exception {
        openFile("ester.smi", "CC(=O)O.OCC>>CC(=O)OCC.O\n");
        beldetia.struc.RxnMolecule r = beldetia.struc.RxnMolecule.getReaction(panel.getMol());
        beldetia.struc.DPoint3[] arrow = r.getReactionArrow();
        for (Molecule m : r.getReactants()) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                // Every reactant atom must lie left of the arrow's first point, and every product
                // atom right of its second.
                assertTrue("reactant before the arrow", m.getAtom(i).getX() < arrow[0].x);
            }
        }
        for (Molecule m : r.getProducts()) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                assertTrue("product past the arrow", m.getAtom(i).getX() > arrow[1].x);
            }
        }
        assertTrue(arrow[0].x < arrow[1].x);
    }

    @Test
    public void anRgroupDocumentOpensZoomedOntoItsScaffold() throws Exception {
        openFile("rgroup.mrv", "<?xml version=\"1.0\"?><cml><MDocument><MChemicalStruct><molecule id=\"m1\"><atomArray>"
                + "<atom id=\"a1\" elementType=\"C\" x2=\"0\" y2=\"0\"/>"
                + "<atom id=\"a2\" elementType=\"R\" rgroupRef=\"1\" x2=\"1.54\" y2=\"0\"/></atomArray>"
                + "<bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/></bondArray></molecule><Rgroup rgroupID=\"1\">"
                + "<molecule id=\"m2\"><atomArray><atom id=\"a3\" elementType=\"Cl\" attachmentPoint=\"1\" x2=\"4\" y2=\"0\"/>"
                + "</atomArray></molecule></Rgroup></MChemicalStruct></MDocument></cml>\n");
        assertTrue("zoomed past 100 %: " + panel.getScale(), panel.getScale() > 28);
    }
}
