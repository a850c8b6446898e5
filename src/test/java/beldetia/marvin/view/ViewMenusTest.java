/*
 * Exercises the structure viewer end to end by launching it through View.main on a temporary file
 * and then reading its Swing components. The helper open() waits until a visible View shows
 * exactly one molecule and records that window in the view field, and close() disposes of it after
 * each test. The helper find() locates components such as the MViewPane, a JFileChooser or a
 * submenu by walking the component tree. Every Swing access and action goes through the event
 * dispatch thread, while the waiting and polling happen on the test thread.
 */
package beldetia.marvin.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.View;
import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.common.swing.DispOptsActions;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.MolHandler;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The structure viewer on the files a user opens in it. Runs under Xvfb. */
public class ViewMenusTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by open() once a viewer window is found; it stays null if a test fails before that, and
     * close() then skips disposal.
     */
    private View view;

    @After
    public void close() throws Exception {
        if (view != null) {
            // invokeAndWait makes the disposal finish on the event thread before the next test
            // opens its own viewer.
            SwingUtilities.invokeAndWait(view::dispose);
        }
    }

    /** A reaction read from an .rxn file is shown with its arrow between reactants and products. */
    @Test
    public void rxnFileIsShownWithItsArrow() throws Exception {
        Molecule r = new MolHandler("CCO.CC(=O)O>>CC(=O)OCC.O").getMolecule();
        r.clean(2, null);
        File f = tmp.newFile("ester.rxn");
        // The reaction is written as rxn text, so the viewer reads it back from a file with an
        // .rxn name.
        Files.write(f.toPath(), r.toFormat("rxn").getBytes());
        ViewPanel vp = open(f);
        Molecule m = vp.getM(0);
        assertTrue(m instanceof RxnMolecule);
        assertNotNull("the reaction arrow", ((RxnMolecule) m).getReactionArrow());
    }

    /** A file opened from File > Open is listed in File > Recent Files at once. */
    @Test
    public void fileOpenedIsListedInRecentFiles() throws Exception {
        File a = tmp.newFile("a.smi"), b = tmp.newFile("b.smi");
        Files.write(a.toPath(), "CCO\n".getBytes());
        Files.write(b.toPath(), "CCN\n".getBytes());
        open(a);
        MViewPane pane = find(view.getContentPane(), MViewPane.class);
        // invokeLater lets the test thread go on to poll for the chooser instead of waiting for
        // this call to return.
        SwingUtilities.invokeLater(() -> pane.showFileDialog("open", null));
        JFileChooser fc = null;
        // Polls up to 100 times, 50 ms apart, and keeps the first JFileChooser found in any
        // visible window.
        for (int i = 0; i < 100 && fc == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                fc = fc == null && w.isVisible() ? find(w, JFileChooser.class) : fc;
            }
        }
        // Copied to a final local so the lambda below can use it.
        JFileChooser chooser = fc;
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(b);
            chooser.approveSelection();
        });
        // A one-element array lets the event-thread lambda hand its result back to the test
        // thread.
        JMenu[] recent = new JMenu[1];
        SwingUtilities.invokeAndWait(() -> {
            JMenu file = view.getJMenuBar().getMenu(0);
            file.setSelected(true); // opening the File menu
            file.setSelected(false);
            // The first JMenu inside the File popup is taken to be Recent Files, and its first
            // item should name the file opened last.
            recent[0] = find(file.getPopupMenu(), JMenu.class);
        });
        assertTrue(recent[0].isEnabled());
        assertTrue(recent[0].getItem(0).getText(), recent[0].getItem(0).getText().endsWith("b.smi"));
    }

    /** The zoom mouse mode (bits 3 to 5) does not tick View > Misc > Atom Properties, whose flag is in the extended word. */
    @Test
    public void zoomMouseModeLeavesAtomPropertiesOff() throws Exception {
        File a = tmp.newFile("a.smi");
        Files.write(a.toPath(), "CCO\n".getBytes());
        ViewPanel vp = open(a);
        vp.setNavmode("zoom");
        DispOptsActions da = vp.getDispOptsActions();
        // Brings the action states in line with the panel's display options before reading whether
        // Atom Properties is ticked.
        da.setDispOpts(vp.getDispopts());
        assertFalse(da.getAtomPropertiesVisibleAction().isSelected());
    }

    private ViewPanel open(File f) throws Exception {
        // The --disposeonexit flag is passed with the file path, and the viewer opens the file
        // itself.
        View.main(new String[] {"--disposeonexit", f.getPath()});
        for (int i = 0; i < 100; i++) {
            // The empty invokeAndWait call returns only after every queued event-thread task has
            // run, so each pass checks the windows after pending work is done.
            SwingUtilities.invokeAndWait(() -> { });
            for (Frame w : Frame.getFrames()) {
                MViewPane p = w instanceof View && w.isVisible() ? find(((View) w).getContentPane(), MViewPane.class) : null;
                // A frame counts only once its view panel holds one molecule, so the test does not
                // read a viewer that is still loading.
                if (p != null && p.getViewPanel().getMolCount() == 1) {
                    view = (View) w;
                    return p.getViewPanel();
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no viewer window");
    }

    private static <T> T find(Container c, Class<T> type) {
        for (Component comp : c.getComponents()) {
            // Depth-first search that tests each child before descending into it, so the first
            // match in component order is returned; null when nothing matches.
            Object o = type.isInstance(comp) ? comp : comp instanceof Container ? find((Container) comp, type) : null;
            if (o != null) {
                return type.cast(o);
            }
        }
        return null;
    }
}
