package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Bond angle checker.
 * It detects deviations from normal angles between different types of bonds.
 * Normal angles are 60, 90, 120 and 180 degree.
 */
@CheckerInfo(
        name = "Bond Angle Checker",
        localMenuName = "Bond Angle",
        description = "Detects unpreferred bond angles in structural formulas",
        noErrorMessage = "No bonds found with wrong angle",
        oneErrorMessage = "wrong bond angle found",
        moreErrorMessage = "wrong bond angles found"
)
public class BondAngleChecker extends BondChecker {

    /**
     * The lists are shared by every instance and are never modified, since find() removes entries
     * only from local lists; passing one of these to find() with remove=true would shrink it for
     * all later checks.
     */
    private static List<Double> allowedAngles;
    private static List<Double> allowedAnglesForDoubleBond ;
    private static List<Double> allowedAnglesForTripleBond;
    private static List<Double> allowedAnglesForNodeWith3Bonds;
    private static List<Double> allowedAnglesForNodeWith4Bonds;
    private final double tolerance;


    static {
        allowedAngles = new ArrayList<>();
        allowedAnglesForNodeWith3Bonds = new ArrayList<>();
        allowedAnglesForNodeWith4Bonds = new ArrayList<>();

        allowedAnglesForDoubleBond = new ArrayList<>();
        allowedAnglesForTripleBond = new ArrayList<>();


        // A bond angle where the shared atom has neither three nor four bonds is accepted only
        // near 120 degrees.
        allowedAngles.add(Math.PI * 2 / 3);
        allowedAnglesForNodeWith3Bonds.add(Math.PI * 2 / 3);

        // Four-bond nodes accept 180, 90, 60 and 120 degrees, covering crossed and ring-fused
        // drawings.
        allowedAnglesForNodeWith4Bonds.add(Math.PI);
        allowedAnglesForNodeWith4Bonds.add(Math.PI / 2);
        allowedAnglesForNodeWith4Bonds.add(Math.PI / 3);
        allowedAnglesForNodeWith4Bonds.add(Math.PI * 2 / 3);


        // A double bond on either side allows 180, 90 or 120 degrees; a triple bond on either side
        // allows only 180.
        allowedAnglesForDoubleBond.add(Math.PI);
        allowedAnglesForDoubleBond.add(Math.PI / 2);
        allowedAnglesForDoubleBond.add(Math.PI * 2 / 3);

        allowedAnglesForTripleBond.add(Math.PI);
    }

    /**
     * Creates a bond angle checker with default tolerance inside allowed angle
     * values.
     */
    public BondAngleChecker() {
        super(StructureCheckerErrorType.BOND_ANGLE);
        // Default tolerance is 0.02 radians, a little over one degree either side of each allowed
        // angle.
        tolerance = 0.02;
    }


    /**
     * Creates a bond angle checker where the allowed tolerance can be set
     * inside allowed angle values.
     *
     * @param tolerance the allowed deviation from the normal angles, in radians
     */
    public BondAngleChecker(double tolerance) {
        super(StructureCheckerErrorType.BOND_ANGLE);
        this.tolerance = tolerance;
    }

    /**
     * @param mol as a beldetia.struc.Molecule.
     * @return will return null if molecule dimension is 3D or 0D.
     */
    protected StructureCheckerResult check1(Molecule mol) {
        // Only 2D drawings are checked; 0D and 3D molecules get no result, as angles there are not
        // drawing conventions.
        if (mol.getDim() != 3 && mol.getDim() != 0) {
            return super.check1(mol);
        } else {
            return null;
        }
    }

    /**
     * Determines for every bond in a molecule that have atoms with neighbour bonds,
     * whether the angle between them is normal or not. It doesn't check the given bond angle
     * if the bond is in ring or of type 9.
     * If there is a bad angle, it will return true, otherwise false.
     *
     * @param mol  as a beldetia.struc.Molecule
     * @param bond as a beldetia.struc.MolBond
     * @return if there is a bad angle, it will return true, otherwise false.
     */
    protected boolean check(Molecule mol, MolBond bond) {


        // Ring bonds and bonds of type 9 are never reported by this checker.
        if (mol.isRingBond(mol.indexOf(bond)) || bond.getType() == 9) {
            return false;
        }

        MolAtom atomWithFourBonds = null;

        if (bond.getAtom1().getBondCount() == 4) {
            atomWithFourBonds = bond.getAtom1();
        } else if (bond.getAtom2().getBondCount() == 4) {
            atomWithFourBonds = bond.getAtom2();
        }

        // When the bond leaves a ring atom with four bonds, two of them in the ring, the angles
        // from the other non-ring bond to the ring bonds must match the angles from this bond to
        // those ring bonds, each match used once.
        if (atomWithFourBonds != null && checkForRingWithTwoTerminalBonds(mol, bond, atomWithFourBonds) ) {
            MolBond nonRingBond = null;
            List<Double> cosAs = new ArrayList<>();
            for (int i = 0; i < atomWithFourBonds.getBondCount(); i++) {
                MolBond b2 = atomWithFourBonds.getBond(i);
                if (!b2.equals(bond) && !(mol.isRingBond(mol.indexOf(b2)))) {
                    nonRingBond = b2;

                } else if (!b2.equals(bond)) {
                    // Each ring-bond angle from this bond goes into cosAs once, so find() with
                    // remove=true pairs angles one to one.
                    cosAs.add(StructureCheckerHelper.calculateCosAFromScalarMul(bond, b2));
                }
            }
            for (int i = 0; i < atomWithFourBonds.getBondCount(); i++) {
                MolBond b2 = atomWithFourBonds.getBond(i);
                // If no other non-ring bond exists, nonRingBond stays null here.
                double cosA = StructureCheckerHelper.calculateCosAFromScalarMul(nonRingBond, b2);

                if (!b2.equals(nonRingBond) && mol.isRingBond(mol.indexOf(b2))) {
                    if (!find(cosA, cosAs, true)) {
                        return true;
                    }
                }
            }
            // The neighbour-bond test below is skipped for this case whatever its outcome.
            return false;

        }

        MolAtom atomWithThreeBonds = null;
        if (bond.getAtom1().getBondCount() == 3) {
            atomWithThreeBonds = bond.getAtom1();
        } else if (bond.getAtom2().getBondCount() == 3) {
            atomWithThreeBonds = bond.getAtom2();
        }

        // For a three-bond atom with two ring bonds besides this one, any collected angle is
        // reported, so the bond is flagged whenever that atom has another bond.
        if (atomWithThreeBonds != null && checkForRingWithOneTerminalBond(mol, bond, atomWithThreeBonds)) {
            List<Double> cosAs = new ArrayList<>();
            for (int i = 0; i < atomWithThreeBonds.getBondCount(); i++) {
                MolBond b2 = atomWithThreeBonds.getBond(i);
                if (!bond.equals(b2)) {
                    double cosA = StructureCheckerHelper.calculateCosAFromScalarMul(bond, b2);
                    if (!find(cosA, cosAs, true)) {
                        cosAs.add(cosA);
                    }
                }
            }

            if (cosAs.isEmpty()) {
                return false;
            } else {
                return true;
            }

        }

        // filter neighbour bonds of the bond
        List<MolBond> neighbourBonds = StructureCheckerHelper.createNeighbourBonds(mol, bond, true);
        // Iterating the molecule's bonds instead of neighbourBonds keeps the molecule's bond order
        // for the first bad angle found.
        for (int j = 0; j < mol.getBondCount(); j++) {
            MolBond bond2 = mol.getBond(j);
            if (!bond.equals(bond2) && neighbourBonds.contains(bond2)) {

                if (badAngle(bond, bond2)) {
                    return true;
                }

            }

        }

        return false;
    }

    private boolean checkForRingWithOneTerminalBond(Molecule mol, MolBond bond, MolAtom atomWithThreeBonds) {
        int ringBondCount = 0;

        for (int i = 0; i < atomWithThreeBonds.getBondCount(); i++) {
            MolBond b = atomWithThreeBonds.getBond(i);
            if (!bond.equals(b) && mol.isRingBond(mol.indexOf(b))) {
                ringBondCount++;
            }
        }

        // True only when exactly two of the atom's other bonds lie in rings.
        return ringBondCount == 2 ? true: false;
    }


    private boolean checkForRingWithTwoTerminalBonds(Molecule mol, MolBond bond, MolAtom atom) {
        int ringBondCount = 0;

        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond b2 = atom.getBond(i);
            if (!b2.equals(bond) && mol.isRingBond(mol.indexOf(b2))) {
                ringBondCount++;
            }
        }

        boolean specialRingCondition = ringBondCount == 2 ? true : false;
        return specialRingCondition;

    }

    /**
     * If the bond is in ring, it gives back the index of its ring in the SSSR.
     * The ring index starts from 0, so if the bond is not in ring, it will return -1.
     *
     * @param mol  as a beldetia.struc.Molecule.
     * @param bond as a beldetia.struc.MolBond.
     * @return integer value of ring index.
     */
    public static int getRingIndex(Molecule mol, MolBond bond) {

        // The first SSSR ring that holds the bond wins when a bond is shared by fused rings.
        int ringIndex = -1;
        int bondIndex = mol.indexOf(bond);
        int[][] sssrBonds = mol.getSSSRBonds();
        for (int i = 0; i < sssrBonds.length; i++) {
            int[] ringWithBonds = sssrBonds[i];
            for (int j = 0; j < ringWithBonds.length; j++) {
                int r = ringWithBonds[j];
                if (r == bondIndex) {
                    ringIndex = i;
                    return ringIndex;
                }
            }
        }

        return ringIndex;


    }


    private boolean badAngle(MolBond bond1, MolBond bond2) {
        double cosA = StructureCheckerHelper.calculateCosAFromScalarMul(bond1, bond2);
        // Rounding can push the cosine slightly past -1 or 1, where Math.acos would return NaN and
        // every angle would be treated as bad.
        if (cosA < -1.0) {
            cosA = -1.0;
        } else if (cosA > 1.0) {
            cosA = 1.0;
        }
        List<Double> allowedAngles = getAllowedAngles( bond1, bond2);
        if (!find(Math.acos(cosA), allowedAngles, false)) {
            return true;
        }

        return false;
    }

    private List<Double> getAllowedAngles( MolBond bond1, MolBond bond2) {
        // A triple bond takes precedence over a double bond when the pair mixes them.
        if (bond1.getType() == 3 || bond2.getType() == 3) {
            return allowedAnglesForTripleBond;
        } else if (bond1.getType() == 2 || bond2.getType() == 2) {
            return allowedAnglesForDoubleBond;
        } else {
            MolAtom node = null;
            // The shared atom is found by identity; the two bonds are assumed to meet at one atom.
            if (bond1.getAtom1() == bond2.getAtom1() || bond1.getAtom1() == bond2.getAtom2()) {
                node = bond1.getAtom1();
            } else {
                node = bond1.getAtom2();
            }
            if (node.getBondCount() == 3) {
                return allowedAnglesForNodeWith3Bonds  ;
            } else if (node.getBondCount() == 4) {
                return allowedAnglesForNodeWith4Bonds  ;
            } else {
                return allowedAngles;
            }
        }
    }

    /**
     * Returns true for the first entry within tolerance of rad; with remove set, that entry is
     * removed so it cannot match again. An empty list always gives false.
     */
    private boolean find(double rad, List<Double> allowedAngles, boolean remove) {
        Iterator<Double> iterator = allowedAngles.iterator();


        Double a;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            a = iterator.next();
        } while(!(Math.abs(rad - a) < tolerance));

        if (remove) {
            allowedAngles.remove(a);
        }

        return true;
    }
}
