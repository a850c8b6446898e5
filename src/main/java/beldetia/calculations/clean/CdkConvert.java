package beldetia.calculations.clean;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * Converts a molecule graph to a CDK atom container (atom i to atom i, bond j to bond j) and
 * writes CDK coordinates back, so layout and search can be handed to the CDK.
 */
public class CdkConvert {

    /**
     * The silent builder makes objects that fire no change events.
     */
    public static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    public static IAtomContainer toCdk(MoleculeGraph mg) {
        IAtomContainer ac = BUILDER.newAtomContainer();
        int n = mg.getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom a = mg.getAtom(i);
            int z = a.getAtno();
            IAtom ca;
            // Atomic numbers outside 1..118 become an "R" pseudo atom with number 0, so atom i is
            // still atom i.
            if (z >= 1 && z <= 118) {
                ca = BUILDER.newAtom();
                ca.setAtomicNumber(z);
                ca.setSymbol(Elements.ofNumber(z).symbol());
            } else {
                ca = BUILDER.newInstance(org.openscience.cdk.interfaces.IPseudoAtom.class, "R");
                ca.setAtomicNumber(0);
            }
            ca.setFormalCharge(a.getCharge());
            // A negative implicit hydrogen count is stored as 0.
            ca.setImplicitHydrogenCount(Math.max(0, a.getImplicitHcount()));
            ca.setPoint2d(new Point2d(a.getX(), a.getY()));
            ca.setPoint3d(new Point3d(a.getX(), a.getY(), a.getZ()));
            ac.addAtom(ca);
        }
        for (int i = 0; i < mg.getBondCount(); i++) {
            MolBond b = mg.getBond(i);
            int t = b.getType();
            // Every other bond type, aromatic included, becomes a single order; aromatic bonds are
            // flagged below instead.
            IBond.Order o = t == 2 ? IBond.Order.DOUBLE : t == 3 ? IBond.Order.TRIPLE : IBond.Order.SINGLE;
            // Atom i of the graph is atom i of the container, so indexOf finds the matching CDK
            // atom.
            IBond cb = ac.newBond(ac.getAtom(mg.indexOf(b.getAtom1())), ac.getAtom(mg.indexOf(b.getAtom2())), o);
            if (t == MolBond.AROMATIC) {
                cb.setIsAromatic(true);
                cb.getBegin().setIsAromatic(true);
                cb.getEnd().setIsAromatic(true);
            }
        }
        return ac;
    }

    /** Atom types configured and aromaticity perceived (unless aromatic bonds are given). */
    public static IAtomContainer configure(IAtomContainer ac) {
        try {
            AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
            boolean flagged = false;
            for (IBond b : ac.bonds()) {
                // Any flagged bond means the aromaticity given is kept and not perceived again.
                flagged |= b.isAromatic();
            }
            if (!flagged) {
                Aromaticity.cdkLegacy().apply(ac);
            }
        } catch (Exception e) {
            // used with the types and flags given
        }
        return ac;
    }

    /** Copies the 2D points of the first mg.getAtomCount() CDK atoms back (z = 0). */
    public static void copy2D(IAtomContainer ac, MoleculeGraph mg) {
        // ac needs at least as many atoms as mg, in the same order. A null 2D point throws
        // NullPointerException.
        for (int i = 0; i < mg.getAtomCount(); i++) {
            Point2d p = ac.getAtom(i).getPoint2d();
            mg.getAtom(i).setXYZ(p.x, p.y, 0);
        }
    }

    /** Copies the 3D points of the first mg.getAtomCount() CDK atoms back. */
    public static void copy3D(IAtomContainer ac, MoleculeGraph mg) {
        for (int i = 0; i < mg.getAtomCount(); i++) {
            Point3d p = ac.getAtom(i).getPoint3d();
            mg.getAtom(i).setXYZ(p.x, p.y, p.z);
        }
    }
}
