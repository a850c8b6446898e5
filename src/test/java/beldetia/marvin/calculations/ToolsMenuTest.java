/*
 * Starts the sketcher once for the whole class, on its own thread and with a small SMILES file,
 * finds its window by polling the open frames, and then drives its menus from the test thread.
 * Each test puts a structure into the shared sketch pane on the event thread, opens a menu through
 * entry, clicks an item through click, and waits for a new window of the wanted type. The window
 * is then searched for a component such as a ViewPanel, the result is checked, and the window is
 * disposed in a finally block. The temporary folder, sketch and pane are static and shared by
 * every test, and the dot directory property points into that folder from startup until it is
 * restored.
 */
package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.Sketch;
import beldetia.marvin.View;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.config.XMLBasedServiceDescriptorWriter;
import beldetia.marvin.services.local.LocalServiceDescriptor;
import beldetia.marvin.sketch.swing.modules.services.SketchBasedMoleculeArgument;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.objectplanet.chart.LineChart;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Tools menus of the sketcher and the viewer (job 13), used as the programs build them: each
 * calculator plugin entry shows its display, NMR without a licence says so, and a configured
 * service runs from the Services menu. No licence is installed. Runs under Xvfb.
 */
public class ToolsMenuTest {

    /**
     * CML of a six-carbon ring with alternating bond orders and an R atom that refers to R-group
     * 1. The group's two members are a single Cl and a single O atom, each with attachment point
     * 1, so enumeration should give C6H5Cl and C6H6O.
     */
    private static final String MARKUSH = "<?xml version=\"1.0\"?><cml><MDocument><MChemicalStruct>"
        + "<molecule id=\"m1\"><atomArray>"
        + "<atom id=\"a1\" elementType=\"C\" x2=\"0\" y2=\"1.54\"/><atom id=\"a2\" elementType=\"C\" x2=\"1.33\" y2=\"0.77\"/>"
        + "<atom id=\"a3\" elementType=\"C\" x2=\"1.33\" y2=\"-0.77\"/><atom id=\"a4\" elementType=\"C\" x2=\"0\" y2=\"-1.54\"/>"
        + "<atom id=\"a5\" elementType=\"C\" x2=\"-1.33\" y2=\"-0.77\"/><atom id=\"a6\" elementType=\"C\" x2=\"-1.33\" y2=\"0.77\"/>"
        + "<atom id=\"a7\" elementType=\"R\" rgroupRef=\"1\" x2=\"0\" y2=\"3.08\"/></atomArray><bondArray>"
        + "<bond atomRefs2=\"a1 a2\" order=\"2\"/><bond atomRefs2=\"a2 a3\" order=\"1\"/><bond atomRefs2=\"a3 a4\" order=\"2\"/>"
        + "<bond atomRefs2=\"a4 a5\" order=\"1\"/><bond atomRefs2=\"a5 a6\" order=\"2\"/><bond atomRefs2=\"a6 a1\" order=\"1\"/>"
        + "<bond atomRefs2=\"a1 a7\" order=\"1\"/></bondArray></molecule><Rgroup rgroupID=\"1\">"
        + "<molecule id=\"m2\"><atomArray><atom id=\"a8\" elementType=\"Cl\" attachmentPoint=\"1\" x2=\"4\" y2=\"0\"/></atomArray></molecule>"
        + "<molecule id=\"m3\"><atomArray><atom id=\"a9\" elementType=\"O\" attachmentPoint=\"1\" x2=\"5\" y2=\"0\"/></atomArray></molecule>"
        + "</Rgroup></MChemicalStruct></MDocument></cml>";

    /**
     * A plain static instance rather than a rule, so create and delete are called by hand in the
     * class setup and teardown.
     */
    private static final TemporaryFolder TMP = new TemporaryFolder();
    /**
     * The property value before the test, restored in closeSketch, or cleared if it was unset.
     */
    private static String oldDotDir;
    /**
     * Stays null until startSketch finds a showing Sketch frame, and that null ends its polling
     * loop.
     */
    private static Sketch sketch;
    private static MSketchPane pane;

    /** The service of the test: the heavy atom count of the structure. */
    public static String heavyAtoms(Molecule m) {
        // Counts atoms with atomic number above 1. For alanine the test expects 6 (3 C, 1 N, 2 O),
        // which is the text the service test waits for.
        int n = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            n += m.getAtom(i).getAtno() > 1 ? 1 : 0;
        }
        return "heavy atoms: " + n;
    }

    @BeforeClass
    public static void startSketch() throws Exception {
        // Needed because no JUnit rule runs this folder.
        TMP.create();
        oldDotDir = System.getProperty("beldetia.dotdir");
        // Set before the program starts, so it sees the temporary folder; the service test later
        // writes servicesconfig.xml into the same directory.
        System.setProperty("beldetia.dotdir", TMP.newFolder("dot").getPath());
        File in = TMP.newFile("in.smi");
        Files.write(in.toPath(), "CC(N)C(=O)O\n".getBytes(StandardCharsets.US_ASCII));
        // main runs on a thread of its own, so the test thread is free to poll for the window
        // instead of blocking.
        new Thread(() -> Sketch.main(new String[] {in.getAbsolutePath()})).start();
        // Up to 150 polls 100 ms apart, about 15 seconds, stopping once a showing Sketch frame is
        // found.
        for (int i = 0; i < 150 && sketch == null; i++) {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof Sketch && f.isShowing()) {
                    sketch = (Sketch) f;
                }
            }
            Thread.sleep(100);
        }
        assertNotNull("the Sketch window opens", sketch);
        pane = (MSketchPane) sketch.getContentPane();
    }

    @AfterClass
    public static void closeSketch() throws Exception {
        // sketch is null if startup failed its assertion, so there is then nothing to dispose.
        if (sketch != null) {
            SwingUtilities.invokeAndWait(() -> sketch.dispose());
        }
        if (oldDotDir == null) {
            System.clearProperty("beldetia.dotdir");
        } else {
            System.setProperty("beldetia.dotdir", oldDotDir);
        }
        // Removes the input file, the dot directory and any files the tests wrote there.
        TMP.delete();
    }

    /**
     * Depth-first: each child is tested against the type before its own children are searched. The
     * first match is returned, or null if none is found.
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
     * Joins the text of every JTextPane in depth-first order. A JTextPane's own children are not
     * searched, and with no text panes the result is "".
     */
    private static String texts(Container c) {
        StringBuilder s = new StringBuilder();
        for (Component x : c.getComponents()) {
            if (x instanceof JTextPane) {
                s.append(((JTextPane) x).getText());
            } else if (x instanceof Container) {
                s.append(texts((Container) x));
            }
        }
        return s.toString();
    }

    /** Opens the menu (filling it as on a click) and gives its entry of the text. */
    private static JMenuItem entry(JMenu menu, String text) throws Exception {
        // Deselecting first makes the select fire again even if the menu was already selected, so
        // the menu fills its items afresh. Waiting for the event thread means the items are in
        // place before the loop reads them.
        SwingUtilities.invokeAndWait(() -> {
            menu.setSelected(false);
            menu.setSelected(true);
        });
        // Exact text match, first hit. The item may itself be a submenu, since JMenu extends
        // JMenuItem, which is how callers cast it.
        for (Component c : menu.getMenuComponents()) {
            if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
                return (JMenuItem) c;
            }
        }
        throw new AssertionError("no entry " + text + " in " + menu.getText());
    }

    private static JMenu menu(JMenuBar mb, String text) {
        for (int i = 0; i < mb.getMenuCount(); i++) {
            if (text.equals(mb.getMenu(i).getText())) {
                return mb.getMenu(i);
            }
        }
        // For the failure message: each menu text is listed, each with a leading space.
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < mb.getMenuCount(); i++) {
            names.append(' ').append(mb.getMenu(i).getText());
        }
        throw new AssertionError("no menu " + text + " in" + names);
    }

    /** Clicks the entry and waits for the window it opens. */
    private static <W extends Window> W click(JMenuItem item, Class<W> type) throws Exception {
        // A snapshot of the open windows, so that a window of the same type that is already open
        // is not taken for the new one.
        Set<Window> before = new HashSet<Window>(Arrays.asList(Window.getWindows()));
        // invokeLater, so the test thread does not wait for the click's handling to finish and can
        // poll for the window meanwhile.
        SwingUtilities.invokeLater(() -> item.doClick(0));
        // Up to 300 polls 100 ms apart, about 30 seconds.
        for (int i = 0; i < 300; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing() && !before.contains(w)) {
                    // An empty task waited for on the event thread lets all event-thread work
                    // queued before it run first, so the window's contents are settled before it
                    // is returned.
                    SwingUtilities.invokeAndWait(() -> { });
                    return type.cast(w);
                }
            }
        }
        throw new AssertionError(item.getText() + " opened no window");
    }

    /** Sets the structure and runs the Tools > Calculations entry; gives its display window. */
    private static JFrame tool(String structure, String name) throws Exception {
        // The format is recognised from the text, so both SMILES strings and the MARKUSH CML are
        // accepted.
        Molecule m = MolImporter.importMol(structure);
        SwingUtilities.invokeAndWait(() -> pane.setMol(m));
        JMenu tools = menu(sketch.getJMenuBar(), "Tools");
        JMenuItem calculations = entry(tools, "Calculations");
        // Calculations is a submenu, cast and opened the same way as a top-level menu. Each
        // calculation is expected to show its result in a new JFrame.
        return click(entry((JMenu) calculations, name), JFrame.class);
    }

    private static void close(Window w) throws Exception {
        SwingUtilities.invokeAndWait(() -> w.dispose());
    }

    @Test
    public void pKaValuesAtTheAtoms() throws Exception {
        JFrame f = tool("CC(N)C(=O)O", "pKa");
        try {
            // getM(0) is the first structure in the display. An atom counts as labelled when its
            // extra label is non-null and non-empty.
            Molecule m = find(f.getContentPane(), ViewPanel.class).getM(0);
            int labelled = 0;
            for (int i = 0; i < m.getAtomCount(); i++) {
                String l = m.getAtom(i).getExtraLabel();
                labelled += l != null && !l.isEmpty() ? 1 : 0;
            }
            assertEquals("the acid and the amine", 2, labelled);
        } finally {
            close(f);
        }
    }

    @Test
    public void logDOverPH() throws Exception {
        JFrame f = tool("CC(C)Cc1ccc(cc1)C(C)C(=O)O", "logD");
        try {
            assertNotNull(find(f.getContentPane(), ResultView.class));
            assertNotNull("the logD curve", find(f.getContentPane(), LineChart.class));
        } finally {
            close(f);
        }
    }

    @Test
    public void stereoisomers() throws Exception {
        JFrame f = tool("CC(N)C(=O)O", "Stereoisomers");
        try {
            // Alanine has a single stereocentre, which gives two isomers.
            assertEquals(2, find(f.getContentPane(), ViewPanel.class).getMolCount());
        } finally {
            close(f);
        }
    }

    @Test
    public void conformers() throws Exception {
        JFrame f = tool("CCCO", "Conformers");
        try {
            ViewPanel vp = find(f.getContentPane(), ViewPanel.class);
            assertTrue(vp.getMolCount() > 0);
            // Conformers are 3D structures, so the first one must have dimension 3.
            assertEquals(3, vp.getM(0).getDim());
        } finally {
            close(f);
        }
    }

    @Test
    public void markushMembers() throws Exception {
        JFrame f = tool(MARKUSH, "Markush Enumeration");
        try {
            ViewPanel vp = find(f.getContentPane(), ViewPanel.class);
            Set<String> formulas = new HashSet<String>();
            for (int i = 0; i < vp.getMolCount(); i++) {
                Molecule m = vp.getM(i);
                for (int k = 0; k < m.getAtomCount(); k++) {
                    // No attachment-point atom may remain: each member's attachment point must
                    // have been joined to the ring.
                    assertTrue(m.getAtom(k).getAtno() != MolAtom.ATTACHMENT_POINT);
                }
                formulas.add(m.getFormula());
            }
            // Compared as sets, so duplicate members collapse. This checks which formulas appear,
            // not how many members there are.
            assertEquals(new HashSet<String>(Arrays.asList("C6H5Cl", "C6H6O")), formulas);
        } finally {
            close(f);
        }
    }

    @Test
    public void alignedMolecules() throws Exception {
        JFrame f = tool("CCCO.CCCN", "Alignment");
        try {
            Molecule m = find(f.getContentPane(), ViewPanel.class).getM(0);
            assertEquals(3, m.getDim());
            // The two input fragments come back as one 3D molecule that holds both.
            assertEquals(2, m.getFragCount());
        } finally {
            close(f);
        }
    }

    @Test
    public void nmrWithoutLicenceSaysSo() throws Exception {
        Molecule m = MolImporter.importMol("CCO");
        SwingUtilities.invokeAndWait(() -> pane.setMol(m));
        // HNMR Prediction sits directly under Tools rather than under Calculations, so tool() is
        // not used here.
        JFrame f = click(entry(menu(sketch.getJMenuBar(), "Tools"), "HNMR Prediction"), JFrame.class);
        try {
            assertTrue(find(f.getContentPane(), JLabel.class).getText().contains("NMR Predictor"));
        } finally {
            close(f);
        }
    }

    @Test
    public void configuredServiceRunsFromTheServicesMenu() throws Exception {
        // The descriptor calls heavyAtoms of this class with the sketch's molecule as its single
        // argument, named "structure".
        LocalServiceDescriptor d = new LocalServiceDescriptor();
        d.setName("Heavy atoms");
        d.setClassName(ToolsMenuTest.class.getName());
        d.setMethodName("heavyAtoms");
        ServiceArgument<?> a = new SketchBasedMoleculeArgument();
        a.setName("structure");
        d.addArgument(a);
        // Written into the dot directory set in startSketch before the menus below are opened.
        // entry re-selects Services, so the new entry can be listed.
        try (OutputStream out = new FileOutputStream(new File(System.getProperty("beldetia.dotdir"), "servicesconfig.xml"))) {
            new XMLBasedServiceDescriptorWriter().writeServiceDescriptors(
                Collections.<ServiceDescriptor>singletonList(d), out);
        }
        Molecule m = MolImporter.importMol("CC(N)C(=O)O");
        SwingUtilities.invokeAndWait(() -> pane.setMol(m));
        JMenu calculations = (JMenu) entry(menu(sketch.getJMenuBar(), "Tools"), "Calculations");
        JMenu services = (JMenu) entry(calculations, "Services");
        JDialog dialog = click(entry(services, "Heavy atoms"), JDialog.class);
        try {
            String text = "";
            // The result may arrive after the dialog is shown, so the text panes are read again
            // every 100 ms, up to 100 times.
            for (int i = 0; i < 100 && !text.contains("heavy atoms: 6"); i++) {
                Thread.sleep(100);
                text = texts(dialog.getContentPane());
            }
            // The collected text is the failure message, so a failure shows what the dialog
            // actually displayed.
            assertTrue(text, text.contains("heavy atoms: 6"));
        } finally {
            close(dialog);
        }
    }

    @Test
    public void viewerToolsRunOnTheSelectedCell() throws Exception {
        File f = TMP.newFile("two.smi");
        // Two named SMILES lines; the viewer shows each as a cell.
        Files.write(f.toPath(), "CCO ethanol\nCC(N)C(=O)O alanine\n".getBytes(StandardCharsets.US_ASCII));
        // Called on the test thread, unlike Sketch.main; the loop below then polls for the View
        // frame for about 10 seconds.
        View.main(new String[] {"--disposeonexit", f.getPath()});
        View view = null;
        for (int i = 0; i < 100 && view == null; i++) {
            Thread.sleep(100);
            for (Frame w : Frame.getFrames()) {
                if (w instanceof View && w.isVisible()) {
                    view = (View) w;
                }
            }
        }
        assertNotNull(view);
        try {
            ViewPanel panel = find(view.getContentPane(), ViewPanel.class);
            // Cell 1 is the second line, alanine. The pKa result must therefore have alanine's
            // formula C3H7NO2 rather than ethanol's.
            SwingUtilities.invokeAndWait(() -> panel.setSelectedCellIndex(1));
            JFrame shown = click(entry(menu(view.getJMenuBar(), "Tools"), "pKa"), JFrame.class);
            try {
                Molecule m = find(shown.getContentPane(), ViewPanel.class).getM(0);
                assertEquals("the selected cell's alanine", "C3H7NO2", m.getFormula());
            } finally {
                close(shown);
            }
        } finally {
            // The viewer is disposed after its result window, even if the inner block failed.
            close(view);
        }
    }
}
