/*
 * Maps again the reaction that holds the result molecule, using the automapper. It returns false
 * when the molecule belongs to no reaction or mapping throws AutoMapperException, and true
 * otherwise.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.marvin.modules.AutoMapper;
import beldetia.marvin.modules.AutoMapperException;
import beldetia.struc.RxnMolecule;

/**
 * Maps the reaction again with the automapper.
 */
@Fixes({StructureCheckerErrorType.INVALID_REACTION_MAP})
public class MapReactionFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        RxnMolecule rxn = RxnMolecule.getReaction(result.getMolecule());
        if (rxn == null) {
            return false;
        }
        try {
            new AutoMapper().map(rxn);
            return true;
        } catch (AutoMapperException e) {
            return false;
        }
    }
}
