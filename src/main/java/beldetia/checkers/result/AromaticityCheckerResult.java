/*
 * Holds the result of an aromaticity check: a DefaultStructureCheckerResult whose error type is
 * always AROMATICITY, plus the aromatization method number, which getAromatizationType returns
 * unchanged.
 */
package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

import javax.swing.Icon;

/**
 * Aromaticity error result; keeps the aromatization method (1 basic, 2 general, 3 loose) the
 * check used.
 */
public class AromaticityCheckerResult extends DefaultStructureCheckerResult {

    private final int aromatizationType;

    public AromaticityCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds,
            Molecule molecule, String description, int aromatizationType, String name, String localMenuName,
            String helpText, Icon icon) {
        // The error type is fixed here rather than taken as a parameter, so every instance reports
        // AROMATICITY.
        super(source, atoms, bonds, StructureCheckerErrorType.AROMATICITY, molecule, description, name,
                localMenuName, helpText, icon);
        this.aromatizationType = aromatizationType;
    }

    public int getAromatizationType() {
        return aromatizationType;
    }
}
