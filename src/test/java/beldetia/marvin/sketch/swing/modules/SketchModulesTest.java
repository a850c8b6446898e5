/*
 * Starts the Sketch program on a thread of its own, finds its showing frame, and runs each test
 * against that frame's SketchPanel. Dialogs go through inDialog. It posts the opener with
 * invokeLater, because a modal dialog holds the opening call until it closes. The test thread then
 * polls for the dialog by title, runs the acting code on the event thread and waits for the dialog
 * to close. find, count and button search the component tree depth-first. setMol loads a SMILES
 * with 2D coordinates, and tests that change page settings reset them.
 */
package beldetia.marvin.sketch.swing.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import beldetia.checkers.RatomChecker;
import beldetia.checkers.RgroupReferenceErrorChecker;
import beldetia.formats.MolImporter;
import beldetia.marvin.Sketch;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.checker.editor.CheckerEditor;
import beldetia.marvin.sketch.swing.modules.checker.CheckerEditorInstanceProvider;
import beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent;
import beldetia.marvin.sketch.swing.modules.checker.editors.RatomCheckerEditor;
import beldetia.marvin.sketch.swing.modules.checker.editors.RgroupReferenceErrorCheckerEditor;
import beldetia.marvin.sketch.swing.templates.TemplateAction;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.sketch.templates.TemplateLibrary;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MRectangle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sketcher's modules loaded by name and its dialogs, each opened from the SketchPanel of the
 * Sketch program and closed with OK. Runs under Xvfb.
 */
public class SketchModulesTest {

    /**
     * Set by the polling in startSketch once the Sketch frame is showing. It stays null if the
     * frame never appears.
     */
    private static Sketch window;
    private static SketchPanel panel;

    @BeforeClass
    public static void startSketch() throws Exception {
        new Thread(() -> Sketch.main(new String[0])).start();
        // Checks every 100 ms, up to 150 times (about 15 s), for a showing Sketch frame.
        for (int i = 0; i < 150 && window == null; i++) {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof Sketch && f.isShowing()) {
                    window = (Sketch) f;
                }
            }
            Thread.sleep(100);
        }
        assertNotNull("the Sketch window opens", window);
        // The frame's content pane is an MSketchPane, and its molecule panel is the SketchPanel
        // every test uses.
        panel = (SketchPanel) ((MSketchPane) window.getContentPane()).getMolPanel();
    }

    @AfterClass
    public static void close() throws Exception {
        // The null check keeps teardown from throwing when the window never opened and startSketch
        // already failed.
        if (window != null) {
            SwingUtilities.invokeAndWait(() -> window.dispose());
        }
    }

    /**
     * Returns the n-th match (0-based) in depth-first preorder, where a component is checked
     * before its children. "n-- == 0" compares and then decrements, so each unwanted match uses up
     * one. The recursive call's decrements do not come back, so after a subtree with no result, n
     * is lowered by its match count. Example: with n = 1, a panel holding one button, then a
     * second button: inside the panel n falls to 0 and null returns, n -= 1 gives 0, and the
     * second button is returned.
     */
    private static <T> T find(Container c, Class<T> type, int n) {
        for (Component x : c.getComponents()) {
            if (type.isInstance(x) && n-- == 0) {
                return type.cast(x);
            }
            if (x instanceof Container) {
                T t = find((Container) x, type, n);
                if (t != null) {
                    return t;
                }
                n -= count((Container) x, type);
            }
        }
        return null;
    }

    /**
     * Counts matches among the descendants only, not c itself, which is the amount find must
     * subtract after a fruitless subtree.
     */
    private static int count(Container c, Class<?> type) {
        int n = 0;
        for (Component x : c.getComponents()) {
            n += type.isInstance(x) ? 1 : 0;
            n += x instanceof Container ? count((Container) x, type) : 0;
        }
        return n;
    }

    /**
     * Tries index 0, 1, 2 and so on until a button's text equals the given text exactly. It
     * returns null once find runs out of buttons.
     */
    private static AbstractButton button(Container c, String text) {
        for (int i = 0; ; i++) {
            AbstractButton b = find(c, AbstractButton.class, i);
            if (b == null || text.equals(b.getText())) {
                return b;
            }
        }
    }

    /**
     * Polls every 100 ms for up to 10 s for a showing JDialog with exactly this title, and returns
     * null if none appears.
     */
    private static JDialog waitForDialog(String title) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Opens a modal dialog from the event thread and lets the user part act in it (on the event
     * thread) once it shows.
     */
    private static void inDialog(Runnable opener, String title, Consumer<JDialog> user) throws Exception {
        // invokeLater rather than invokeAndWait: a modal dialog's setVisible does not return until
        // the dialog closes, so waiting on the opener would block this thread.
        SwingUtilities.invokeLater(opener);
        JDialog d = waitForDialog(title);
        assertNotNull(title + " opens", d);
        // Runs while the modal dialog is open. The event thread keeps handling events during a
        // modal dialog, so this call completes.
        SwingUtilities.invokeAndWait(() -> user.accept(d));
        // Waits up to 5 s for the dialog to close. The empty invokeAndWait afterwards lets events
        // already queued be handled before the test checks results.
        for (int i = 0; i < 50 && d.isShowing(); i++) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * clean(2, null) gives the imported molecule 2D coordinates before it is set on the event
     * thread. The empty call then lets the panel handle what setMol queued.
     */
    private static void setMol(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.clean(2, null);
        SwingUtilities.invokeAndWait(() -> panel.setMol(m, true));
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    public void abbreviatedGroupChosenBecomesTheStructureToDraw() throws Exception {
        // the groups are read in the background when the sketcher starts
        boolean[] listed = new boolean[1];
        // The group list may still be empty right after start. An empty dialog is cancelled and
        // reopened after 200 ms, up to 50 times. Once the list is filled, Ph is chosen with OK and
        // the loop ends without sleeping.
        for (int i = 0; i < 50 && !listed[0]; i++) {
            inDialog(() -> panel.doAbbrevGroups(), "Abbreviated Groups", d -> {
                JList<?> list = find(d, JList.class, 0);
                listed[0] = list.getModel().getSize() > 0;
                list.setSelectedValue("Ph", false);
                button(d, listed[0] ? "OK" : "Cancel").doClick();
            });
            Thread.sleep(listed[0] ? 0 : 200);
        }
        // The chosen group becomes the molecule of the current sketch mode, the structure the next
        // click draws.
        Molecule drawn = panel.getEditor().getSketchMode().getMol();
        assertEquals("the contracted group is the atom to draw", "Ph", drawn.getAtom(0).getSymbol());
    }

    @Test
    public void abbreviatedGroupsFactoryShowsTheGroupNames() throws Exception {
        // The factory is given the panel and shows the same titled dialog, so it gets the same
        // retry while the list may still be empty.
        AbbrevGroupsDialogFactoryImpl factory = new AbbrevGroupsDialogFactoryImpl();
        factory.setSketchPanel(panel);
        int[] names = new int[1];
        // the groups are read in the background when the sketcher starts
        for (int i = 0; i < 50 && names[0] == 0; i++) {
            inDialog(() -> factory.showDialog(), "Abbreviated Groups", d -> {
                names[0] = find(d, JList.class, 0).getModel().getSize();
                button(d, "Cancel").doClick();
            });
            Thread.sleep(names[0] > 0 ? 0 : 200);
        }
        assertTrue("the dialog lists the groups to choose from", names[0] > 0);
    }

    @Test
    public void genericGroupAndAliasBecomeTheAtomToDraw() throws Exception {
        inDialog(() -> panel.doGenerics(), "Generic Groups", d -> {
            // Picks the ninth entry of the generic group list, which the assertion expects to
            // carry the alias ARY.
            find(d, JList.class, 0).setSelectedIndex(8);
            button(d, "OK").doClick();
        });
        assertEquals("ARY", panel.getEditor().getSketchMode().getMol().getAtom(0).getAliasstr());

        SwingUtilities.invokeAndWait(() -> panel.setPeriodicSystemVisible(true));
        JDialog table = waitForDialog("Periodic Table");
        SwingUtilities.invokeAndWait(() -> {
            // The first text field of the periodic table holds the alias. postActionEvent acts
            // like pressing Enter in it, and the table is hidden again in the same event-thread
            // task.
            javax.swing.JTextField alias = find(table, javax.swing.JTextField.class, 0);
            alias.setText("Boc2");
            alias.postActionEvent();
            panel.setPeriodicSystemVisible(false);
        });
        assertEquals("Boc2", panel.getEditor().getSketchMode().getMol().getAtom(0).getAliasstr());
    }

    @Test
    public void objectPropertiesColorTheObjectOfTheSelectedPoint() throws Exception {
        setMol("CC");
        MRectangle r = new MRectangle();
        MDocument doc = panel.getEditor().getDocument();
        doc.addObject(r);
        // a click on a corner selects the corner point; the dialog acts on its rectangle
        MObject corner = new beldetia.struc.graphics.MRectanglePoint(r, 0);
        inDialog(() -> panel.getCanvas().showObjectPropertiesDialog(new MObject[] {corner}), "Object Properties", d -> {
            // The first button opens a modal Color dialog, so it is clicked through invokeLater to
            // let the acting code return. The Object Properties dialog stays open, so this
            // inDialog waits out its 5 s limit before returning.
            SwingUtilities.invokeLater(() -> find(d, AbstractButton.class, 0).doClick());
        });
        // The opener is empty because the Color dialog was already opened by the click above. This
        // call only waits for it, sets red and presses OK.
        inDialog(() -> { }, "Color", c -> {
            find(c, JColorChooser.class, 0).setColor(Color.RED);
            button(c, "OK").doClick();
        });
        // Back in Object Properties, OK applies the chosen red to the rectangle that owns the
        // corner.
        JDialog d = waitForDialog("Object Properties");
        SwingUtilities.invokeAndWait(() -> button(d, "OK").doClick());
        assertEquals(Color.RED, r.getColor());
    }

    @Test
    public void objectPropertiesOkWithoutAColorKeepsEachObjectsColor() throws Exception {
        MRectangle blue = new MRectangle();
        MRectangle green = new MRectangle();
        blue.setColor(Color.BLUE);
        green.setColor(Color.GREEN);
        MDocument doc = panel.getEditor().getDocument();
        doc.addObject(blue);
        doc.addObject(green);
        inDialog(() -> panel.getCanvas().showObjectPropertiesDialog(new MObject[] {blue, green}), "Object Properties",
                d -> button(d, "OK").doClick());
        assertEquals(Color.BLUE, blue.getColor());
        assertEquals(Color.GREEN, green.getColor());
    }

    @Test
    public void rlogicDialogSetsOccurrenceRestHAndCondition() throws Exception {
        // In the SMILES, atom 0 is Cl and atom 5 is Br. They become R1 and R2, and each R-group
        // gets a one-atom member.
        Molecule m = MolImporter.importMol("Clc1ccc(Br)cc1");
        m.clean(2, null);
        for (int i : new int[] {0, 5}) {
            m.getAtom(i).setAtno(MolAtom.RGROUP);
            m.getAtom(i).setRgroup(i == 0 ? 1 : 2);
        }
        RgMolecule rg = new RgMolecule();
        rg.setRoot(m);
        rg.addRgroup(1, MolImporter.importMol("Cl"));
        rg.addRgroup(2, MolImporter.importMol("O"));
        SwingUtilities.invokeAndWait(() -> panel.setMol(rg, true));
        inDialog(() -> panel.doRlogic(), "R-logic", d -> {
            // Row 0 is R1. The test sets occurrence in column 1, rest H in column 2, and the
            // if-then condition in column 3.
            JTable t = find(d, JTable.class, 0);
            t.setValueAt("1-3", 0, 1);
            t.setValueAt(Boolean.TRUE, 0, 2);
            t.setValueAt("R2", 0, 3);
            button(d, "OK").doClick();
        });
        RgMolecule edited = (RgMolecule) panel.getEditor().getMol();
        // The logic value packs the settings together. A negative value means rest H, and bits 16
        // to 30 hold the condition's R-group number: for "R2", (logic >> 16) & 0x7fff gives 2.
        int logic = edited.getRlogic(0);
        assertEquals("1-3", edited.getRlogicRange(0));
        assertTrue("rest H", logic < 0);
        assertEquals("if R1 then R2", 2, (logic >> 16) & 0x7fff);
    }

    @Test
    public void documentSettingsAndFitChangeThePages() throws Exception {
        setMol("CCO");
        javax.swing.Action settings = panel.getGUIModule().getActions().getAction("documentSettings");
        inDialog(() -> settings.actionPerformed(null), "Document Settings", d -> {
            // The first check box turns multiple pages on, and the first spinner sets two rows.
            find(d, JCheckBox.class, 0).setSelected(true);
            find(d, JSpinner.class, 0).setValue(2);
            button(d, "OK").doClick();
        });
        PageSettings ps = panel.getEditor().getDocument().getPageSettings();
        assertTrue(ps.isMultiPageEnabled());
        assertEquals(2, ps.getRowCount());
        // Model y grows upward, so page 1's top is at y = page height. Mapped to the canvas, it
        // must not be above the top edge.
        Point top = panel.getEditor().getPainter().calcGP(0, ps.getHeight(), 0); // y points up
        assertTrue("the top of page 1 is in view", top.y >= 0);

        double before = panel.getScale();
        javax.swing.Action fit = panel.getGUIModule().getActions().getAction("fit");
        inDialog(() -> fit.actionPerformed(null), "Fit", d -> {
            button(d, "Page width").doClick();
            button(d, "OK").doClick();
        });
        assertTrue("the page width fills the window", Math.abs(panel.getScale() - before) > 1e-6);
        // The page settings belong to the shared document, so they are reset for the tests that
        // follow.
        ps.reset();
    }

    @Test
    public void conformerChosenReplacesTheStructure() throws Exception {
        setMol("CCCCCO");
        int[] shown = new int[1];
        // The conformer view shows the structure and its conformers as cells. The last cell is
        // selected, so a conformer rather than the first cell replaces the structure.
        inDialog(() -> panel.doClean3dSelConf(), "Conformers", d -> {
            beldetia.marvin.beans.MViewPane view = find(d, beldetia.marvin.beans.MViewPane.class, 0);
            shown[0] = view.getViewPanel().getMolCount();
            view.getViewPanel().setSelectedCellIndex(shown[0] - 1);
            button(d, "OK").doClick();
        });
        assertTrue("rotamers are shown besides the structure", shown[0] > 1);
        Molecule m = panel.getEditor().getMol();
        // The chosen conformer has 3D coordinates and keeps the six atoms of CCCCCO.
        assertEquals(3, m.getDim());
        assertEquals(6, m.getAtomCount());
    }

    @Test
    public void electronFlowArrowJoinsTwoAtoms() throws Exception {
        setMol("C=CC");
        // The electron-flow tool is built directly on the panel and switched on through its action
        // on the event thread.
        javax.swing.Action eflow = new beldetia.marvin.sketch.swing.actions.graphics.InsertElectronFlow2Action(panel);
        SwingUtilities.invokeAndWait(() -> eflow.actionPerformed(null));
        Molecule m = panel.getEditor().getMol();
        SketchCanvas c = panel.getCanvas();
        Point p0 = panel.getEditor().getPainter().calcGP(m.getAtom(0).getX(), m.getAtom(0).getY(), 0);
        Point p2 = panel.getEditor().getPainter().calcGP(m.getAtom(2).getX(), m.getAtom(2).getY(), 0);
        int n = panel.getEditor().getDocument().getObjectCount();
        // A move, press and release are sent at atom 0 and then at atom 2, each as one
        // event-thread task. Together the two clicks make a single two-electron flow whose second
        // end is atom 2.
        for (Point p : new Point[] {p0, p2}) {
            SwingUtilities.invokeAndWait(() -> {
                long t = System.currentTimeMillis();
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, t, 0, p.x, p.y, 0, false));
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t + 1,
                        InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t + 2, 0, p.x, p.y, 1, false,
                        MouseEvent.BUTTON1));
            });
        }
        MDocument doc = panel.getEditor().getDocument();
        assertEquals(n + 1, doc.getObjectCount());
        MEFlow flow = (MEFlow) doc.getObject(doc.getObjectCount() - 1);
        assertEquals(2, flow.getNumElectrons());
        assertEquals(m.getAtom(2), flow.getMolObject(1));
    }

    @Test
    public void checkerListsTheProblemsAndFixesThemAll() throws Exception {
        // The bracketed CH2 makes atom 0 a radical, which the checker reports as the single
        // problem.
        setMol("[CH2]CC");
        CheckerStatusbarComponent checker = CheckerStatusbarComponent.getInstance(panel);
        SwingUtilities.invokeAndWait(() -> checker.performCheck());
        assertEquals("1 problem", checker.getText());
        assertNotNull("the problems are listed", checker.getFixerSelectionPanel());
        assertTrue(checker.getFixerSelectionPanel().isShowing());
        // after fixing, the check finds nothing and says so in a modal dialog
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(checker.getFixerSelectionPanel()).setVisible(false));
        inDialog(() -> checker.performFixAll(), "Structure Checker", d -> button(d, "Close").doClick());
        assertEquals(0, panel.getEditor().getMol().getAtom(0).getRadical());
        assertEquals("No problems", checker.getText());
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(checker.getFixerSelectionPanel()).dispose());
    }

    @Test
    public void checkerEditorsNamedByTheCheckersEditThem() throws Exception {
        RatomChecker ratom = new RatomChecker();
        CheckerEditor editor = CheckerEditorInstanceProvider.getEditor(ratom);
        assertTrue(editor instanceof RatomCheckerEditor);
        JComponent c = editor.getEditorComponent(ratom);
        // The Linker check box starts selected, so clicking it turns linker R-atoms off. The
        // description then lists the kinds still searched.
        SwingUtilities.invokeAndWait(() -> button(c, "Linker").doClick());
        assertTrue("the check box turns linker R-atoms off", !ratom.isSearchLinker());
        assertEquals("All R-atoms, Disconnected, Generic and Nested", editor.getConfigurationInfo(ratom));
        assertTrue(CheckerEditorInstanceProvider.getEditor(new RgroupReferenceErrorChecker())
                instanceof RgroupReferenceErrorCheckerEditor);
    }

    @Test
    public void templatePropertiesRenameTheTemplate() throws Exception {
        TemplateAction action = new TemplateAction(panel, new Template(MolImporter.importMol("C1CCCCC1")));
        JLabel label = new JLabel();
        panel.getTemplatePresentationModel().addPopupMenu(label, action);
        // The popup menu added to the label is searched for its Properties item. item is a final
        // copy of props so the lambda can use it.
        JMenuItem props = null;
        for (Component x : label.getComponentPopupMenu().getComponents()) {
            if (x instanceof JMenuItem && "Properties...".equals(((JMenuItem) x).getText())) {
                props = (JMenuItem) x;
            }
        }
        JMenuItem item = props;
        inDialog(() -> item.doClick(), "Template Properties", d -> {
            find(d, javax.swing.JTextField.class, 0).setText("ring");
            button(d, "OK").doClick();
        });
        assertEquals("ring", action.getTemplate().getLongName());
    }

    @Test
    public void myTemplatesPropertyWithoutAMyTemplatesSetAddsIt() throws Exception {
        // a library whose settings named no My Templates set, as a user's templates file can
        java.lang.reflect.Constructor<TemplateLibrary> c = TemplateLibrary.class.getDeclaredConstructor();
        c.setAccessible(true);
        TemplateLibrary library = c.newInstance();
        library.addCustomTemplateSet("Rings", "/beldetia/marvin/templates/rings.t", 1);
        library.setMyTemplatesProperty("");
        assertEquals("My Templates", library.getMyTemplates().getName());
    }
}
