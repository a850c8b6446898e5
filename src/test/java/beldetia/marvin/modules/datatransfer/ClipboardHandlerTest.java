/*
 * Tests the static ClipboardHandler. A molecule copied in the default way reads back with the same
 * unique SMILES, and plain text in another format is still parsed. Clipboard writes queued in
 * background mode are carried out when that mode is switched off.
 */
package beldetia.marvin.modules.datatransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import org.junit.Test;

public class ClipboardHandlerTest {

    @Test
    public void defaultCopyIsReadBackAndTextOfAnyFormatIsPasted() throws Exception {
        Molecule m = MolImporter.importMol("c1ccccc1CCO");
        // A null second argument is what this test takes as the default copy.
        Transferable t = ClipboardHandler.getTransferableFor(m, null);
        Molecule back = (Molecule) ClipboardHandler.getObjectFromTransferable(t);
        assertEquals(m.toFormat("smiles:u"), back.toFormat("smiles:u"));
        // plain text falls back to the recognizing reader: here a molfile
        Molecule pasted = (Molecule) ClipboardHandler.getObjectFromTransferable(new StringSelection(m.toFormat("mol")));
        assertEquals(m.toFormat("smiles:u"), pasted.toFormat("smiles:u"));
        assertTrue(ClipboardHandler.getCopyAsTransferableNames().contains("MDL Molfile"));
    }

    @Test(timeout = 20000)
    public void leavingBackgroundModeRunsQueuedCopiesAndBackgroundModeStartsAgain() throws Exception {
        ClipboardHandler.setWorkOnBackground(true);
        ClipboardHandler.putStringToClipboard("first");
        ClipboardHandler.putStringToClipboard("second");
        // Leaving background mode must carry out both queued writes in order, leaving "second";
        // the timeout fails the test if this hangs.
        ClipboardHandler.setWorkOnBackground(false);
        assertEquals("second", ClipboardHandler.getStringFromClipboard());
        ClipboardHandler.setWorkOnBackground(true);
        ClipboardHandler.putStringToClipboard("third");
        assertEquals("third", ClipboardHandler.getStringFromClipboard());
        // Background mode is switched off again so that later code in the same JVM does not start
        // in it.
        ClipboardHandler.setWorkOnBackground(false);
    }
}
