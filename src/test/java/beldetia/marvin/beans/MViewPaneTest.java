/*
 * Checks the structure viewer in two ways. The first test starts the View program on a SMILES file
 * and finds its frame. The other tests build an MViewPane through showPane, a grid of at most 2 x
 * 2 cells with names shown, fed from the shared MOLS table. Every read or change of Swing state
 * goes through SwingUtilities.invokeAndWait, so the checks run on the event thread after earlier
 * events are done. The helpers labels, paint, canvases and rowsOf read the pane's component tree.
 * The last two tests drive a MarkController on a MarkableMoleculeViewComponent built by
 * markableView.
 */
package beldetia.marvin.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.View;
import beldetia.marvin.io.ArrayMDocSource;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.swing.moleculeview.MarkController;
import beldetia.marvin.swing.moleculeview.MarkableMoleculeViewComponent;
import beldetia.marvin.view.swing.TableOptions;
import beldetia.marvin.view.swing.TableSupport;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.MolHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The structure viewer (job 10): the View program, and the rules of its table and cells. Runs under Xvfb. */
public class MViewPaneTest {

    /**
     * Pairs of SMILES and name. molecules picks rows by index, so molecules(1, 4) gives ethanol
     * and glycine, and the name lists asserted below follow this order.
     */
    private static final String[][] MOLS = {
        {"c1ccccc1", "benzene"}, {"CCO", "ethanol"}, {"CC(=O)O", "acetic acid"},
        {"c1ccncc1", "pyridine"}, {"NCC(O)=O", "glycine"},
    };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void viewProgramShowsTheFileAsNamedStructures() throws Exception {
        File f = tmp.newFile("mols.smi");
        StringBuilder sb = new StringBuilder();
        for (String[] s : MOLS) {
            // Spaces become underscores so each line holds a SMILES and a single whitespace-free
            // name; that is why the first test expects acetic_acid rather than acetic acid.
            sb.append(s[0]).append(' ').append(s[1].replace(' ', '_')).append('\n');
        }
        Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        View.main(new String[] {"--disposeonexit", "-r", "2", "-c", "3", f.getPath()});
        View view = null;
        // Polls at most 100 times. Each empty invokeAndWait lets pending events on the event
        // thread finish before the visible frames are searched again. If no View frame appears,
        // view stays null and assertNotNull fails before the try block.
        for (int i = 0; i < 100 && view == null; i++) {
            SwingUtilities.invokeAndWait(() -> { });
            for (Frame w : Frame.getFrames()) {
                if (w instanceof View && w.isVisible()) {
                    view = (View) w;
                }
            }
        }
        assertNotNull(view);
        try {
            JMenuBar mb = view.getJMenuBar();
            List<String> menus = new ArrayList<String>();
            for (int i = 0; i < mb.getMenuCount(); i++) {
                menus.add(mb.getMenu(i).getText());
            }
            assertTrue(menus.toString(), menus.containsAll(Arrays.asList("File", "View", "Table")));
            MViewPane vp = findPane(view.getContentPane());
            assertEquals(5, vp.getTableSupport().getDocCount());
            assertEquals(Arrays.asList("benzene", "ethanol", "acetic_acid", "pyridine", "glycine"), labels(vp));
            // More than 100 pixels differing from the cell background show that the first
            // structure was actually drawn.
            assertTrue(drawnPixels(vp, 0) > 100);
        } finally {
            final View v = view;
            // Disposal runs on the event thread; v is a final copy because the lambda cannot
            // capture the reassigned view.
            SwingUtilities.invokeAndWait(v::dispose);
        }
    }

    /** Rows and columns are maximums: pages keep the full grid, fewer documents a smaller one. */
    @Test
    public void gridPagesAndShrinksToTheDocuments() throws Exception {
        MViewPane pane = showPane(firstMolecules(5));
        TableSupport ts = pane.getTableSupport();
        // Five documents with a 2 x 2 limit: the first page fills all four cells.
        assertEquals(4, canvases(pane).length);
        assertEquals(Arrays.asList("benzene", "ethanol", "acetic acid", "pyridine"), labels(pane));
        SwingUtilities.invokeAndWait(ts::nextPage);
        // The next page holds only the fifth document, and no page follows it.
        assertEquals(Arrays.asList("glycine"), labels(pane));
        assertFalse(ts.hasNextPage());
        SwingUtilities.invokeAndWait(() -> ts.applyDisplayOptions(3, 3, false, false));
        // With three columns, five documents need ceil(5 / 3) = 2 rows and five canvases rather
        // than a full 3 x 3 grid of nine. No name labels remain with these options.
        assertEquals(5, canvases(pane).length);
        assertEquals(2, rowsOf(pane));
        assertTrue(labels(pane).isEmpty());

        MViewPane one = showPane(firstMolecules(1));
        // A single document shrinks the grid to one row and one cell.
        assertEquals(1, rowsOf(one));
        assertEquals(1, canvases(one).length);
    }

    /** Atom labels (with their implicit H: HO, NH2) are inside the cell, not cut at its edges. */
    @Test
    public void labelsStayInsideTheCell() throws Exception {
        MViewPane pane = showPane(molecules(1, 4)); // ethanol, glycine
        for (int cell = 0; cell < 2; cell++) {
            BufferedImage im = paint(pane, cell);
            // The alpha byte is masked off, so only the RGB values are compared against the
            // background.
            int bg = pane.getViewPanel().getMolbg().getRGB() & 0xffffff;
            // Every pixel in the leftmost and rightmost columns of the 200 x 200 image must be
            // background; any label ink there would mean it runs past the edge.
            for (int y = 0; y < im.getHeight(); y++) {
                assertEquals("left edge of cell " + cell, bg, im.getRGB(0, y) & 0xffffff);
                assertEquals("right edge of cell " + cell, bg, im.getRGB(im.getWidth() - 1, y) & 0xffffff);
            }
        }
    }

    /** Copy goes through the clipboard module ("default": structure flavors, "smiles": text) and paste reads it back. */
    @Test
    public void copyAndPasteThroughTheClipboardModule() throws Exception {
        ViewPanel vp = showPane(firstMolecules(1)).getViewPanel();
        // Index 2 is acetic acid. With the default flavor it is copied as a structure and compared
        // with the pasted result through SMILES.
        Molecule m = molecules(2).get(0);
        SwingUtilities.invokeAndWait(() -> vp.setMClipboardMol(new MDocument(m), null, "default"));
        assertEquals(m.toFormat("smiles"), vp.getMClipboardMol().toFormat("smiles"));
        Molecule e = molecules(1).get(0);
        SwingUtilities.invokeAndWait(() -> vp.setMClipboardMol(new MDocument(e), null, "smiles"));
        // With the smiles flavor, ethanol reaches the system clipboard as the plain text CCO.
        assertEquals("CCO", ClipboardHandler.getStringFromClipboard());
    }

    /** The bean serializes a structure whose MRV text is longer than 64 KB, and reads it back. */
    @Test
    public void aLargeStructureSurvivesSerialization() throws Exception {
        Molecule chain = new Molecule();
        // Builds a zigzag chain of 1000 carbons joined by 999 single bonds. x steps by 1.3 and y
        // alternates 0, 0.75, 0, ..., since i % 2 is taken before the multiplication.
        for (int i = 0; i < 1000; i++) {
            chain.add(new MolAtom(6, i * 1.3, i % 2 * 0.75));
            if (i > 0) {
                chain.add(new MolBond(chain.getAtom(i - 1), chain.getAtom(i), 1));
            }
        }
        MViewPane pane = showPane(Arrays.asList(chain));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(new MView(pane));
        out.close();
        MView[] back = new MView[1];
        // Reading the bean back creates Swing components, so it runs on the event thread; the
        // array lets the lambda hand the result out.
        SwingUtilities.invokeAndWait(() -> {
            try {
                back[0] = (MView) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(1000, back[0].getMViewPane().getM(0).getAtomCount());
    }

    private static List<Molecule> firstMolecules(int n) throws Exception {
        // Indexes 0 to n - 1, so n = 3 gives benzene, ethanol and acetic acid, and n = 0 gives an
        // empty list.
        int[] idx = new int[n];
        for (int i = 0; i < n; i++) {
            idx[i] = i;
        }
        return molecules(idx);
    }

    private static List<Molecule> molecules(int... idx) throws Exception {
        List<Molecule> l = new ArrayList<Molecule>();
        for (int i : idx) {
            Molecule m = new MolHandler(MOLS[i][0]).getMolecule();
            m.setName(MOLS[i][1]);
            l.add(m);
        }
        return l;
    }

    /** A pane as the map viewer uses it: grid of at most 2 x 2, names shown. */
    private static MViewPane showPane(List<Molecule> mols) throws Exception {
        MViewPane[] pane = new MViewPane[1];
        SwingUtilities.invokeAndWait(() -> {
            // The pane is created on the event thread.
            pane[0] = new MViewPane();
            pane[0].setBorderWidth(1);
        });
        // The options are set before start hands over the documents, so the first page is laid out
        // with the 2 x 2 limit and names on.
        TableOptions to = pane[0].getTableSupport().getTableOptions();
        to.setViewHandlerType(1);
        to.setMaxRows(2);
        to.setMaxCols(2);
        to.setMolNameShown(true);
        pane[0].getTableSupport().start(new ArrayMDocSource(mols), "test");
        return pane[0];
    }

    private static ViewCanvas[] canvases(MViewPane pane) {
        // One canvas per cell currently shown.
        return pane.getViewPanel().getViewHandler().getCanvases();
    }

    /** A mouse move over a contracted view, and a colour conversion with no map numbers, leave its molecule contracted. */
    @Test
    public void markControllerKeepsTheViewContracted() throws Exception {
        // c1ccccc1CO has 8 heavy atoms, so markableView puts atoms 6 and 7 into a contracted CH2OH
        // group, leaving 7 visible atoms.
        MarkableMoleculeViewComponent v = markableView("c1ccccc1CO");
        MarkController mc = v.getMarkController();
        SwingUtilities.invokeAndWait(() -> v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_MOVED, 0, 0, 100, 100, 0, false)));
        assertEquals(7, v.getMolecule().getAtomCount());
        // With null input, the conversion must return null and leave the contraction in place.
        assertEquals(null, mc.convertNumberMarksToColorMarks(null));
        assertEquals(7, v.getMolecule().getAtomCount());
    }

    /** Highlighting more atoms in a colour leaves the caller's set of the first call as it was. */
    @Test
    public void highlightKeepsTheCallersSet() throws Exception {
        MarkController mc = markableView("CCO").getMarkController();
        // A mutable set is used so that any change to it shows up; a singleton would throw on
        // change instead.
        Set<Integer> first = new HashSet<Integer>(Arrays.asList(0));
        mc.highlightAtoms(first, Color.RED);
        // A second call in the same colour must not add atom 1 to the first call's set.
        mc.highlightAtoms(Collections.singleton(1), Color.RED);
        assertEquals(Collections.singleton(0), first);
    }

    private static MarkableMoleculeViewComponent markableView(String smiles) throws Exception {
        Molecule m = new MolHandler(smiles).getMolecule();
        m.clean(2, null);
        // Only molecules of more than seven atoms get the superatom group; CCO is left as it is.
        if (m.getAtomCount() > 7) {
            SuperatomSgroup sg = new SuperatomSgroup(m);
            m.setSgroupParent(m.getAtom(6), sg, true);
            m.setSgroupParent(m.getAtom(7), sg, true);
            sg.setSubscript("CH2OH");
            sg.contract(0);
        }
        MarkableMoleculeViewComponent v = new MarkableMoleculeViewComponent();
        SwingUtilities.invokeAndWait(() -> {
            v.setSize(200, 200);
            v.setContractVisibleMolecule(true);
            v.setMolecule(m);
            // Contraction is enabled before the molecule is set, then the mark controller is
            // attached, all on the event thread.
            v.setMarkController(new MarkController(true, MarkController.ATOM_MARK_CIRCLE, false));
        });
        return v;
    }

    private static int rowsOf(MViewPane pane) {
        // Throws ClassCastException if the view handler's component does not use a GridLayout.
        return ((java.awt.GridLayout) pane.getViewPanel().getViewHandler().getComponent().getLayout()).getRows();
    }

    private static BufferedImage paint(MViewPane pane, int cell) throws Exception {
        BufferedImage im = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> {
            Graphics2D g = im.createGraphics();
            // The cell is painted into a fixed 200 x 200 RGB image on the event thread, and the
            // graphics context is released afterwards.
            canvases(pane)[cell].paintGraphics(g, new Dimension(200, 200), false, 1.0, 0);
            g.dispose();
        });
        return im;
    }

    private static int drawnPixels(MViewPane pane, int cell) throws Exception {
        BufferedImage im = paint(pane, cell);
        int bg = pane.getViewPanel().getMolbg().getRGB() & 0xffffff;
        int drawn = 0;
        for (int y = 0; y < im.getHeight(); y++) {
            for (int x = 0; x < im.getWidth(); x++) {
                // Counts pixels that differ from the background, at most 200 * 200 = 40000.
                if ((im.getRGB(x, y) & 0xffffff) != bg) {
                    drawn++;
                }
            }
        }
        return drawn;
    }

    private static List<String> labels(MViewPane pane) throws Exception {
        List<String> l = new ArrayList<String>();
        SwingUtilities.invokeAndWait(() -> collectLabels(pane, l));
        return l;
    }

    private static void collectLabels(Container c, List<String> l) {
        // Walks depth first, so labels come in component order. A JLabel is tested before the
        // Container branch, so its own children are never searched.
        for (Component comp : c.getComponents()) {
            if (comp instanceof JLabel) {
                l.add(((JLabel) comp).getText());
            } else if (comp instanceof Container) {
                collectLabels((Container) comp, l);
            }
        }
    }

    private static MViewPane findPane(Container c) {
        // Depth first: returns the first MViewPane found, or null when the tree holds none.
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
