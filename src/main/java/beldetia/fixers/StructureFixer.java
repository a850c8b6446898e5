package beldetia.fixers;

import beldetia.checkers.result.StructureCheckerResult;

/**
 * All structure fixer classes implement this interface.
 *
 * <p>Structure fixers are designed to fix a molecule after the {@link StructureChecker}
 * checked the structure.
 *
 */
public interface StructureFixer {

    /**
     * Fixes the structure based on the code.
     *
     * @param structureCheckerResult result of the {@link StructureChecker}
     * @return {@code true} if the molecule is successfully fixed. If the fixing was partially successful
     *          {@code false} is returned.
     */
    boolean fix(StructureCheckerResult structureCheckerResult);

    /**
     * Gets name of the fixer.
     *
     * @return name of the fixer
     */
    String getName();

    /**
     * Sets name of the fixer.
     *
     * @param name name of the fixer
     */
    void setName(String name);

    /**
     * Gets description of the structure fixer.
     *
     * @return description of the structure fixer
     */
    String getDescription();

    /**
     * Sets description of the structure fixer.
     *
     * @param description description of the structure fixer
     */
    void setDescription(String description);
}
