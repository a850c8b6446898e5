package beldetia.marvin.io.formats.skc;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;

/**
 * Stand-in: ISIS/Draw sketch (SKC) export. The binary format has no public description and no
 * served package writes it, so exporting says that it cannot be written.
 */
public class SkcExport extends MolExportModule {

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        // Every call fails whatever the molecule, so nothing is ever written.
        throw new MolExportException(
                "ISIS/Draw sketch (skc) files cannot be written: the format has no public description");
    }
}
