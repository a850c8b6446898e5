package beldetia.marvin.view;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.View;
import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.MolHandler;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The structure viewer on the files a user opens in it. Runs under Xvfb. */
public class ViewMenusTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private View view;

    @After
    public void close() throws Exception {
        if (view != null) {
            SwingUtilities.invokeAndWait(view::dispose);
        }
    }

    /** A reaction read from an .rxn file is shown with its arrow between reactants and products. */
    @Test
    public void rxnFileIsShownWithItsArrow() throws Exception {
        Molecule r = new MolHandler("CCO.CC(=O)O>>CC(=O)OCC.O").getMolecule();
        r.clean(2, null);
        File f = tmp.newFile("ester.rxn");
        Files.write(f.toPath(), r.toFormat("rxn").getBytes());
        ViewPanel vp = open(f);
        Molecule m = vp.getM(0);
        assertTrue(m instanceof RxnMolecule);
        assertNotNull("the reaction arrow", ((RxnMolecule) m).getReactionArrow());
    }

    private ViewPanel open(File f) throws Exception {
        View.main(new String[] {"--disposeonexit", f.getPath()});
        for (int i = 0; i < 100; i++) {
            SwingUtilities.invokeAndWait(() -> { });
            for (Frame w : Frame.getFrames()) {
                MViewPane p = w instanceof View && w.isVisible() ? find(((View) w).getContentPane()) : null;
                if (p != null && p.getViewPanel().getMolCount() == 1) {
                    view = (View) w;
                    return p.getViewPanel();
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no viewer window");
    }

    private static MViewPane find(Container c) {
        for (Component comp : c.getComponents()) {
            MViewPane p = comp instanceof MViewPane ? (MViewPane) comp
                : comp instanceof Container ? find((Container) comp) : null;
            if (p != null) {
                return p;
            }
        }
        return null;
    }
}
