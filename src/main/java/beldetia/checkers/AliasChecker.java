/*
 * Flags atoms that are not pseudo atoms but carry an alias string, using the per-atom loop of
 * AtomChecker, then classifies the whole flagged set. createResult loads the default abbreviation
 * groups and tests each alias both as an element symbol or "*" and as a group name, and the two
 * resulting flags choose one of four error types.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class detects atom aliases on non-pseudo atoms.
 */
@CheckerInfo(
    name = "Alias Checker",
    localMenuName = "Atom Alias",
    description = "Detects atom aliases",
    noErrorMessage = "No atom alias found",
    oneErrorMessage = "atom alias found",
    moreErrorMessage = "atom aliases found")
public class AliasChecker extends AtomChecker {

    /**
     * Constructs a new AliasChecker.
     */
    public AliasChecker() {
        super(StructureCheckerErrorType.ALIAS);
    }

    /**
     * Pseudo atoms are excluded, which also guarantees createResult a non-null alias string.
     */
    @Override
    protected boolean check(Molecule mol, MolAtom atom) {
        return !atom.isPseudo() && atom.getAliasstr() != null;
    }

    @Override
    protected StructureCheckerResult createResult(Molecule mol, List<MolAtom> details) {
        // No flagged atoms means no error, so null is returned.
        if (details.isEmpty()) {
            return null;
        }
        Map<String, Molecule> defaultAbbrevgroups = null;
        try {
            // If loading fails, an empty map is used, so no alias counts as a group and the check
            // still completes.
            defaultAbbrevgroups = StructureCheckerHelper.getDefaultAbbrevgroups();
        } catch (IOException e) {
            defaultAbbrevgroups = new HashMap<String, Molecule>();
        }
        boolean hasAliasCouldBeConvertedToAtom = false;
        boolean hasAliasCouldBeConvertedToGroup = false;
        for (MolAtom molAtom : details) {
            // getAtomicNumber returns -1 for text it does not recognise as an element.
            if (molAtom.getAliasstr().equals("*") || PeriodicSystem.getAtomicNumber(molAtom.getAliasstr()) != -1) {
                hasAliasCouldBeConvertedToAtom = true;
            }
            // One alias may set both flags.
            if (defaultAbbrevgroups.containsKey(molAtom.getAliasstr())) {
                hasAliasCouldBeConvertedToGroup = true;
            }
        }
        StructureCheckerErrorType type;
        // Example: aliases "Cl" and one matching neither test give ALIAS_ATOM; "Cl" plus an alias
        // found in the group map gives ALIAS.
        if (hasAliasCouldBeConvertedToAtom && !hasAliasCouldBeConvertedToGroup) {
            type = StructureCheckerErrorType.ALIAS_ATOM;
        } else {
            if (hasAliasCouldBeConvertedToGroup && !hasAliasCouldBeConvertedToAtom) {
                type = StructureCheckerErrorType.ALIAS_GROUP;
            } else {
                if (hasAliasCouldBeConvertedToAtom && hasAliasCouldBeConvertedToGroup) {
                    type = StructureCheckerErrorType.ALIAS;
                } else {
                    // no alias could be converted to an atom or a group
                    type = StructureCheckerErrorType.ALIAS_NONE;
                }
            }
        }
        return new DefaultStructureCheckerResult(this, details, new ArrayList<>(), type, mol,
            getErrorDescription(details.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
    }

}
