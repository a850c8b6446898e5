/*
 * Declares three boolean-returning operations on a MoleculeGraph: a full one taking a type, a
 * dimension string and a progress monitor, and two partial ones limited to an atom index array.
 */
package beldetia.core.spi;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.MoleculeGraph;

public interface CleanerIface {

    public boolean clean(MoleculeGraph obj, int cleanType, String cleanDim, MProgressMonitor monitor);

    public boolean partialClean(MoleculeGraph obj, int cleanType, int[] atoms, String cleanDim);

    public boolean partialClean(MoleculeGraph obj, MoleculeGraph refObj, int[] atoms, String cleanDim);

}
