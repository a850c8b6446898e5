/*
 * Finds aromatic bonds that the chosen aromatization method would not reproduce. check1 works on
 * clones: it records aromatic bonds, setting aside those held by a connected multicenter S-group,
 * then dearomatizes one clone and reports bonds still aromatic. It then re-aromatizes that clone
 * with the chosen method and compares graph invariants with an untouched clone; on a difference,
 * recorded bonds whose type changed are also reported. The int type and the string aromType are
 * kept in step by the map constructor and setType.
 */
package beldetia.checkers;

import beldetia.checkers.result.AromaticityCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * This class detects invalid aromatic rings or chains.
 */
@CheckerInfo(
    name = "Aromaticity Error Checker",
    localMenuName = "Aromaticity Error",
    description = "Detects incorrect aromaticities",
    noErrorMessage = "No aromaticity error found",
    oneErrorMessage = "invalid aromatic bond found",
    moreErrorMessage = "invalid aromatic bonds found",
    severity = CheckerSeverity.ERROR,
    editorClassName="beldetia.marvin.sketch.swing.modules.checker.editors.AromaticityErrorCheckerEditor"
)
public class AromaticityErrorChecker extends AbstractStructureChecker {

    /**
     * Serves as the map key, the persistence alias and the event name for the method.
     */
    public static final String PROPERTY_KEY_TYPE = "type";
    public static final String PROPERTY_KEY_AROM_TYPE = "aromType";

    /**
     * Type of the used aromatization method (1: basic, 2: general, 3: loose).
     */
    private int type;

    /**
     * Aromatization method as a String.
     */
    @Persistent(alias = PROPERTY_KEY_TYPE)
    private String aromType;

    /**
     * Constructs a new AromaticityErrorChecker with default settings.
     */
    public AromaticityErrorChecker() {
        super(StructureCheckerErrorType.AROMATICITY);
        this.type = 2;
        this.aromType = "general";
    }

    /**
     * Constructs a new AromaticityErrorChecker with the given settings.
     * 
     * @param params settings; the "type" value names the aromatization method ("basic", "loose", otherwise general).
     */
    public AromaticityErrorChecker(Map<String, String> params) {
        super(StructureCheckerErrorType.AROMATICITY);
        // The raw value is stored, so it can be null or any other text while type falls back to 2;
        // matching is case sensitive, so "Loose" gives type 2.
        this.aromType = params.get(PROPERTY_KEY_TYPE);
        if ("basic".equals(aromType)) {
            this.type = 1;
        } else if ("loose".equals(aromType)) {
            this.type = 3;
        } else {
            this.type = 2;
        }
    }

    protected StructureCheckerResult check1(Molecule mol) {

        // Only clones are altered; bond indexes in the clone are used to fetch bonds from mol,
        // which relies on the clone keeping bond order.
        Molecule m1 = mol.cloneMolecule();
        List<Integer> checkedBonds = new ArrayList<Integer>();
        List<Integer> filteredBonds = new ArrayList<Integer>();
        for (int i = 0; i < m1.getBondCount(); i++) {
            // aromatic bond
            if (m1.getBond(i).getType() == 4) {
                if (notPartOfConnectedMulticenter(m1, m1.getBond(i))) {
                    checkedBonds.add(Integer.valueOf(i));
                } else {
                    filteredBonds.add(Integer.valueOf(i));
                }
            }
        }
        // Cloned before any change, as the reference for the comparison below.
        Molecule m2 = mol.cloneMolecule();
        m1.dearomatize();
        List<MolBond> errorBonds = new ArrayList<MolBond>();

        for (int i = 0; i < m1.getBondCount(); i++) {
            // A bond still of type 4 after dearomatize is reported at once, unless it was set
            // aside as part of a multicenter group.
            if (!filteredBonds.contains(i) && m1.getBond(i).getType() == 4) {
                errorBonds.add(mol.getBond(i));
            }
        }

        // Aromatizes with the chosen method; both invariant arrays are sized by atom count before
        // being filled.
        m1.aromatize(type);
        int[] grinv1 = new int[m1.getAtomCount()];
        int[] grinv2 = new int[m2.getAtomCount()];
        m1.getGrinv(grinv1);
        m2.getGrinv(grinv2);

        // Equal invariant arrays and equal getGrinvCC values mean the structure matches, so only
        // the bonds found after dearomatizing are reported, or null if there are none.
        if (Arrays.equals(grinv1, grinv2) && m1.getGrinvCC() == m2.getGrinvCC()) {
            // no aromaticity errors
            return errorBonds.isEmpty() ? null : new AromaticityCheckerResult(this, new ArrayList<>(), errorBonds, mol,
                getErrorDescription(errorBonds.size()), type, getName(), getLocalMenuName(), getHelpText(), getIcon());
        }

        // Each recorded aromatic bond whose type differs between the re-aromatized clone and the
        // untouched clone is reported.
        for (int i = 0; i < m1.getBondArray().length; i++) {
            if (!filteredBonds.contains(i) && checkedBonds.contains(i)) {
                if (m1.getBond(i).getType() != m2.getBond(i).getType()) {
                    errorBonds.add(mol.getBond(i));
                }
            }
        }

        return errorBonds.isEmpty() ? null : new AromaticityCheckerResult(this, new ArrayList<>(), errorBonds, mol,
            getErrorDescription(errorBonds.size()), type, getName(), getLocalMenuName(), getHelpText(), getIcon());
    }

    /**
     * Returns false as soon as both bond ends lie in one multicenter S-group whose central atom
     * has any bond of type 9; with no S-groups it returns true.
     */
    private boolean notPartOfConnectedMulticenter(Molecule mol, MolBond bond) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            if (mol.getSgroup(i) instanceof MulticenterSgroup) {
                MulticenterSgroup multicenter = (MulticenterSgroup) mol.getSgroup(i);
                if (Arrays.asList(multicenter.getAtomArray()).contains(bond.getAtom1())
                        && Arrays.asList(multicenter.getAtomArray()).contains(bond.getAtom2())) {
                    for (int j = 0; j < multicenter.getCentralAtom().getBondCount(); j++) {
                        // bond type 9 connects the central atom
                        if (multicenter.getCentralAtom().getBond(j).getType() == 9) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see beldetia.checkers.AbstractStructureChecker#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        // The cast is guarded by the class check in the base equals; only the int type is
        // compared, not aromType.
        return type == ((AromaticityErrorChecker) obj).type;
    }

    /*
     * (non-Javadoc)
     * @see beldetia.checkers.AbstractStructureChecker#hashCode()
     */
    @Override
    public int hashCode() {
        int prime = 31;
        int result = super.hashCode();
        // Adds 31 times the type, so type 2 adds 62.
        result += prime * type;
        return result;
    }

    /**
     * Returns the type of the aromatization method.
     */
    public int getType() {
        return type;
    }

    /**
     * Sets the type of the aromatization method.
     * 
     * @param type 1 for basic, 3 for loose, anything else for general aromatization.
     */
    public void setType(int type) {
        // Any value besides 1 or 3 is kept in type as given while aromType becomes "general";
        // setType(7) stores 7 and later passes 7 to aromatize.
        int oldValue = this.type;
        this.type = type;
        switch (type) {
        case 1:
            aromType = "basic";
            break;
        case 3:
            aromType = "loose";
            break;

        default:
            aromType = "general";
            break;
        }
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TYPE, oldValue, type);
    }
    
    /**
     * After the map constructor this holds the raw map value, possibly null, until setType is
     * called.
     */
    public String getAromType() {
        return aromType;
    }

}
