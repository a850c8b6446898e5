/*
 * Holds the result of a substructure search: the default result plus the atom-index array of each
 * hit and a reaction SMARTS string. The constructor stores both exactly as passed, and the getters
 * return them.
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
 * Checker result of a substructure search: the hits (atom indices per hit) and the reaction
 * SMARTS that a fixer may apply.
 */
public class SubstructureCheckerResult extends DefaultStructureCheckerResult {

    private final List<int[]> hits;
    private final String reactionSmarts;

    public SubstructureCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds,
            StructureCheckerErrorType errorType, Molecule molecule, String description, String name,
            String localMenuName, String helpText, Icon icon, List<int[]> hits, String reactionSmarts) {
        super(source, atoms, bonds, errorType, molecule, description, name, localMenuName, helpText, icon);
        // The list is stored as passed, not copied, so later changes the caller makes to the list
        // or to its arrays show through getHits.
        this.hits = hits;
        this.reactionSmarts = reactionSmarts;
    }

    public List<int[]> getHits() {
        return hits;
    }

    public String getReactionSmarts() {
        return reactionSmarts;
    }
}
