package beldetia.marvin.io.formats;

import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reader of molecules one after the other.
 */
public interface MoleculeImporterIface {
    /** The next molecule, or null at the end of the input. */
    Molecule read() throws IOException;

    /**
     * Releases the input the molecules are read from.
     */
    void close() throws IOException;
}
