/*
 * Opens NMR windows and checks what they show, so it needs a display. One case runs the 13C action
 * from a sketcher and finds the window it opens by its title. That window's first label must
 * mention the predictor. Two cases write JCAMP-DX files into a temporary folder and load them in
 * NMRSpectrumView; one file comes from the exporter and one is a hand-written point block. Each
 * check expects the file name in the frame title, and each opened frame is disposed at the end.
 */
package beldetia.calculations.ui.nmr;

import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.nmr.io.NMRExporter;
import beldetia.calculations.ui.nmr.viewer.NMRSpectrumView;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.calculation.CNMRAction;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import java.awt.Frame;
import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Window test: run under Xvfb. */
public class NMRPredictionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cnmrActionShowsLicenceMessage() throws Exception {
        // CCl4 has no hydrogen, and a 1H prediction for it gives no frame.
        assertNull(new NMRPrediction(new MolHandler("ClC(Cl)(Cl)Cl").getMolecule(), NMRSpectrum.Nucleus.H1).getFrame());
        final Molecule mol = new MolHandler("CCO").getMolecule();
        // A one-element array lets the lambda hand the pane back, since captured locals must be
        // effectively final.
        final MSketchPane[] pane = new MSketchPane[1];
        // Swing components are built on the event thread; invokeAndWait also makes sure the pane
        // exists before the next line reads it.
        SwingUtilities.invokeAndWait(() -> {
            pane[0] = new MSketchPane();
            pane[0].setMol(mol);
        });
        final SketchPanel panel = (SketchPanel) pane[0].getMolPanel();
        SwingUtilities.invokeAndWait(() -> new CNMRAction(panel).actionPerformed(null));
        JFrame f = null;
        // The action's frame is not returned, so it is found among all showing frames by its
        // title.
        for (Frame w : Frame.getFrames()) {
            if (w.isShowing() && "13C NMR Prediction".equals(w.getTitle())) {
                f = (JFrame) w;
            }
        }
        assertNotNull(f);
        JLabel label = (JLabel) f.getContentPane().getComponent(0);
        assertTrue(label.getText(), label.getText().contains("NMR Predictor"));
        // Disposing the frame keeps it from leaking into later window lookups.
        f.dispose();
    }

    @Test
    public void viewerOpensExportedSpectrum() throws Exception {
        // A single 1H multiplet at 1.2 ppm with half width 0.01 on a domain up to 10 ppm gives the
        // exporter one peak to write.
        NMRSpectrum s = new NMRSpectrum(NMRSpectrum.Nucleus.H1);
        Multiplet m = new Multiplet(false);
        m.addAtom(0);
        m.setShift(1.2);
        m.setHalfWidth(0.01);
        m.generateMultiplet();
        s.setMultiplets(new Multiplet[] {m});
        s.setDomainMax(10);
        s.computeFunctionScale();
        // TemporaryFolder gives a fresh directory per test and removes it afterwards.
        File jdx = tmp.newFile("h.jdx");
        FileWriter w = new FileWriter(jdx);
        w.write(NMRExporter.exportToJcampDX(s));
        w.close();
        NMRSpectrumView view = new NMRSpectrumView();
        view.load(jdx);
        assertEquals("NMR Spectrum Viewer - h.jdx", view.getFrame().getTitle());
        view.getFrame().dispose();
    }

    @Test
    public void viewerOpensPointBlocksWithSeveralPairsPerLine() throws Exception {
        File jdx = tmp.newFile("pairs.jdx");
        FileWriter w = new FileWriter(jdx);
        // Three x, y pairs share one line, separated by semicolons, in an (XY..XY) block.
        w.write("##TITLE=pairs\n##XUNITS=PPM\n##XYPOINTS=(XY..XY)\n0.0, 0.0; 1.2, 1.0; 10.0, 0.0\n##END=\n");
        w.close();
        NMRSpectrumView view = new NMRSpectrumView();
        view.load(jdx);
        assertEquals("NMR Spectrum Viewer - pairs.jdx", view.getFrame().getTitle());
        view.getFrame().dispose();
    }
}
