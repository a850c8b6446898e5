/*
 * Drives the map viewer's windows on Swing against a local bin server and a shell script set as
 * the browser, which records each address it is asked to open. Each test opens a bin the way the
 * start window does. It finds buttons and spinners by walking the component tree, acts on them on
 * the event thread, and polls for windows, files or log text with bounded waits. Static viewer
 * settings are reset before every test, while the server and temporary folder last for the whole
 * class.
 */
package CALNETIA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.beans.MViewPane;
import beldetia.struc.Molecule;
import binserver.BinServer;
import evtaLin.mapListOfMolecules;

import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The map viewer's jobs 1 to 7, run under Xvfb from the start's classes. No test leaves this machine. */
public class MapViewerTest {

    /**
     * One temporary folder for the whole class holds the bin files, the browser script and its
     * output, and it is deleted after the last test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static BinServer server;
    /**
     * File the browser script appends each opened address to; tests read it back through
     * waitForOpened.
     */
    private static Path opened;

    @BeforeClass
    public static void startServer() throws IOException {
        Path bins = tmp.newFolder("bins").toPath();
        // Each bin line is a SMILES followed by the text the viewer shows as that molecule's name.
        Files.write(bins.resolve("DrugBank.bin1"), "CCO DB1 Ethanol approved\nCO DB2 Methanol approved\n".getBytes(StandardCharsets.UTF_8));
        Files.write(bins.resolve("Pubchem.bin1"), "CCO 702 ethanol\n".getBytes(StandardCharsets.UTF_8));
        Files.write(bins.resolve("ChEMBL.50.bin1"), "CCO CHEMBL545 ethanol\n".getBytes(StandardCharsets.UTF_8));
        Files.write(bins.resolve("Categories.bin1"), "CCO CHEMBL545 solvent\n".getBytes(StandardCharsets.UTF_8));
        Files.write(bins.resolve("GDB.bin1"), "C1CC1N GDB17_1001\nOC1CCC1 GDB17_1002\n".getBytes(StandardCharsets.UTF_8));
        // The bound port is read back with getPort, so the property below names the server
        // actually listening.
        server = new BinServer(bins, 0);
        server.start();
        System.setProperty("calnetia.binserver", "http://localhost:" + server.getPort());
        // The "browser" only writes down the address it is asked to open.
        opened = tmp.getRoot().toPath().resolve("opened.txt");
        File browser = tmp.newFile("browser.sh");
        // The script appends its first argument as one line per call, so a test that opened two
        // addresses would read both lines.
        Files.write(browser.toPath(), ("#!/bin/sh\necho \"$1\" >> " + opened + "\n").getBytes(StandardCharsets.UTF_8));
        browser.setExecutable(true);
        System.setProperty("calnetia.browser", browser.getPath());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void defaults() throws IOException {
        // Static settings are reset because tests such as largeBinOfEachDatabaseListsItsNames
        // change dbName.
        appletMain.dbName = "ChEMBL.50";
        appletMain.mapName = "MQN";
        appletMain.mapSize = new Point(500, 500);
        // Removing the record means waitForOpened only sees addresses opened by the current test.
        Files.deleteIfExists(opened);
    }

    /**
     * Runs the callable on the event thread and returns its result. A checked exception is
     * rethrown wrapped, so invokeAndWait reports it to the test as an InvocationTargetException.
     */
    private static <T> T onEdt(Callable<T> c) throws Exception {
        List<T> r = new ArrayList<T>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                r.add(c.call());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        return r.get(0);
    }

    /** Opens a bin the way the start's "Open Bin" does. */
    private static MolWindow open(String bin) throws Exception {
        return onEdt(() -> {
            appletMain ma = new appletMain();
            MolWindow mw = ma.openBin(bin);
            // The start window is disposed at once; the returned bin window, or null when the bin
            // cannot be opened, is what tests use.
            ma.dispose();
            return mw;
        });
    }

    private static MViewPane pane(MolWindow mw) throws Exception {
        // mvpane is private, so the view pane is read by reflection.
        Field f = MolWindow.class.getDeclaredField("mvpane");
        f.setAccessible(true);
        return (MViewPane) f.get(mw);
    }

    private static List<String> names(MolWindow mw) throws Exception {
        List<String> names = new ArrayList<String>();
        // Indexes are walked until getM returns null, so the list holds all molecule names in grid
        // order.
        for (int i = 0; pane(mw).getM(i) != null; i++) {
            names.add(pane(mw).getM(i).getName());
        }
        return names;
    }

    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component comp : c.getComponents()) {
            // A null text matches the first component of the type, searched depth first; otherwise
            // only a button with exactly that text matches.
            if (type.isInstance(comp) && (text == null || comp instanceof AbstractButton && text.equals(((AbstractButton) comp).getText()))) {
                return type.cast(comp);
            }
            if (comp instanceof Container) {
                T t = find((Container) comp, type, text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private static void click(MolWindow mw, String button) throws Exception {
        // Run synchronously, so the button's action has returned before the test goes on.
        SwingUtilities.invokeAndWait(() -> find(mw.getContentPane(), AbstractButton.class, button).doClick());
    }

    private static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
        // Polls up to 100 times, 100 ms apart, or about ten seconds, for a showing window of the
        // type.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private static String waitForOpened() throws Exception {
        // Waits up to about five seconds for the script to create the file, then another 100 ms so
        // its line is fully written before reading.
        for (int i = 0; i < 100 && !Files.exists(opened); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        return new String(Files.readAllBytes(opened), StandardCharsets.UTF_8).trim();
    }

    private static String log() throws Exception {
        // An empty task on the event thread runs after events queued earlier, so log messages
        // posted there are in the text.
        SwingUtilities.invokeAndWait(() -> { });
        return logWindow.logText.getText();
    }

    @Test
    public void splashShowsFrontPage() throws Exception {
        beginWindow bw = new beginWindow();
        assertTrue(bw.isVisible());
        // A positive icon width shows the front page image was loaded into the first label.
        assertTrue(((JLabel) bw.getContentPane().getComponent(0)).getIcon().getIconWidth() > 0);
        bw.dispose();
    }

    @Test
    public void oneLineBinIsDrawnNamedInTheGridAndDisplayOptionsChangeIt() throws Exception {
        MolWindow mw = open("CCO ethanol");
        assertEquals(Arrays.asList("ethanol"), names(mw));
        // CCO has three heavy atoms; hydrogens are not counted.
        assertEquals(3, pane(mw).getM(0).getAtomCount());
        // A new bin window starts with a 4 by 4 grid and names shown.
        assertEquals(4, mw.tableOption.getMaxRows());
        assertEquals(4, mw.tableOption.getMaxCols());
        assertTrue(mw.tableOption.isMolNameShown());
        // "Display Options" > "Display Options...": two columns.
        SwingUtilities.invokeLater(() -> mw.getJMenuBar().getMenu(0).getItem(0).doClick());
        // The menu item was clicked with invokeLater, so this thread can poll for the dialog
        // instead of waiting for the click to return.
        JDialog d = waitForWindow(JDialog.class);
        SwingUtilities.invokeAndWait(() -> {
            // The fourth component of the first spinner's container is set to 2; the getMaxCols
            // assertion below relies on that being the columns spinner.
            JSpinner rows = find(d.getContentPane(), JSpinner.class, null);
            ((JSpinner) rows.getParent().getComponent(3)).setValue(2);
            find(d.getContentPane(), AbstractButton.class, "OK").doClick();
        });
        // Lets the events of the OK click finish before the options are read.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(2, mw.tableOption.getMaxCols());
        mw.dispose();
    }

    @Test
    public void largeBinOfEachDatabaseListsItsNames() throws Exception {
        // Each row holds a database name, then the expected names. DrugBank names keep the space
        // after the SMILES, so CCO DB1 Ethanol approved gives " DB1 Ethanol approved", while the
        // other databases give names without it.
        String[][] expected = {
            {"DrugBank", " DB1 Ethanol approved", " DB2 Methanol approved"},
            {"Pubchem", "702 ethanol"}, {"ChEMBL.50", "CHEMBL545 ethanol"}, {"Categories", "CHEMBL545 solvent"},
            {"GDB", "GDB17_1001", "GDB17_1002"}};
        for (String[] e : expected) {
            appletMain.dbName = e[0];
            MolWindow mw = open(e[0] + ".bin1");
            assertEquals(Arrays.asList(e).subList(1, e.length), names(mw));
            mw.dispose();
        }
    }

    @Test
    public void missingBinIsLogged() throws Exception {
        // A bin that cannot be opened gives a null window and a log line naming it.
        assertNull(open("none.bin"));
        assertTrue(log().contains("Could not open bin none.bin"));
    }

    @Test
    public void lookUpWithoutSelectionWarns() throws Exception {
        // The name carries a suffix after the id; the next test expects the page for CHEMBL545, so
        // the _x part is left out of the address.
        MolWindow mw = open("CCO CHEMBL545_x");
        click(mw, "Look In ChEMBL");
        // With no cell selected, the shared window smw is shown; it is hidden again so it cannot
        // affect later tests.
        assertTrue(MolWindow.smw.isVisible());
        MolWindow.smw.setVisible(false);
        mw.dispose();
    }

    @Test
    public void lookUpOpensTheChemblPage() throws Exception {
        MolWindow mw = open("CCO CHEMBL545_x");
        pane(mw).getViewPanel().setSelectedCellIndex(0);
        click(mw, "Look In ChEMBL");
        assertEquals("https://www.ebi.ac.uk/chembl/compound/inspect/CHEMBL545", waitForOpened());
        mw.dispose();
    }

    @Test
    public void mqnSearchSendsTripleBondsAsTriBond() throws Exception {
        MolWindow mw = open("CC#N acetonitrile");
        pane(mw).getViewPanel().setSelectedCellIndex(0);
        click(mw, "Search In ChEMBL");
        String url = waitForOpened();
        // The # of CC#N is sent as TriBond; a raw # would begin the URL fragment and drop out of
        // the query.
        assertEquals(System.getProperty("calnetia.binserver") + "/chemblMuti.v1/index.html?CCTriBondN", url);
        // The address is then fetched from the local server, whose page echoes the query.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Query: CCTriBondN"));
        }
        mw.dispose();
    }

    @Test
    public void saveBinWritesTheLineToTheChosenFile() throws Exception {
        MolWindow mw = open("CCO ethanol");
        SwingUtilities.invokeLater(() -> find(mw.getContentPane(), AbstractButton.class, "Save Bin").doClick());
        FileDialog fd = waitForWindow(FileDialog.class);
        // The proposed file name comes from the molecule name, so ethanol gives ethanol.smi.
        assertEquals("ethanol.smi", fd.getFile());
        // Chooses a file in the (GTK) save dialog.
        fd.setDirectory(tmp.getRoot().getPath() + File.separator);
        // Hiding the dialog afterwards hands back the directory and file set here as the choice.
        fd.setFile("saved.smi");
        fd.setVisible(false);
        Path out = tmp.getRoot().toPath().resolve("saved.smi");
        // Polls until the file exists and is not empty, up to about five seconds, since the write
        // can follow the dialog's closing.
        for (int i = 0; i < 100 && !(Files.exists(out) && Files.size(out) > 0); i++) {
            Thread.sleep(50);
        }
        assertEquals("CCO ethanol\n", new String(Files.readAllBytes(out), StandardCharsets.UTF_8));
        mw.dispose();
    }

    @Test
    public void locateMarksParsableMoleculesAndLogsTheRest() throws Exception {
        final List<Point> marks = new ArrayList<Point>();
        // Overriding locateMolPixcel records each located pixel instead of drawing it.
        imageHandler ih = new imageHandler("ChEMBL.50", "MQN", 500) {
            @Override
            public void locateMolPixcel(int x, int y) {
                marks.add(new Point(x, y));
            }
        };
        // A chain of 51 carbons is logged as an exotic molecule and is not located.
        String big = "C".repeat(51);
        ArrayList<String> list = new ArrayList<String>(Arrays.asList("CCCC", "C1CC(", big, "OCC(O)C(O)CO"));
        new mapListOfMolecules(null, ih, list).actionPerformed();
        // Only CCCC and the last molecule are marked, in list order; C1CC( fails to locate and is
        // logged.
        assertEquals(Arrays.asList(new Point(40, 399), new Point(80, 266)), marks);
        assertEquals("2 Molecules Located on the Map!", mapListOfMolecules.msg);
        String log = log();
        assertTrue(log.contains("C1CC( Falied to Locate!"));
        assertTrue(log.contains(big + " Falied to Locate (Exotic Molecule)!"));
        assertTrue(log.contains("2 Molecules Located on the Map!"));
    }
}
