package beldetia.marvin.io.formats.jtf;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Import of a JChem table (JTF) row: the record reader gives the CD_STRUCTURE column as the
 * structure text (any recognizable format) and the other columns as properties.
 */
public class JTFImport extends MolImportModule {
    private byte[] structure;

    @Override
    public void initMolImport(MolInputStream is) throws IOException {
        // The whole structure text is buffered here, and each readMol call uses it at most once.
        structure = is.readAllBytes();
    }

    @Override
    public boolean readMol(Molecule mol) throws IOException {
        mol.clearForImport("jtf");
        // A missing or whitespace-only structure column still counts as a read record, giving an
        // empty molecule with format "jtf".
        if (structure != null && !new String(structure, "UTF-8").trim().isEmpty()) {
            Molecule m = MolImporter.importMol(structure);
            m.clonecopy(mol);
            // A name already on mol is kept; the imported structure's name only fills an empty
            // one.
            if (mol.getName().isEmpty()) {
                mol.setName(m.getName());
            }
        }
        mol.setInputFormat("jtf");
        // Cleared so that a further readMol without a new init yields an empty molecule instead of
        // the same structure again.
        structure = null;
        return true;
    }
}
