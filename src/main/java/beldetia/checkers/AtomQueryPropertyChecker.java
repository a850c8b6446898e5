/*
 * Reports atoms that carry any of a chosen set of query properties, and records which property
 * keys were seen. The constructors fill the searched list from PROPERTIES, with either every key
 * or only those whose parameter is not "false". check1 then tests every atom against that list.
 * The result lists each matching atom once and each found key once, in first-seen order, and is
 * null when no atom matches.
 */
package beldetia.checkers;

import beldetia.checkers.result.AtomQueryPropertyCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@CheckerInfo(
    name = "Atom Query Property Checker",
    localMenuName = "Atom Query Property",
    description = "Detects atom query properties",
    noErrorMessage = "No atom query property found",
    oneErrorMessage = "atom with query property found",
    moreErrorMessage = "atoms with query property found")
public class AtomQueryPropertyChecker extends AbstractStructureChecker {

    /** The query properties this checker knows: hydrogen count, connections, explicit connections,
     * ring count, implicit hydrogens, smallest ring, aromaticity, substitution, unsaturation, ring bonds. */
    private static final String[] PROPERTIES = {"H", "X", "D", "R", "h", "r", "a", "s", "u", "rb"};

    private final List<String> searched = new ArrayList<String>();

    public AtomQueryPropertyChecker() {
        super(StructureCheckerErrorType.ATOM_QUERY_PROPERTY);
        for (String p : PROPERTIES) {
            searched.add(p);
        }
    }

    /** Each property is searched unless its parameter is "false". */
    public AtomQueryPropertyChecker(Map<String, String> params) {
        super(StructureCheckerErrorType.ATOM_QUERY_PROPERTY);
        for (String p : PROPERTIES) {
            // A missing key gives null, which does not equal "false", so an unlisted property
            // stays searched; for example {"H": "FALSE"} drops only "H".
            if (!"false".equalsIgnoreCase(params.get(p))) {
                searched.add(p);
            }
        }
    }

    @Override
    protected StructureCheckerResult check1(Molecule mol) {
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        List<String> found = new ArrayList<String>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            for (String p : searched) {
                if (atom.getQProp(p) != null) {
                    // An atom that has both "H" and "R" is added once, but both keys go into
                    // found.
                    if (!atoms.contains(atom)) {
                        atoms.add(atom);
                    }
                    if (!found.contains(p)) {
                        found.add(p);
                    }
                }
            }
        }
        // The count passed to the error description is the number of atoms, not of property keys.
        return atoms.isEmpty() ? null : new AtomQueryPropertyCheckerResult(this, atoms, mol,
                getErrorDescription(atoms.size()), found, getName(), getLocalMenuName(), getHelpText(), getIcon());
    }
}
