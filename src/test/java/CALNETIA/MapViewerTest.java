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
import java.awt.Point;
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

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The map viewer's jobs, run under Xvfb. No test leaves this machine. */
public class MapViewerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static BinServer server;
    private static Path opened;

    @BeforeClass
    public static void startServer() throws IOException {
        Path bins = tmp.newFolder("bins").toPath();
        Files.write(bins.resolve("DrugBank.bin1"), "CCO DB1 Ethanol approved\nCO DB2 Methanol approved\n".getBytes(StandardCharsets.UTF_8));
        Files.write(bins.resolve("ChEMBL.50.bin1"), "CCO CHEMBL545 ethanol\n".getBytes(StandardCharsets.UTF_8));
        Files.write(bins.resolve("GDB.bin1"), "C1CC1N GDB17_1001\nOC1CCC1 GDB17_1002\n".getBytes(StandardCharsets.UTF_8));
        server = new BinServer(bins, 0);
        server.start();
        System.setProperty("calnetia.binserver", "http://localhost:" + server.getPort());
        // The "browser" only writes down the address it is asked to open.
        opened = tmp.getRoot().toPath().resolve("opened.txt");
        File browser = tmp.newFile("browser.sh");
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
        appletMain.dbName = "ChEMBL.50";
        appletMain.mapName = "MQN";
        appletMain.mapSize = new Point(500, 500);
        Files.deleteIfExists(opened);
    }

    private static MViewPane pane(MolWindow mw) throws Exception {
        Field f = MolWindow.class.getDeclaredField("mvpane");
        f.setAccessible(true);
        return (MViewPane) f.get(mw);
    }

    private static List<String> names(MolWindow mw, int n) throws Exception {
        MViewPane p = pane(mw);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < n; i++) {
            Molecule m = p.getM(i);
            names.add(m == null ? null : m.getName());
        }
        return names;
    }

    private static JButton button(Container c, String text) {
        for (Component comp : c.getComponents()) {
            if (comp instanceof JButton && text.equals(((JButton) comp).getText())) {
                return (JButton) comp;
            }
            if (comp instanceof Container) {
                JButton b = button((Container) comp, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    private static String waitForOpened() throws Exception {
        for (int i = 0; i < 100 && !Files.exists(opened); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        return new String(Files.readAllBytes(opened), StandardCharsets.UTF_8).trim();
    }

    private static String log() throws Exception {
        SwingUtilities.invokeAndWait(() -> { });
        return logWindow.logText.getText();
    }

    @Test
    public void splashShowsFrontPage() throws Exception {
        beginWindow bw = new beginWindow();
        assertTrue(bw.isVisible());
        bw.dispose();
    }

    @Test
    public void oneLineBinShowsItsNamedMolecule() throws Exception {
        MolWindow mw = new MolWindow();
        mw.setMolsFile("CCO ethanol", "bin7");
        assertEquals(Arrays.asList("ethanol"), names(mw, 1));
        // The grid is 4 x 4 with names, and "Display Options" holds the viewer's table menu.
        assertEquals(4, mw.tableOption.getMaxRows());
        assertEquals(4, mw.tableOption.getMaxCols());
        assertTrue(mw.tableOption.isMolNameShown());
        assertEquals("Display Options", mw.getJMenuBar().getMenu(0).getText());
        assertTrue(mw.getJMenuBar().getMenu(0).getItemCount() > 0);
        mw.dispose();
    }

    @Test
    public void largeBinNamesFollowTheDatabase() throws Exception {
        appletMain.dbName = "DrugBank";
        MolWindow mw = new MolWindow();
        mw.handlerForLargeMolecules("DrugBank.bin1");
        assertEquals(Arrays.asList(" DB1 Ethanol approved", " DB2 Methanol approved"), names(mw, 2));
        appletMain.dbName = "ChEMBL.50";
        mw = new MolWindow();
        mw.handlerForLargeMolecules("ChEMBL.50.bin1");
        assertEquals(Arrays.asList("CHEMBL545 ethanol"), names(mw, 1));
        appletMain.dbName = "GDB";
        mw = new MolWindow();
        mw.handlerForLargeMolecules("GDB.bin1");
        assertEquals(Arrays.asList("GDB17_1001", "GDB17_1002"), names(mw, 2));
    }

    @Test
    public void lookUpWithoutSelectionWarns() throws Exception {
        MolWindow mw = new MolWindow();
        mw.setMolsFile("CCO CHEMBL545_x", "bin");
        button(mw.getContentPane(), "Look In ChEMBL").doClick();
        assertTrue(MolWindow.smw.isVisible());
        MolWindow.smw.setVisible(false);
        mw.dispose();
    }

    @Test
    public void lookUpOpensTheChemblPage() throws Exception {
        MolWindow mw = new MolWindow();
        mw.setMolsFile("CCO CHEMBL545_x", "bin");
        pane(mw).getViewPanel().setSelectedCellIndex(0);
        button(mw.getContentPane(), "Look In ChEMBL").doClick();
        assertEquals("https://www.ebi.ac.uk/chembl/compound/inspect/CHEMBL545", waitForOpened());
        mw.dispose();
    }

    @Test
    public void mqnSearchSendsTripleBondsAsTriBond() throws Exception {
        MolWindow mw = new MolWindow();
        mw.setMolsFile("CC#N acetonitrile", "bin");
        pane(mw).getViewPanel().setSelectedCellIndex(0);
        button(mw.getContentPane(), "Search In ChEMBL").doClick();
        String url = waitForOpened();
        assertTrue(url, url.startsWith(System.getProperty("calnetia.binserver") + "/chemblMuti.v1/index.html?"));
        assertTrue(url, url.contains("TriBond") && !url.contains("#"));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("TriBond"));
        }
        mw.dispose();
    }

    @Test
    public void saveBinWritesTheLine() throws Exception {
        MolWindow mw = new MolWindow();
        mw.setMolsFile("CCO ethanol", "bin7");
        File out = new File(tmp.getRoot(), "bin7.smi");
        MolWindow.saveBinMols worker = mw.new saveBinMols("bin7", out.getPath(), mw.sMI);
        worker.execute();
        worker.get();
        assertEquals("CCO ethanol\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        mw.dispose();
    }

    @Test
    public void locateMarksParsableMoleculesAndLogsTheRest() throws Exception {
        final List<Point> marks = new ArrayList<Point>();
        imageHandler ih = new imageHandler("ChEMBL.50", "MQN", 500) {
            @Override
            public void locateMolPixcel(int x, int y) {
                marks.add(new Point(x, y));
            }
        };
        String big = "C".repeat(51);
        ArrayList<String> list = new ArrayList<String>(Arrays.asList("CCCC", "C1CC(", big, "OCC(O)C(O)CO"));
        new mapListOfMolecules(null, ih, list).actionPerformed();
        assertEquals(2, marks.size());
        assertEquals(new Point(40, 399), marks.get(0));
        assertEquals("2 Molecules Located on the Map!", mapListOfMolecules.msg);
        String log = log();
        assertTrue(log.contains("C1CC( Falied to Locate!"));
        assertTrue(log.contains(big + " Falied to Locate (Exotic Molecule)!"));
        assertTrue(log.contains("2 Molecules Located on the Map!"));
    }

    @Test
    public void startOpensBinsAndReportsMissingOnes() throws Exception {
        final appletMain[] ma = new appletMain[1];
        SwingUtilities.invokeAndWait(() -> ma[0] = new appletMain());
        MolWindow one = ma[0].openBin("CCO ethanol");
        assertNotNull(one);
        assertEquals("ethanol", one.getTitle());
        MolWindow large = ma[0].openBin("ChEMBL.50.bin1");
        assertEquals(Arrays.asList("CHEMBL545 ethanol"), names(large, 1));
        assertNull(ma[0].openBin("none.bin"));
        assertTrue(log().contains("Could not open bin none.bin"));
        one.dispose();
        large.dispose();
        ma[0].dispose();
    }
}
