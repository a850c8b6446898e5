/*
 * Feeds SMILES text through a MolImporter into a ViewPanel's TableSupport and checks the loaded
 * documents. startNow returns with the table already filled, while start reads on another thread.
 * The first test swaps in an errorDisplay that records messages. The second uses two latches so
 * that an older start reaches the end of its input only after a newer startNow has loaded, and
 * then checks that the newer input is still shown.
 */
package beldetia.marvin.view.swing;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.struc.MDocument;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** Reading a structure file into the viewer table. */
public class TableSupportTest {

    @Test
    public void unreadableRecordsAreSkippedAndTheFirstReported() throws Exception {
        List<String> errors = new ArrayList<String>();
        ViewPanel[] vp = new ViewPanel[1];
        // The panel is built on the event thread; the initializer block replaces its errorDisplay
        // field.
        SwingUtilities.invokeAndWait(() -> vp[0] = new ViewPanel() {
            private static final long serialVersionUID = 1L;
            {
                errorDisplay = new ErrorDisplay() {
                    public void error(String msg, Throwable t) { errors.add(msg); }
                    public void error(Throwable t) { errors.add(t.toString()); }
                    public void warning(String title, String msg) { }
                    public void firewallError(SecurityException ex, String title) { }
                };
            }
        });
        String smi = "CCO ethanol\nC1CC bad\nc1ccccc1 benzene\nCC(C bad2\nCCN ethylamine\n";
        TableSupport ts = vp[0].getTableSupport();
        ts.startNow(new MolImporter(new ByteArrayInputStream(smi.getBytes(StandardCharsets.UTF_8))), "bad.smi");
        assertEquals(3, ts.getDocCount());
        assertEquals("benzene", ts.getDocument(1).getPrimaryMolecule().getName());
        assertEquals("[Cannot read record 2]", errors.toString());
    }

    @Test
    public void aSupersededLoadDoesNotReplaceTheNewerOne() throws Exception {
        ViewPanel[] vp = new ViewPanel[1];
        SwingUtilities.invokeAndWait(() -> vp[0] = new ViewPanel());
        TableSupport ts = vp[0].getTableSupport();
        CountDownLatch waiting = new CountDownLatch(1), release = new CountDownLatch(1);
        Thread[] reader = new Thread[1];
        // a slow source: its end is reached only after the newer load has been shown
        MolImporter slow = new MolImporter(new ByteArrayInputStream("CCC old\n".getBytes(StandardCharsets.UTF_8))) {
            // At the end of input, where nextDoc gives null, records the reading thread, signals
            // waiting and blocks until release.
            public MDocument nextDoc() throws IOException {
                MDocument d = super.nextDoc();
                if (d == null) {
                    reader[0] = Thread.currentThread();
                    waiting.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException ex) {
                        throw new IOException(ex);
                    }
                }
                return d;
            }
        };
        ts.start(slow, "old.smi");
        // Returns once the old load has read its only record and is held at the end.
        waiting.await();
        // The newer load runs to the end on this thread while the old one is blocked.
        ts.startNow(new MolImporter(new ByteArrayInputStream("CCO new\n".getBytes(StandardCharsets.UTF_8))), "new.smi");
        release.countDown();
        // The old reader is joined and the event queue emptied, so anything the old load posts has
        // run before the checks.
        reader[0].join();
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("new.smi", ts.getInputName());
        assertEquals("new", ts.getDocument(0).getPrimaryMolecule().getName());
    }
}
