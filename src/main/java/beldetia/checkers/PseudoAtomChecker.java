/*
 * Flags pseudo atoms and chooses one of two error types for the whole result. The type is PSEUDO
 * when at least one flagged atom's alias string is a key among the default abbreviation groups,
 * and PSEUDO_NO_GROUP otherwise. check marks atoms with isPseudo, and createResult turns the
 * flagged list into the result.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@CheckerInfo(
    name = "Pseudo Atom Checker",
    localMenuName = "Pseudo Atom",
    description = "Detects pseudo atoms",
    noErrorMessage = "No pseudo atom found",
    oneErrorMessage = "Pseudo atom found",
    moreErrorMessage = "Pseudo atoms found")

public class PseudoAtomChecker extends AtomChecker {

    public PseudoAtomChecker() {
        super(StructureCheckerErrorType.PSEUDO);
    }

    @Override
    protected boolean check(final Molecule molecule, final MolAtom component) {
        return component.isPseudo();
    }

    @Override
    protected StructureCheckerResult createResult(final Molecule molecule, final List<MolAtom> atoms) {

        // An empty list means no error, and the abbreviation groups are not loaded.
        if (atoms.isEmpty()) {
            return null;
        }

        Map<String, Molecule> defaultAbbrevgroups;
        try {
            // If reading the groups throws IOException, an empty map is used instead. Every
            // non-empty result then gets PSEUDO_NO_GROUP rather than the check failing.
            defaultAbbrevgroups = StructureCheckerHelper.getDefaultAbbrevgroups();
        } catch (final IOException e) {
            defaultAbbrevgroups = new HashMap<>();
        }
        boolean hasAtomCanBeConvertedToGroup = false;
        // One matching alias anywhere in the list is enough, because the flag is never reset. With
        // two flagged atoms, where only one alias is a key in the map, the type is PSEUDO.
        for (final MolAtom atom : atoms) {
            if (defaultAbbrevgroups.containsKey(atom.getAliasstr())) {
                hasAtomCanBeConvertedToGroup = true;
            }
        }

        final StructureCheckerErrorType errorType;
        if (hasAtomCanBeConvertedToGroup) {
            errorType = StructureCheckerErrorType.PSEUDO;
        } else {
            errorType = StructureCheckerErrorType.PSEUDO_NO_GROUP;
        }
        // The chosen type covers every flagged atom, including atoms whose alias matches no group.
        return new DefaultStructureCheckerResult(this, atoms, new ArrayList<MolBond>(), errorType, molecule,
                getErrorDescription(atoms.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
    }

}
