/*
 * Base for checkers that run a wrapped checker over every reactant and product of a reaction and
 * merge the failing component results into one result for the whole reaction. Subclasses decide
 * through isCorrect which non-null results are not errors, and createResult unions the atoms and
 * bonds of the rest. Input that RxnMolecule.getReaction does not turn into a reaction gives null.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class ReactionChecker extends AbstractStructureChecker {

    public ReactionChecker(StructureCheckerErrorType errorType, StructureChecker checker) {
        super(errorType);
        this.checker = checker;
    }

    /**
     * The checker applied to each component; it is set once by the constructor.
     */
    private final StructureChecker checker;

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        RxnMolecule reaction = RxnMolecule.getReaction(molecule);
        if (reaction != null) {
            // Component IDs of all reactants, then all products; this order fixes the order of the
            // merged atoms and bonds.
            List<Long> ids = new ArrayList<Long>();
            for (int i = 0; i < reaction.getReactantCount(); i++) {
                ids.add(reaction.getComponentID(reaction.getReactant(i)));
            }
            for (int i = 0; i < reaction.getProductCount(); i++) {
                ids.add(reaction.getComponentID(reaction.getProduct(i)));
            }
            List<StructureCheckerResult> resultList = new ArrayList<StructureCheckerResult>();
            for (Long id : ids) {
                Molecule component = reaction.getComponent(id);
                StructureCheckerResult result = checker.check(component);
                // A null result from the wrapped checker means nothing was found in that
                // component, so it is dropped before isCorrect is asked.
                if (result != null && !isCorrect(result)) {
                    resultList.add(result);
                }
            }
            return createResult(molecule, resultList);
        }
        return null;
    }

    /**
     * Returns true when a non-null component result is not to be reported.
     */
    protected abstract boolean isCorrect(StructureCheckerResult result);

    protected StructureCheckerResult createResult(Molecule molecule, List<StructureCheckerResult> resultList) {
        if (!resultList.isEmpty()) {
            // The LinkedHashSet sets drop atoms or bonds reported by more than one component while
            // keeping first-seen order.
            Set<MolAtom> atomSet = new LinkedHashSet<MolAtom>();
            Set<MolBond> bondSet = new LinkedHashSet<MolBond>();
            for (StructureCheckerResult result : resultList) {
                atomSet.addAll(result.getAtoms());
                bondSet.addAll(result.getBonds());
            }
            List<MolAtom> atoms = new ArrayList<MolAtom>(atomSet);
            List<MolBond> bonds = new ArrayList<MolBond>(bondSet);
            // The message count is the number of failing components, not the number of atoms; an
            // empty list gives null instead.
            return new DefaultStructureCheckerResult(this, atoms, bonds, errorType, molecule,
                    getErrorDescription(resultList.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
        } else {
            return null;
        }
    }

}
