/*
 * Flags bonds whose length falls outside a fixed window, with each side switchable: a bond is
 * reported when it is shorter than 1.232 while short detection is on, or longer than 1.848 while
 * long detection is on. Bonds of type 9 are never reported, and 0D or 3D molecules are not checked
 * at all. A too-long bond is spared when both its atoms lie in a five-membered SSSR ring and it is
 * nearly perpendicular to the ring bond next to each of its ends. Bond iteration and result
 * building come from the bond-checker base.
 */
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Map;

/**
 * Bond length checker.
 * It detects deviations from normal bond length between different types of atom pairs.
 *
 *
 */
@CheckerInfo(
        name = "Bond Length Checker",
        localMenuName = "Bond Length",
        description = "Detects unpreferred bond lengths in structural formulas",
        noErrorMessage = "No wrong bond length found",
        oneErrorMessage = "bond found with wrong length",
        moreErrorMessage = "bonds found with wrong length",
        editorClassName = "beldetia.marvin.sketch.swing.modules.checker.editors.BondLengthCheckerEditor"
)
public class BondLengthChecker extends BondChecker {

    /**
     * property key for detecting too short bonds.
     */
    public static final String PROPERTY_KEY_SHORT = "short";
    /**
     * property key for detecting too long bonds
     */
    public static final String PROPERTY_KEY_LONG = "long";
    /**
     * property key for checking too long bond.
     */
    public static final String PROPERTY_KEY_DETECT_TOO_LONG_BONDS = "detectTooLongBonds";
    /**
     * property key for checking too short bond.
     */
    public static final String PROPERTY_KEY_DETECT_TOO_SHORT_BONDS = "detectTooShortBonds";

    /**
     * The persisted aliases equal PROPERTY_KEY_LONG and PROPERTY_KEY_SHORT, the same keys the map
     * constructor reads.
     */
    @Persistent(
            alias = "long"
    )
    private boolean detectTooLongBonds;

    @Persistent(
            alias = "short"
    )
    private boolean detectTooShortBonds;

    /**
     * If <i>detectTooLongBonds</i> param is true, It detects unpreferred bond lengths.
     * The length between the two bonded atoms is more then allowed one.
     *
     */
    public void setDetectTooLongBonds(boolean detectTooLongBonds) {
        this.detectTooLongBonds = detectTooLongBonds;
    }

    /**
     * If <i>detectTooShortBonds</i> param is true, It detects unpreferred bond lengths.
     * The length between the two bonded atoms is less then allowed one.
     */
    public void setDetectTooShortBonds(boolean detectTooShortBonds) {
        this.detectTooShortBonds = detectTooShortBonds;
    }

    public boolean isDetectTooLongBonds() {
        return detectTooLongBonds;
    }

    public boolean isDetectTooShortBonds() {
        return detectTooShortBonds;
    }

    public BondLengthChecker() {
        super(StructureCheckerErrorType.BOND_LENGTH);
        this.detectTooLongBonds = true;
        this.detectTooShortBonds = true;
    }

    /**
     * A key that is absent maps to null, and Boolean.parseBoolean(null) is false, so each
     * detection stays off unless its value is "true" in any letter case; the no-argument
     * constructor instead turns both on.
     */
    public BondLengthChecker(Map<String, String> params) {
        super(StructureCheckerErrorType.BOND_LENGTH);
        this.detectTooShortBonds = Boolean.parseBoolean(params.get(PROPERTY_KEY_SHORT));
        this.detectTooLongBonds = Boolean.parseBoolean(params.get(PROPERTY_KEY_LONG));
    }

    protected StructureCheckerResult check1(Molecule mol) {
        return mol.getDim() != 0 && mol.getDim() != 3 ? super.check1(mol) : null;
    }

    protected boolean check(Molecule mol, MolBond bond) {

        if (bond.getType() == 9) {
            return false;
        }

        double length = bond.getLength();
        if (detectTooLongBonds && length > 1.8479999999999999) {
            int sssr[][];
            sssr = mol.getSSSR();

            boolean atom1InRing       = false;
            int sssrIndexOfAtom1 = -1;
            boolean atom2InRing       = false;
            int sssrIndexOfAtom2 = -1;

            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            // Only rings of exactly five atoms are searched; the positions recorded are indices
            // into the ring array, whose entries are atom indices.
            for (int[] ring : sssr) {

                if (ring.length == 5) {
                    for (int i = 0; i < ring.length; i++) {
                        if (mol.getAtom(ring[i]) == atom1) {
                            atom1InRing = true;
                            sssrIndexOfAtom1 = i;
                        } else if (mol.getAtom(ring[i]) == atom2){
                            atom2InRing = true;
                            sssrIndexOfAtom2 = i;
                        }
                    }

                    if (atom1InRing && atom2InRing) {
                        // Each end's ring neighbour is the atom before it, wrapping at index 0,
                        // unless that is the bond's other atom, in which case the one after it is
                        // taken. Example: ring [a,b,c,d,e] with bond b–c gives a for b and, since
                        // b precedes c, d for c, so the bonds tested are a–b and c–d.
                        MolAtom neighbourAtom1 = mol.getAtom(sssrIndexOfAtom1 == 0? ring[ring.length -1]: ring[sssrIndexOfAtom1 -1]);
                        if (neighbourAtom1.equals(atom2)) {
                            neighbourAtom1 = mol.getAtom(sssrIndexOfAtom1 == ring.length -1 ? ring[0]: ring[sssrIndexOfAtom1 + 1]);
                        }

                        MolAtom neighbourAtom2 = mol.getAtom(sssrIndexOfAtom2 == 0? ring[ring.length -1]: ring[sssrIndexOfAtom2 -1]);
                        if (neighbourAtom2.equals(atom1)) {
                            neighbourAtom2 = mol.getAtom(sssrIndexOfAtom2 == ring.length -1 ? ring[0]: ring[sssrIndexOfAtom2 + 1]);
                        }

                        MolBond neighbourBond1 = atom1.getBondTo(neighbourAtom1);
                        MolBond neighbourBond2 = atom2.getBondTo(neighbourAtom2);

                        // A missing neighbour bond grants no exemption from this ring.
                        if (neighbourBond1 != null && neighbourBond2!= null) {
                            if (isOrtogonal(bond, neighbourBond1) && isOrtogonal(bond, neighbourBond2)) {
                                return false;
                            }
                        }


                    }
                }
            }
        }

        // Any too-long bond not exempted above falls through to this test, which repeats the
        // length comparison for both directions.
        return (detectTooShortBonds && length < 1.2320000000000002) || (detectTooLongBonds && length > 1.8479999999999999);
    }


    /**
     * Perpendicular here means the absolute cosine between the two bond directions is under 0.02,
     * an angle within about 1.15 degrees of 90.
     */
    private static boolean isOrtogonal(MolBond bond1, MolBond bond2) {
        return Math.abs(StructureCheckerHelper.calculateCosAFromScalarMul(bond1, bond2)) < 0.02;
    }
}
