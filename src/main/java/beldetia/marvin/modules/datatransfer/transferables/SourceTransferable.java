package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.formats.MolExporter;

import java.io.IOException;

/**
 * Plain text structure transfer: pasted text is read in whatever format it is recognized as
 * (the "source" format); a structure is copied as MRV text.
 */
public class SourceTransferable extends StructureTransferable {

    public SourceTransferable() {
        format = "source";
    }

    @Override
    protected String getMoleculeString() {
        try {
            return MolExporter.exportToFormat(molecule, "mrv");
        } catch (IOException e) {
            return "";
        }
    }
}
