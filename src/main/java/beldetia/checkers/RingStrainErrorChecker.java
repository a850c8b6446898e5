/*
 * Walks the rings returned by getSSSR and, for each ring of fewer than 8 atoms, checks every bond
 * between consecutive ring atoms, treating the index array as a cycle. Three options, persisted as
 * "transDoubleBond", "cumulatedDoubleBond" and "tripleBond", decide which bond kinds are flagged.
 * A bond met in two small rings is added only once. The result holds the flagged bonds and no
 * atoms, and its message count is the number of those bonds.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Detects small rings (fewer than 8 atoms) containing trans or cumulated double bonds, or triple bonds.
 */
@CheckerInfo(name = "Ring Strain Error Checker",
             localMenuName = "Ring Strain Error",
             description = "Detects strained small rings containing trans or cumulated double bonds, or triple bonds",
             noErrorMessage = "No invalid small ring bond found",
             oneErrorMessage = "invalid small ring bond found",
             moreErrorMessage = "invalid small ring bonds found",
             severity = CheckerSeverity.ERROR,
             editorClassName = "beldetia.marvin.sketch.swing.modules.checker.editors.RingStrainErrorCheckerEditor")
public class RingStrainErrorChecker extends AbstractStructureChecker {

    /*----------------- CONSTANTS -----------------*/
    public static final String PROPERTY_KEY_DETECT_TRANS_DOUBLE_BONDS = "detectTransDoubleBonds";
    /**
     * Event names used by the setters; the Map constructor reads the shorter alias keys instead.
     */
    public static final String PROPERTY_KEY_DETECT_CUMULATED_DOUBLE_BONDS = "detectCumulatedDoubleBonds";
    public static final String PROPERTY_KEY_DETECT_TRIPLE_BONDS = "detectTripleBonds";

    /*----------------- FIELDS -----------------*/
    @Persistent(alias = "transDoubleBond")
    private boolean detectTransDoubleBonds;
    @Persistent(alias = "cumulatedDoubleBond")
    private boolean detectCumulatedDoubleBonds;
    @Persistent(alias = "tripleBond")
    private boolean detectTripleBonds;

    /*----------------- CONSTRUCTORS -----------------*/
    public RingStrainErrorChecker() {
        super(StructureCheckerErrorType.SMALL_RING);
        detectCumulatedDoubleBonds = true;
        detectTransDoubleBonds = true;
        detectTripleBonds = true;
    }

    /**
     * Missing keys parse as false, so an empty map disables all three checks, whereas the
     * no-argument constructor enables them.
     */
    public RingStrainErrorChecker(Map<String, String> params) {
        super(StructureCheckerErrorType.SMALL_RING);
        this.detectTransDoubleBonds = Boolean.parseBoolean(params.get("transDoubleBond"));
        this.detectCumulatedDoubleBonds = Boolean.parseBoolean(params.get("cumulatedDoubleBond"));
        this.detectTripleBonds = Boolean.parseBoolean(params.get("tripleBond"));
    }

    /*----------------- CHECKING -----------------*/
    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        List<MolBond> bonds = new ArrayList<MolBond>();
        int[][] sssr = molecule.getSSSR();
        for (int[] ringAtomIndices : sssr) {
            // Rings of 8 or more atoms are skipped entirely.
            if (ringAtomIndices.length < 8) {
                // check each ring bond
                for (int j = 0; j < ringAtomIndices.length; j++) {
                    MolAtom atomA = molecule.getAtom(ringAtomIndices[j]);
                    // The last ring atom pairs with the first to close the cycle; for a ring [5,
                    // 7, 9] the bonds checked are 5-7, 7-9 and 9-5.
                    MolAtom atomB = molecule.getAtom(ringAtomIndices[j == ringAtomIndices.length - 1 ? 0 : j + 1]);
                    MolBond bond = atomA.getBondTo(atomB);

                    // previousAtom and nextNextAtom are the ring atoms just outside the bond on
                    // either side, and they are passed to calcStereo2. In a 3-atom ring [5, 7, 9]
                    // at j = 2 (bond 9-5), both are atom 7.
                    MolAtom previousAtom = j == 0 ? molecule.getAtom(ringAtomIndices[ringAtomIndices.length - 1])
                            : molecule.getAtom(ringAtomIndices[j - 1]);
                    MolAtom nextNextAtom = molecule.getAtom(ringAtomIndices[(j + 2) % ringAtomIndices.length]);

                    // 64: trans configuration
                    if (detectTransDoubleBonds && bond.getType() == MolBond.DOUBLE && bond.calcStereo2(previousAtom, nextNextAtom) == 64) {
                        // The contains check keeps a bond shared by two rings from being listed
                        // twice.
                        if (!bonds.contains(bond)) {
                            bonds.add(bond);
                        }
                    }
                    // Testing contains first skips the neighbour search for a bond already
                    // flagged, for example as trans.
                    if (detectCumulatedDoubleBonds && bond.getType() == MolBond.DOUBLE && !bonds.contains(bond)) {
                        if (hasDoubleBondNeighbour(bond)) {
                            bonds.add(bond);
                        }
                    }
                    if (detectTripleBonds && bond.getType() == MolBond.TRIPLE && !bonds.contains(bond)) {
                        bonds.add(bond);
                    }
                }
            }
        }
        if (bonds.isEmpty()) {
            return null;
        }
        return new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), bonds, errorType, molecule,
                getErrorDescription(bonds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
    }

    /**
     * Returns true when either end atom of bond carries another double bond, whether or not that
     * bond lies in a ring; bonds are compared by identity. For example, if atom 7 has double bonds
     * to 5 and to 9, each of those two bonds qualifies.
     */
    private static boolean hasDoubleBondNeighbour(MolBond bond) {
        MolAtom atom = bond.getAtom1();
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (atom.getBond(i) != bond && atom.getBond(i).getType() == MolBond.DOUBLE) {
                return true;
            }
        }
        atom = bond.getAtom2();
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (atom.getBond(i) != bond && atom.getBond(i).getType() == MolBond.DOUBLE) {
                return true;
            }
        }
        return false;
    }

    /*----------------- PUBLIC METHODS -----------------*/
    public boolean isDetectTransDoubleBonds() {
        return detectTransDoubleBonds;
    }

    public boolean isDetectCumulatedDoubleBonds() {
        return detectCumulatedDoubleBonds;
    }

    public boolean isDetectTripleBonds() {
        return detectTripleBonds;
    }

    /**
     * Each setter stores the new value before firing its event, and equal old and new values send
     * no event.
     */
    public void setDetectTransDoubleBonds(boolean detectTransDoubleBonds) {
        boolean oldValue = this.detectTransDoubleBonds;
        this.detectTransDoubleBonds = detectTransDoubleBonds;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_DETECT_TRANS_DOUBLE_BONDS, oldValue, detectTransDoubleBonds);
    }

    public void setDetectCumulatedDoubleBonds(boolean detectCumulatedDoubleBonds) {
        boolean oldValue = this.detectCumulatedDoubleBonds;
        this.detectCumulatedDoubleBonds = detectCumulatedDoubleBonds;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_DETECT_CUMULATED_DOUBLE_BONDS, oldValue, detectCumulatedDoubleBonds);
    }

    public void setDetectTripleBonds(boolean detectTripleBonds) {
        boolean oldValue = this.detectTripleBonds;
        this.detectTripleBonds = detectTripleBonds;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_DETECT_TRIPLE_BONDS, oldValue, detectTripleBonds);
    }

}
