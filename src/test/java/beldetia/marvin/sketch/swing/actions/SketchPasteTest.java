package beldetia.marvin.sketch.swing.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import beldetia.formats.MolImporter;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;

import java.awt.Point;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Edit > Paste in the Sketch program, as a user does with text on the clipboard. Runs under Xvfb. */
public class SketchPasteTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aNameOnTheClipboardIsDrawnByTheSketcherWithoutALicence() throws Exception {
        File methane = tmp.newFile("methane.smi");
        Files.write(methane.toPath(), "C\n".getBytes(StandardCharsets.US_ASCII));
        SketchUser user = SketchUser.start(tmp, methane);
        try {
            // Waits up to 100 × 100 ms until methane from the file is shown.
            for (int i = 0; i < 100 && user.panel.getMol().getAtomCount() != 1; i++) {
                Thread.sleep(100);
            }
            ClipboardHandler.putStringToClipboard("2-acetyloxybenzoic acid");
            // the name needs its licence outside the sketcher
            assertNull(ClipboardHandler.getObjectFromClipboard());
            user.menu("Edit", "Paste");
            user.click(new Point(40, 40)); // puts down the pasted structure
            // Methane from the file stays, so the expected structure is it plus the named
            // structure as a second fragment. Both sides are written as unique SMILES, so atom
            // order does not matter.
            assertEquals(MolImporter.importMol("C.CC(=O)Oc1ccccc1C(O)=O").toFormat("smiles:u"),
                    user.panel.getMol().toFormat("smiles:u"));
        } finally {
            user.close();
        }
    }
}
