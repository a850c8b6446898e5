// Stand-in for the MMFF94 force field (Dreiding type energy of beldetia.calculations.Geometry).
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.calculations.Geometry;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.struc.Molecule;

/**
 * Stand-in for the MMFF94 force field: the energy is the Dreiding type force field of
 * beldetia.calculations.Geometry, minimized by its steepest descent.
 */
public class MMFF94 implements ForceField {

    /**
     * Upper bound on the steepest descent steps of one optimize() call.
     */
    private static final int MAX_STEPS = 200;

    public MMFF94() throws MMFF94Exception {
    }

    public double energy(Molecule mol) {
        // A new Geometry is made per call, so no state is kept between molecules.
        Geometry g = new Geometry();
        g.setMolecule(mol);
        g.calculateDreidingEnergy();
        return g.dreidingEnergy();
    }

    public double optimize(Molecule mol) {
        Geometry g = new Geometry();
        g.setMolecule(mol);
        return g.minimize(MAX_STEPS);
    }
}
