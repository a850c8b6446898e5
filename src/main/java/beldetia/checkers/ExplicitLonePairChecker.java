package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * This checker detects atoms with explicit lone pairs.
 *
 */
@CheckerInfo(name = "Explicit Lone Pair Checker", localMenuName = "Explicit Lone Pair", description = "Detects explicit lone pairs", noErrorMessage = "No explicit lone pair found", oneErrorMessage = "explicit lone pair found", moreErrorMessage = "explicit lone pairs found")
public class ExplicitLonePairChecker
        extends AtomChecker {

    /**
     * Creates a new instance.
     */
    public ExplicitLonePairChecker() {
        super(StructureCheckerErrorType.EXPLICIT_LONE_PAIR);
    }

    /**
     * {@inheritDoc} <p>Checks if an atomic number of the given atom is <code>130</code> (the
     * atomic number for explicit lone pairs). </p>
     */
    @Override
    protected boolean check(Molecule molecule, MolAtom component) {
        // Atomic number 130 is what this checker treats as a lone pair, so ordinary atoms never
        // match.
        return component.getAtno() == 130;
    }

}
