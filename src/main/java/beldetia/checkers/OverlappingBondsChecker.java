package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

@CheckerInfo(
    name = "Overlapping Bonds Checker",
    localMenuName = "Overlapping Bonds",
    description = "Detects bonds that are too close to each other",
    noErrorMessage = "No overlapping bond found",
    oneErrorMessage = "overlapping bond found",
    moreErrorMessage = "overlapping bonds found")

public class OverlappingBondsChecker extends BondChecker {

    public OverlappingBondsChecker() {
        super(StructureCheckerErrorType.OVERLAPPING_BONDS);
    }


    /**
     * Only 2D drawings are checked, because crossing and overlap are computed from x and y only.
     */
    @Override
    protected StructureCheckerResult check1(final Molecule molecule) {
        return molecule.getDim() == 0 || molecule.getDim() == 3
                ? null
                : super.check1(molecule);
    }


    @Override
    protected boolean check(final Molecule molecule, final MolBond component) {
        // Bonds of type 9 are skipped both as the tested bond and as the partner.
        if (component.getType() == 9) {
            return false;
        }
        // Bonds returned here are not compared with the tested bond.
        final List<MolBond> neighbourBonds = StructureCheckerHelper.createNeighbourBonds(molecule, component, false);
        for (int j = 0; j < molecule.getBondCount(); j++) {
            final MolBond bond2 = molecule.getBond(j);
            if (bond2.getType() != 9
                    && !component.equals(bond2)
                    && !neighbourBonds.contains(bond2)
                    && (isBondCrossing(component, bond2) || isBondOverlapping(component, bond2))) {
                return true;
            }
        }
        return false;
    }


    /**
     * Line-line intersection computed from two points on each line.
     *
     * @param bond1 bond 1
     * @param bond2 bond 2
     * @return true if the bond1 intersects bond2
     */
    private boolean isBondCrossing(final MolBond bond1, final MolBond bond2) {
        final double x1 = bond1.getAtom1().getX();
        final double x2 = bond1.getAtom2().getX();
        final double x3 = bond2.getAtom1().getX();
        final double x4 = bond2.getAtom2().getX();

        final double y1 = bond1.getAtom1().getY();
        final double y2 = bond1.getAtom2().getY();
        final double y3 = bond2.getAtom1().getY();
        final double y4 = bond2.getAtom2().getY();

        // Parallel or collinear bonds give zero and are never reported as crossing. Collinear
        // overlap is left to isBondOverlapping.
        final double denominator = ((y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1));
        if (denominator == 0) {
            return false;
        }

        // ua is the position of the intersection along bond1, with 0 at its first atom and 1 at
        // its second.
        final double ua = ((x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3)) / denominator;

        final double interSectionX = x1 + ua * (x2 - x1);
        final double interSectionY = y1 + ua * (y2 - y1);

        // Bounds are inclusive, so an intersection exactly at an endpoint counts as a crossing.
        return Math.min(x1, x2) <= interSectionX && Math.max(x1, x2) >= interSectionX
                && Math.min(y1, y2) <= interSectionY && Math.max(y1, y2) >= interSectionY
                && Math.min(x3, x4) <= interSectionX && Math.max(x3, x4) >= interSectionX
                && Math.min(y3, y4) <= interSectionY && Math.max(y3, y4) >= interSectionY;
    }


    /**
     * Calculates the distance from the specified atom to the given line segment
     *
     * @param atom The atom
     * @param bond The bond
     * @return The distance of the atom from the specified bond
     */
    private double distanceAtomBond(final MolAtom atom, final MolBond bond) {

        // vector from the first to the second atom of the bond
        double dx = bond.getAtom2().getX() - bond.getAtom1().getX();
        double dy = bond.getAtom2().getY() - bond.getAtom1().getY();

        final double dpxx1 = atom.getX() - bond.getAtom1().getX();
        final double dpyy1 = atom.getY() - bond.getAtom1().getY();

        // degenerate bond: both endpoints coincide
        if (Double.valueOf(dx).equals(0.) && Double.valueOf(dx).equals(dy)) {
            return Math.hypot(dpxx1, dpyy1);
        }

        // param is the projection of the atom onto the bond, as a fraction of its length. For a
        // bond (0,0)-(2,0), atom (1,1) gives 0.5 and distance 1. Atom (3,0) gives 1.5, so the
        // distance to the second atom, 1, is used.
        final double param = (dpxx1 * dx + dpyy1 * dy) / (dx * dx + dy * dy);

        if (param < 0) {
            dx = dpxx1;
            dy = dpyy1;
        } else if (param > 1) {
            dx = atom.getX() - bond.getAtom2().getX();
            dy = atom.getY() - bond.getAtom2().getY();
        } else {
            dx = atom.getX() - (bond.getAtom1().getX() + param * dx);
            dy = atom.getY() - (bond.getAtom1().getY() + param * dy);
        }
        return Math.hypot(dx, dy);
    }


    /**
     * Checks whether any endpoint of one bond lies closer to the other bond than the overlapping threshold.
     *
     * @param bond1 The bond 1
     * @param bond2 The bond 2
     * @return true if the given bonds are overlapping, and false otherwise.
     */
    private boolean isBondOverlapping(final MolBond bond1, final MolBond bond2) {
        // Starting at the threshold means the result is true only if some distance is strictly
        // smaller.
        final double minDistance = 0.8213333333333335;
        double distance = minDistance;
        // All four endpoint-to-bond distances are needed, since one bond's end can lie near the
        // other's middle without the reverse.
        distance = Math.min(distance, distanceAtomBond(bond1.getAtom1(), bond2));
        distance = Math.min(distance, distanceAtomBond(bond1.getAtom2(), bond2));
        distance = Math.min(distance, distanceAtomBond(bond2.getAtom1(), bond1));
        distance = Math.min(distance, distanceAtomBond(bond2.getAtom2(), bond1));

        return distance < minDistance;
    }
}
