package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a structure checker that investigates an instance of <code>Molecule</code> atom by atom. Any
 * extending class should implement the abstract <code>check</code> method.
 */
public abstract class AtomChecker extends ComponentChecker<MolAtom> {

    /**
     * Constructs an AtomChecker.
     *
     * @param errorType type of the detected error
     */
    public AtomChecker(StructureCheckerErrorType errorType) {
        super(errorType);
    }

    @Override
    protected int getComponentCount(Molecule mol) {
        return mol.getAtomCount();
    }

    @Override
    protected MolAtom getComponent(Molecule mol, int i) {
        return mol.getAtom(i);
    }

    @Override
    protected StructureCheckerResult createResult(Molecule mol, List<MolAtom> details) {
        // An empty list means no error, so null is returned instead of an empty result.
        return details.isEmpty() ? null : new DefaultStructureCheckerResult(this, details, new ArrayList<>(), errorType, mol,
            getErrorDescription(details.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
    }

}
