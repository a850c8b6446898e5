/*
 * Contract for reading and storing a molecule selected by mode.
 */
package beldetia.marvin.common.swing;

import beldetia.struc.Molecule;

public interface MoleculeProvider {
    public Molecule getMolecule(int mode);
    public void setMolecule(int mode, Molecule mol, boolean isFragment);
}
