package beldetia.marvin.common.swing.modules;

import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * The reading and the name conversion of the load/save module that need no licence of their
 * own (the licence converter names this class as such a caller).
 */
public class FreeLoadSave {

    /** Reads the next document of the importer, or null at the end. */
    public MDocument readDocument(MRecordImporter imp) throws MRecordParseException, IOException {
        // Parse and I/O errors reach the caller unchanged.
        return imp.readDoc();
    }

    /** Converts one molecule with the opened export module. */
    public Object convert(MolExportModule cv, Molecule mol) throws MolExportException {
        // Export errors reach the caller unchanged; the result type depends on the module.
        return cv.convert(mol);
    }
}
