package beldetia.marvin.io.formats.skc;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Stand-in: ISIS/Draw sketch (SKC) import. The binary format has no public description and no
 * served package reads it, so importing says that it cannot be read.
 */
public class SkcImport extends MolImportModule {
    /**
     * This message is shared with the record reader, so the importer and the reader report the
     * same text.
     */
    static final String UNSUPPORTED =
            "ISIS/Draw sketch (skc) files cannot be read: the format has no public description";

    @Override
    public void initMolImport(MolInputStream is) throws IOException {
        // Fails already at init, so no record is ever attempted; readMol fails the same way if it
        // is reached.
        throw new MolFormatException(UNSUPPORTED);
    }

    @Override
    public boolean readMol(Molecule mol) throws IOException {
        throw new MolFormatException(UNSUPPORTED);
    }
}
