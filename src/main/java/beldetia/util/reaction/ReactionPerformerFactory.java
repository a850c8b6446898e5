package beldetia.util.reaction;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.ModuleNotAvailableException;

public class ReactionPerformerFactory {

    /**
     * Loaded reflectively so this package compiles and runs without that module on the classpath.
     */
    private static final String TRANSFORMER_CLASS_NAME
            = "beldetia.reaction.Transformer";

    /**
     * Creates a ReactionPerformer object which will perform the given
     * reaction.
     * @param reaction Molecule representing a reaction
     * @return a ReactionPerformer object
     * @throws beldetia.util.ModuleNotAvailableException
     */
    public static ReactionPerformer createTransformer(
            Molecule reaction) throws ModuleNotAvailableException {
        ReactionPerformer perf = null;
        try {
            // The loaded class must have a public no-argument constructor and implement
            // ReactionPerformer, or this cast fails.
            perf = (ReactionPerformer) Class.forName(TRANSFORMER_CLASS_NAME).newInstance();
        } catch (InstantiationException e) {
            throw new ModuleNotAvailableException("JChem module is not available.", e);
        } catch (IllegalAccessException e) {
            throw new ModuleNotAvailableException("JChem module is not available.", e);
        } catch (ClassNotFoundException e) {
            throw new ModuleNotAvailableException("JChem module is not available.", e);
        }
        // A rejected reaction gives null rather than an exception, so callers must check the
        // result.
        if (!perf.setReaction(reaction)) {
            return null;
        }
        return perf;
    }

    /**
     * Creates a ReactionPerformer object which will perform the given
     * reaction.
     * @param reaction String representing a reaction
     * @return a ReactionPerformer object
     * @throws beldetia.util.ModuleNotAvailableException
     * @throws beldetia.formats.MolFormatException
     */
    public static ReactionPerformer createTransformer(
            String reaction) throws ModuleNotAvailableException, MolFormatException {
        // Parse errors surface as MolFormatException before any class loading is attempted.
        return createTransformer(MolImporter.importMol(reaction));
    }

}
