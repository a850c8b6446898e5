/*
 * Adapts PDBReader to the import module: initMolImport hands it the stream with bond orders fixed
 * from templates, and readMol fuses the structure into mol as 3D.
 */
package beldetia.marvin.io.formats.pdb;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Import module of the PDB format.
 */
public class PDBImport extends MolImportModule {
    private final PDBReader reader = new PDBReader();

    @Override
    public void initMolImport(MolInputStream is) throws IOException {
        reader.setInput(is);
        reader.setFixBondTypes(true);
    }

    @Override
    public boolean readMol(Molecule mol) throws IOException {
        // The reader drops its input after one read, so the second call returns null.
        Molecule m = reader.read();
        if (m == null) {
            return false;
        }
        mol.clearForImport("pdb");
        mol.fuse(m);
        mol.setDim(3);
        return true;
    }
}
