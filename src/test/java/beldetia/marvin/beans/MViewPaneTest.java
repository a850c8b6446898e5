package beldetia.marvin.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.View;
import beldetia.marvin.io.ArrayMDocSource;
import beldetia.marvin.view.swing.TableOptions;
import beldetia.marvin.view.swing.TableSupport;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The structure viewer: MViewPane showing a table of molecules, and the View program. Runs under Xvfb. */
public class MViewPaneTest {

    private static final String[][] MOLS = {
        {"c1ccccc1", "benzene"}, {"CCO", "ethanol"}, {"CC(=O)O", "acetic acid"},
        {"c1ccncc1", "pyridine"}, {"C1CCCCC1", "cyclohexane"},
    };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private JFrame frame;
    private MViewPane pane;

    @Before
    public void showPane() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame("MViewPaneTest");
            pane = new MViewPane();
            pane.setBorderWidth(1);
            frame.getContentPane().add(pane);
        });
    }

    @After
    public void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    private static List<Molecule> molecules() throws Exception {
        List<Molecule> l = new ArrayList<Molecule>();
        for (String[] s : MOLS) {
            Molecule m = new MolHandler(s[0]).getMolecule();
            m.setName(s[1]);
            l.add(m);
        }
        return l;
    }

    /** Loads the five molecules into a 2 x 2 table with names, and shows the frame. */
    private void loadTable() throws Exception {
        TableSupport ts = pane.getTableSupport();
        TableOptions to = ts.getTableOptions();
        to.setViewHandlerType(1);
        to.setMaxRows(2);
        to.setMaxCols(2);
        to.setMolNameShown(true);
        ts.start(new ArrayMDocSource(molecules()), "test");
        SwingUtilities.invokeAndWait(() -> {
            frame.pack();
            frame.setVisible(true);
        });
    }

    private List<String> labels() throws Exception {
        List<String> l = new ArrayList<String>();
        SwingUtilities.invokeAndWait(() -> collectLabels(pane, l));
        return l;
    }

    private static void collectLabels(Container c, List<String> l) {
        for (Component comp : c.getComponents()) {
            if (comp instanceof JLabel) {
                l.add(((JLabel) comp).getText());
            } else if (comp instanceof Container) {
                collectLabels((Container) comp, l);
            }
        }
    }

    private ViewCanvas[] canvases() {
        return pane.getViewPanel().getViewHandler().getCanvases();
    }

    @Test
    public void tableShowsPagesOfNamedMolecules() throws Exception {
        loadTable();
        TableSupport ts = pane.getTableSupport();
        assertEquals(5, ts.getDocCount());
        assertEquals(4, canvases().length);
        assertEquals(Arrays.asList("benzene", "ethanol", "acetic acid", "pyridine"), labels());
        assertTrue(ts.hasNextPage());

        SwingUtilities.invokeAndWait(ts::nextPage);
        assertEquals(1, canvases().length);
        assertEquals(Arrays.asList("cyclohexane"), labels());
        assertFalse(ts.hasNextPage());

        SwingUtilities.invokeAndWait(ts::previousPage);
        assertEquals("benzene", labels().get(0));
    }

    @Test
    public void cellsDrawTheStructures() throws Exception {
        loadTable();
        BufferedImage im = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Color bg = pane.getViewPanel().getMolbg();
        SwingUtilities.invokeAndWait(() -> {
            ViewCanvas c = canvases()[0];
            Graphics2D g = im.createGraphics();
            c.paintGraphics(g, new Dimension(200, 200), false, 1.0, 0);
            g.dispose();
        });
        int drawn = 0;
        for (int y = 0; y < im.getHeight(); y++) {
            for (int x = 0; x < im.getWidth(); x++) {
                if ((im.getRGB(x, y) & 0xffffff) != (bg.getRGB() & 0xffffff)) {
                    drawn++;
                }
            }
        }
        assertTrue("benzene was not drawn: " + drawn + " pixels", drawn > 100);
    }

    @Test
    public void selectedCellGivesItsMolecule() throws Exception {
        loadTable();
        assertEquals(-1, pane.getSelectedIndex());
        SwingUtilities.invokeAndWait(() -> pane.getViewPanel().setSelectedCellIndex(1));
        assertEquals(1, pane.getSelectedIndex());
        assertEquals("ethanol", pane.getM(pane.getSelectedIndex()).getName());
        assertNull(pane.getM(7));
    }

    @Test
    public void displayOptionsChangeTheGrid() throws Exception {
        loadTable();
        JMenu menu = new JMenu("Table");
        pane.getTableSupport().makeTableMenu(menu);
        assertEquals("Display Options...", menu.getItem(0).getText());
        SwingUtilities.invokeAndWait(() -> pane.getTableSupport().applyDisplayOptions(1, 3, false, false));
        assertEquals(3, canvases().length);
        assertTrue(labels().isEmpty());
    }

    @Test
    public void viewProgramShowsTheFileWithItsMenus() throws Exception {
        File f = tmp.newFile("mols.smi");
        StringBuilder sb = new StringBuilder();
        for (String[] s : MOLS) {
            sb.append(s[0]).append(' ').append(s[1].replace(' ', '_')).append('\n');
        }
        Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        View.main(new String[] {"--disposeonexit", "--gridbag", "-r", "2", "-c", "3", f.getPath()});
        View view = null;
        for (int i = 0; i < 100 && view == null; i++) {
            SwingUtilities.invokeAndWait(() -> { });
            for (Frame w : Frame.getFrames()) {
                if (w instanceof View && w.isVisible()) {
                    view = (View) w;
                }
            }
        }
        assertNotNull(view);
        JMenuBar mb = view.getJMenuBar();
        List<String> menus = new ArrayList<String>();
        for (int i = 0; i < mb.getMenuCount(); i++) {
            menus.add(mb.getMenu(i).getText());
        }
        assertTrue(menus.toString(), menus.contains("Table"));
        MViewPane vp = findPane(view.getContentPane());
        assertEquals(5, vp.getTableSupport().getDocCount());
        assertEquals(6, vp.getTableSupport().getPageSize());
        assertEquals("ethanol", vp.getM(1).getName());
        final View v = view;
        SwingUtilities.invokeAndWait(v::dispose);
    }

    private static MViewPane findPane(Container c) {
        for (Component comp : c.getComponents()) {
            if (comp instanceof MViewPane) {
                return (MViewPane) comp;
            }
            if (comp instanceof Container) {
                MViewPane p = findPane((Container) comp);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }
}
