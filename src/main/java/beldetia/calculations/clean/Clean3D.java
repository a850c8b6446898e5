package beldetia.calculations.clean;

import beldetia.calculations.Geometry;
import beldetia.common.util.MProgressMonitor;
import beldetia.struc.Molecule;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.modeling.builder3d.ModelBuilder3D;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * 3D cleaning. The 3D model is built by the CDK ModelBuilder3D (with explicit hydrogens, which
 * are dropped again), the heavy atoms are written back and their geometry refined by minimizing
 * the Dreiding energy of Geometry. Returns 0 on success, 1 on failure.
 */
public class Clean3D {

    /** Minimization steps; the options "S{fast}" and "S{fine}" take fewer or more. */
    private static final int MINIMIZE_STEPS = 300;

    public int optimization3D(Molecule m, String opts, MProgressMonitor pmon) {
        if (m == null) {
            return 1;
        }
        if (m.getAtomCount() == 0) {
            return 0;
        }
        try {
            IAtomContainer ac = CdkConvert.toCdk(m);
            for (IAtom a : ac.atoms()) {
                a.setPoint2d(null);
                a.setPoint3d(null);
            }
            boolean arom = false;
            for (IBond b : ac.bonds()) {
                arom |= b.isAromatic();
            }
            if (arom) {
                Kekulization.kekulize(ac);
            }
            AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
            AtomContainerManipulator.convertImplicitToExplicitHydrogens(ac);
            if (pmon != null && pmon.isCanceled()) {
                return 1;
            }
            ModelBuilder3D mb3d = ModelBuilder3D.getInstance(CdkConvert.BUILDER);
            IAtomContainer r = mb3d.generate3DCoordinates(ac, false);
            for (int i = 0; i < m.getAtomCount(); i++) {
                if (r.getAtom(i).getPoint3d() == null) {
                    return 1;
                }
            }
            CdkConvert.copy3D(r, m);
            Geometry g = new Geometry();
            g.setMolecule(m);
            String o = opts != null ? opts : "";
            g.minimize(o.contains("S{fast}") ? MINIMIZE_STEPS / 6 : o.contains("S{fine}") ? MINIMIZE_STEPS * 4 : MINIMIZE_STEPS);
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }
}
