package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.formats.MolExporter;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;

/**
 * Plain text structure transfer: pasted text is read in whatever format it is recognized as
 * (the "source" format); a structure is copied as MRV text, with its document, also under
 * the MRV flavor, which paste reads first.
 */
public class SourceTransferable extends StructureTransferable {

    public SourceTransferable() {
        format = "source";
        try {
            // Without a representation class, this flavor carries an InputStream, which matches
            // the bytes getDataToClipboard gives. If creating it fails, the exception is dropped.
            extraFlavor = new DataFlavor("chemical/x-mrv");
        } catch (ClassNotFoundException cnfe) {}
    }

    @Override
    protected String getMoleculeString() {
        try {
            // the whole document, so its text boxes and other objects are copied with the structure
            return molecule.getDocument() != null ? MolExporter.exportToFormat(molecule.getDocument(), "mrv")
                    : MolExporter.exportToFormat(molecule, "mrv");
        } catch (IOException e) {
            // A failed export gives empty text rather than an exception.
            return "";
        }
    }
}
