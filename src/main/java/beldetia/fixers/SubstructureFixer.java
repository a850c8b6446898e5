/*
 * Applies the reaction SMARTS carried by a substructure checker result to the result's molecule as
 * a transformation. The SMARTS string is imported as a reaction molecule, a reaction performer is
 * built from it, and the reaction is performed on the molecule. Any other result type, an
 * unreadable SMARTS or an unavailable module makes it return false without changing the molecule.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.SubstructureChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.result.SubstructureCheckerResult;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.ModuleNotAvailableException;
import beldetia.util.reaction.ReactionPerformer;
import beldetia.util.reaction.ReactionPerformerFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Substructure fixer.
 */
@Fixes(StructureCheckerErrorType.SUBSTRUCTURE)
public class SubstructureFixer extends AbstractStructureFixer {

    /**
     * Warnings are logged under the checker class's logger name, not this fixer's.
     */
    private static final Logger LOGGER = Logger.getLogger(SubstructureChecker.class.getName());

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean fix(final StructureCheckerResult result) {
        if (result instanceof SubstructureCheckerResult) {
            final String smarts = ((SubstructureCheckerResult) result).getReactionSmarts();
            final Molecule reaction;
            try {
                reaction = MolImporter.importMol(smarts, "smarts");
            } catch (final MolFormatException e) {
                // The level check skips building the message string when warnings are switched
                // off.
                if (LOGGER.isLoggable(Level.WARNING)) {
                    LOGGER.log(Level.WARNING, "Cannot import SMARTS: " + smarts, e);
                }
                return false;
            }
            final ReactionPerformer transformer;
            try {
                transformer = ReactionPerformerFactory.createTransformer(reaction);
            } catch (final ModuleNotAvailableException e) {
                if (LOGGER.isLoggable(Level.WARNING)) {
                    LOGGER.log(Level.WARNING,
                            "Substructure fixer cannot be initialized. JChem module is not available.",
                            e);
                }
                return false;
            }
            // Returns true once the reaction has been performed on the molecule, whatever the
            // reaction changed.
            transformer.performReaction(result.getMolecule());
            return true;
        }
        return false;
    }
}
