/*
 * Before each test, opens the viewer on a written SDF of three named records that carry an ID
 * field, and after each test disposes it. The tests drive File Save As, View Implicit Hydrogens
 * and Structure Clean 3D Conformer and check the results against the ViewPanel. Menu items come
 * from ViewProgramTest.item, and dialogs are found by polling Window.getWindows with find, a
 * generic depth-first search. saveAndRead posts the Save As click with invokeLater, approves the
 * chooser from the test thread and reads the written file back. cellPixels renders a cell canvas
 * into an image so drawings can be compared.
 */
package beldetia.marvin.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.View;
import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The structure viewer on an SDF of named records with fields: Save As .smi and .mol read back
 * record by record, the Implicit Hydrogens settings, Clean 3D Conformer on the selected cell.
 * Runs under Xvfb.
 */
public class ViewSaveAndPaintTest {

    /**
     * Parallel to NAMES: entry i is written as record i with name NAMES[i] and ID "R" + i.
     */
    private static final String[] SMILES = {"CCO", "C/C=C/C(=O)O", "CC(C)CC"};
    private static final String[] NAMES = {"ethanol", "crotonic acid", "isopentane"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private View view;
    private ViewPanel vp;

    @Before
    public void open() throws Exception {
        File sdf = tmp.newFile("named.sdf");
        MolExporter ex = new MolExporter(new FileOutputStream(sdf), "sdf");
        for (int i = 0; i < SMILES.length; i++) {
            Molecule m = new MolHandler(SMILES[i]).getMolecule();
            // 2D coordinates before the record is written.
            m.clean(2, null);
            m.setName(NAMES[i]);
            m.setProperty("ID", "R" + i);
            ex.write(m);
        }
        ex.close();
        View.main(new String[] {"--disposeonexit", sdf.getPath()});
        // Stops once view is set, or after 100 rounds. Each round empties the event queue first,
        // and the molecule count must reach three, so a window still loading is passed over.
        for (int i = 0; i < 100 && view == null; i++) {
            SwingUtilities.invokeAndWait(() -> { });
            for (Frame w : Frame.getFrames()) {
                MViewPane p = w instanceof View && w.isVisible() ? find(((View) w).getContentPane(), MViewPane.class) : null;
                if (p != null && p.getViewPanel().getMolCount() == SMILES.length) {
                    view = (View) w;
                    vp = p.getViewPanel();
                }
            }
            Thread.sleep(50);
        }
        // A failed setup still runs close, which skips the null view.
        assertNotNull("no viewer window", view);
    }

    @After
    public void close() throws Exception {
        if (view != null) {
            SwingUtilities.invokeAndWait(view::dispose);
        }
    }

    /** File > Save As "x.smi" writes "SMILES name" lines: the records read back with their names. */
    @Test
    public void smilesFileKeepsTheNames() throws Exception {
        List<Molecule> back = saveAndRead("out.smi");
        assertEquals(SMILES.length, back.size());
        for (int i = 0; i < SMILES.length; i++) {
            assertEquals(NAMES[i], back.get(i).getName());
            // Compared by unique SMILES, so atom order and coordinates may differ after the round
            // trip.
            assertEquals(vp.getM(i).toFormat("smiles:u"), back.get(i).toFormat("smiles:u"));
        }
    }

    /** File > Save As "x.mol" of several structures reads back as the same structures. */
    @Test
    public void molFileOfSeveralStructuresReadsBackEach() throws Exception {
        List<Molecule> back = saveAndRead("out.mol");
        assertEquals(SMILES.length, back.size());
        for (int i = 0; i < SMILES.length; i++) {
            assertEquals(vp.getM(i).toFormat("smiles:u"), back.get(i).toFormat("smiles:u"));
            // The ID field of each record survives the mol round trip.
            assertEquals("R" + i, back.get(i).getProperty("ID"));
        }
    }

    /**
     * View > Implicit Hydrogens: "On Heteroatoms and Terminal Carbons" adds the CH3 labels and
     * "All" the CH labels too; each cell is fitted to what the chosen setting draws.
     */
    @Test
    public void implicitHydrogenSettingsDrawCarbonLabels() throws Exception {
        // The order matters, because each setting is compared with the one before it.
        String[] settings = {"On Heteroatoms", "On Heteroatoms and Terminal Carbons", "All"};
        List<int[]> drawn = new ArrayList<int[]>();
        for (String s : settings) {
            SwingUtilities.invokeAndWait(ViewProgramTest.item(view.getJMenuBar(), "View", "Implicit Hydrogens", s)::doClick);
            SwingUtilities.invokeAndWait(() -> { });
            // The pixels as the setting left them. The cells are then re-laid out as for a new
            // cell, and the pixels must not change, which shows that the setting already fitted
            // the cell.
            int[] shown = cellPixels(2);
            SwingUtilities.invokeAndWait(() -> {
                vp.updateCells();
                view.validate();
            });
            assertArrayEquals(s + ": fitted as a new cell is", cellPixels(2), shown);
            drawn.add(shown);
        }
        // Cell 2 is isopentane, with terminal CH3 groups and one CH, so each step should add
        // labels and change the pixels.
        assertFalse("CH3 labels", Arrays.equals(drawn.get(0), drawn.get(1)));
        assertFalse("CH labels", Arrays.equals(drawn.get(1), drawn.get(2)));
    }

    /** Structure > Clean 3D Conformer offers conformers of the selected cell; the chosen one replaces it. */
    @Test
    public void clean3dConformerOffersConformersOfTheSelectedCell() throws Exception {
        // Selects isopentane, which has five carbons; the atom count checked below is 5.
        SwingUtilities.invokeAndWait(() -> vp.setSelectedCellIndex(2));
        // invokeLater, because the click opens a dialog that this thread must find.
        SwingUtilities.invokeLater(ViewProgramTest.item(view.getJMenuBar(), "Structure", "Clean 3D Conformer")::doClick);
        JDialog d = null;
        // Up to 100 rounds, 100 ms apart, looking for a showing JDialog titled "Conformers".
        for (int i = 0; i < 100 && d == null; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && "Conformers".equals(((JDialog) w).getTitle())) {
                    d = (JDialog) w;
                }
            }
            Thread.sleep(100);
        }
        assertNotNull("the conformers are offered", d);
        MViewPane confs = find(d.getContentPane(), MViewPane.class);
        int n = confs.getViewPanel().getMolCount();
        assertTrue("rotamers besides the structure", n > 1);
        // The last conformer is kept, so its coordinates can be compared with the replacement.
        Molecule chosen = confs.getViewPanel().getM(n - 1);
        JDialog dialog = d;
        SwingUtilities.invokeAndWait(() -> {
            confs.getViewPanel().setSelectedCellIndex(n - 1);
            // The OK button is found by its text and pressed on the event thread.
            find(dialog.getContentPane(), AbstractButton.class, "OK").doClick();
        });
        SwingUtilities.invokeAndWait(() -> { });
        Molecule m = vp.getM(2);
        // The replacement must be 3D, keep 5 atoms, and put each atom within 1e-6 of the chosen
        // conformer's atom.
        assertEquals(3, m.getDim());
        assertEquals(5, m.getAtomCount());
        for (int i = 0; i < m.getAtomCount(); i++) {
            assertEquals(0, m.getAtom(i).getLocation().distance(chosen.getAtom(i).getLocation()), 1e-6);
        }
    }

    private List<Molecule> saveAndRead(String name) throws Exception {
        File f = new File(tmp.getRoot(), name);
        SwingUtilities.invokeLater(ViewProgramTest.item(view.getJMenuBar(), "File", "Save As...")::doClick);
        JFileChooser fc = null;
        // Each round sleeps first, then scans; once fc is set, later windows no longer replace it.
        for (int i = 0; i < 200 && fc == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                fc = fc == null && w.isVisible() ? find(w, JFileChooser.class) : fc;
            }
        }
        assertNotNull("no file chooser", fc);
        JFileChooser chooser = fc;
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(f);
            chooser.approveSelection();
        });
        SwingUtilities.invokeAndWait(() -> { });
        MolImporter mi = new MolImporter(f.getPath());
        List<Molecule> back = new ArrayList<Molecule>();
        for (Molecule m; (m = mi.read()) != null; ) {
            back.add(m);
        }
        mi.close();
        return back;
    }

    /** The pixels of the cell of document i as it paints itself. */
    private int[] cellPixels(int i) throws Exception {
        // A holder, so the lambda on the event thread can hand the pixels back.
        int[][] px = new int[1][];
        SwingUtilities.invokeAndWait(() -> {
            ViewCanvas c = vp.getViewHandler().getCanvas(i);
            // The image has the canvas's current size; a zero width or height makes the
            // BufferedImage constructor throw.
            BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
            // paint draws into the image right away, unlike repaint, so the pixels are ready when
            // invokeAndWait returns.
            c.paint(img.getGraphics());
            px[0] = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        });
        return px[0];
    }

    private static <T> T find(Container c, Class<T> type) {
        return find(c, type, null);
    }

    /** The first component of the type (with the text, for a button) in the container. */
    private static <T> T find(Container c, Class<T> type, String text) {
        for (Component comp : c.getComponents()) {
            // The text is checked only when it is non-null, and the check casts to AbstractButton,
            // so type must then be a button type.
            if (type.isInstance(comp) && (text == null || text.equals(((AbstractButton) comp).getText()))) {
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
}
