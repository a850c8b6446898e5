/*
 * Adapts a MoleculeLoader to StructureStream so that conformations read from files can feed a
 * conformation search; the loader's read-ahead and skipping of unreadable files carry through
 * unchanged.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.gui.MoleculeLoader;
import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.struc.Molecule;

/**
 * Structure stream of ready conformations read from files.
 */
public class ConformationStream implements StructureStream {

    private final MoleculeLoader loader;

    public ConformationStream(MoleculeLoader loader) {
        this.loader = loader;
    }

    public boolean hasNext() {
        return loader.hasNext();
    }

    public Molecule next() {
        return loader.next();
    }
}
