/*
 * Writes an SDF, runs the viewer's main on it and drives the opened window through its menu bar, a
 * popup filled by the view panel, the file chooser and the clipboard handler, checking the results
 * on the ViewPanel. start waits until a visible View frame holds an MViewPane with as many
 * molecules as SMILES has, so every file passed to it must have that many records. item walks the
 * menu texts down from the bar without showing any menu. Save As is clicked with invokeLater so
 * that the test thread stays free, and approveFileChooser then finds and approves the chooser that
 * the click opens. findChooser and findPane are depth-first searches that return the first match.
 */
package beldetia.marvin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.View;
import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The structure viewer program (job 10) run on an SDF as a user runs it. Runs under Xvfb. */
public class ViewProgramTest {

    /**
     * Three records. start compares the loaded molecule count with this length, and
     * allFieldsAndStereoLabels also writes three records for that reason.
     */
    private static final String[] SMILES = {"c1ccccc1O", "CC(=O)Oc1ccccc1C(=O)O", "NCC(O)=O"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Save As .smi, .sdf and .mrv from the File menu reads back; items of the View and Structure
     * menus change the display and the structure; a 3D cell spins and its saved frames turn; Copy
     * As offers each image format and puts its bytes on the clipboard.
     */
    @Test
    public void viewSavesSpinsAndCopiesImages() throws Exception {
        File sdf = tmp.newFile("three.sdf");
        MolExporter ex = new MolExporter(new FileOutputStream(sdf), "sdf");
        for (String s : SMILES) {
            ex.write(new MolHandler(s).getMolecule());
        }
        ex.close();
        View view = start(sdf);
        try {
            JMenuBar mb = view.getJMenuBar();
            ViewPanel vp = findPane(view.getContentPane()).getViewPanel();
            for (String ext : new String[] {"smi", "sdf", "mrv"}) {
                File f = new File(tmp.getRoot(), "out." + ext);
                // invokeLater, because the click may not return until the chooser is closed, and
                // this thread has to approve it.
                SwingUtilities.invokeLater(item(mb, "File", "Save As...")::doClick);
                approveFileChooser(f);
                MolImporter mi = new MolImporter(f.getPath());
                List<String> back = new ArrayList<String>();
                // Reads records until read returns null.
                for (Molecule m; (m = mi.read()) != null; ) {
                    back.add(m.toFormat("smiles:u"));
                }
                mi.close();
                assertEquals(ext, 3, back.size());
                // Compared by unique SMILES, so only the structure of record 1 must match cell 1,
                // not its coordinates.
                assertEquals(ext, vp.getM(1).toFormat("smiles:u"), back.get(1));
            }

            SwingUtilities.invokeAndWait(item(mb, "View", "Colors", "Monochrome")::doClick);
            assertEquals("mono", vp.painterCommon.getColorScheme());
            SwingUtilities.invokeAndWait(item(mb, "Structure", "Aromatization Method", "Loose")::doClick);
            assertEquals(3, vp.getUserSettings().getAromatizeMethod());
            // Cell 0 is selected first, because the test expects Clean 3D to make that molecule
            // three-dimensional.
            SwingUtilities.invokeAndWait(() -> vp.setSelectedCellIndex(0));
            SwingUtilities.invokeAndWait(item(mb, "Structure", "Clean 3D")::doClick);
            assertEquals(3, vp.getM(0).getDim());

            JPopupMenu popup = new JPopupMenu();
            // Builds the animation menu for cell 0 into a fresh popup. Its first item is clicked
            // and must start a spin longer than 10.
            SwingUtilities.invokeAndWait(() -> vp.addAnimationMenu(popup, true, 0, null));
            SwingUtilities.invokeAndWait(((JMenuItem) popup.getComponent(0))::doClick);
            assertTrue(vp.isAnimated(0));
            assertTrue(vp.getSpinAnimLength(0) > 10);
            // The rotation transform is kept as a string snapshot; the "next" step of the saving
            // animator must change it.
            String t0 = vp.getViewHandler().getCanvas(0).getPainter().getRTransform().toString();
            SwingUtilities.invokeAndWait(() -> vp.getAnimatorForSaving(0).modfunc("next"));
            assertNotEquals(t0, vp.getViewHandler().getCanvas(0).getPainter().getRTransform().toString());

            List<String> images = Arrays.asList("JPEG", "PNG", "GIF", "BMP", "TIFF", "PDF", "PostScript");
            assertTrue(ClipboardHandler.getCopyAsTransferableNames().containsAll(images));
            for (String fmt : images) {
                Transferable t = ClipboardHandler.getTransferableFor(vp.getM(1), null, fmt);
                // Reads the last flavor offered, as an InputStream, and requires more than 100
                // bytes for each format.
                DataFlavor fl = t.getTransferDataFlavors()[t.getTransferDataFlavors().length - 1];
                assertTrue(fmt, ((InputStream) t.getTransferData(fl)).readAllBytes().length > 100);
            }
        } finally {
            // Disposing in finally means a failed assertion leaves no window behind for a later
            // frame search.
            SwingUtilities.invokeAndWait(view::dispose);
        }
    }

    /**
     * "-f all" shows every field under the structure; the R/S Labels menu starts at the painter's
     * "Off"; a chain double bond has its E/Z, a six-membered ring's none.
     */
    @Test
    public void allFieldsAndStereoLabels() throws Exception {
        File sdf = tmp.newFile("fields.sdf");
        MolExporter ex = new MolExporter(new FileOutputStream(sdf), "sdf");
        for (String s : new String[] {"C/C=C/C", "C1=CC=CC=C1", "C[C@H](N)C(O)=O"}) {
            Molecule m = new MolHandler(s).getMolecule();
            // Gives 2D coordinates. ID holds the SMILES, so under "-f all" the label of cell 0
            // contains "ID: C/C=C/C".
            m.clean(2, null);
            m.setProperty("ID", s);
            ex.write(m);
        }
        ex.close();
        View view = start(sdf, "-f", "all");
        try {
            MViewPane pane = findPane(view.getContentPane());
            assertTrue(pane.getTableSupport().getLabel(0), pane.getTableSupport().getLabel(0).contains("ID: C/C=C/C"));
            assertTrue(item(view.getJMenuBar(), "View", "Stereo", "R/S Labels", "Off").isSelected());
            Molecule butene = pane.getM(0), benzene = pane.getM(1);
            // The test takes bond 1 of C/C=C/C as the double bond, which must read TRANS; bond 0
            // of the ring must have no E/Z value.
            assertEquals(beldetia.struc.StereoConstants.TRANS, butene.getStereo2(butene.getBond(1)));
            assertEquals(0, benzene.getStereo2(benzene.getBond(0)));
        } finally {
            SwingUtilities.invokeAndWait(view::dispose);
        }
    }

    private static View start(File f, String... opts) throws Exception {
        // --disposeonexit comes first, then the caller's options, and the file path last.
        List<String> args = new ArrayList<String>(Arrays.asList("--disposeonexit"));
        args.addAll(Arrays.asList(opts));
        args.add(f.getPath());
        View.main(args.toArray(new String[0]));
        // Each round empties the event queue and then scans the frames; up to 100 rounds, 50 ms
        // apart.
        for (int i = 0; i < 100; i++) {
            SwingUtilities.invokeAndWait(() -> { });
            for (Frame w : Frame.getFrames()) {
                if (w instanceof View && w.isVisible()) {
                    MViewPane p = findPane(((View) w).getContentPane());
                    if (p != null && p.getViewPanel().getMolCount() == SMILES.length) {
                        return (View) w;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no viewer window");
    }

    /** The menu item reached through the labels, from a menu of the bar. */
    static JMenuItem item(JMenuBar mb, String... path) {
        JMenuItem found = null;
        MenuElement[] elems = mb.getSubElements();
        for (String label : path) {
            found = null;
            for (MenuElement e : elems) {
                if (e instanceof JMenuItem && label.equals(((JMenuItem) e).getText())) {
                    found = (JMenuItem) e;
                }
            }
            assertNotNull(label, found);
            elems = found instanceof JMenu ? ((JMenu) found).getPopupMenu().getSubElements() : new MenuElement[0];
        }
        return found;
    }

    private static void approveFileChooser(File f) throws Exception {
        // Polls up to 200 times, 50 ms apart, searching only visible windows.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                JFileChooser fc = w.isVisible() ? findChooser(w) : null;
                if (fc != null) {
                    SwingUtilities.invokeAndWait(() -> {
                        fc.setSelectedFile(f);
                        fc.approveSelection();
                    });
                    // Lets events queued by the approval run, such as the save, before the caller
                    // reads the file.
                    SwingUtilities.invokeAndWait(() -> { });
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no file chooser");
    }

    private static JFileChooser findChooser(Container c) {
        for (Component comp : c.getComponents()) {
            if (comp instanceof JFileChooser) {
                return (JFileChooser) comp;
            }
            if (comp instanceof Container) {
                JFileChooser fc = findChooser((Container) comp);
                if (fc != null) {
                    return fc;
                }
            }
        }
        return null;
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
