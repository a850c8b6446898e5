/*
 * Treats a molecule's bonds as the components of the per-component check loop, counting them with
 * getBondCount and fetching each by index.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public abstract class BondChecker extends ComponentChecker<MolBond> {
    public BondChecker(StructureCheckerErrorType errorType) {
        super(errorType);
    }

    protected int getComponentCount(Molecule mol) {
        return mol.getBondCount();
    }

    protected MolBond getComponent(Molecule mol, int i) {
        return mol.getBond(i);
    }

    protected StructureCheckerResult createResult(Molecule mol, List<MolBond> badBonds) {
        // A null result means no bad bond was found; otherwise the bad bonds are reported with an
        // empty atom list and an error text sized by their count.
        return badBonds.isEmpty()?null:new DefaultStructureCheckerResult(this, new ArrayList<>(), badBonds, this.errorType, mol, this.getErrorDescription(badBonds.size()), this.getName(), this.getLocalMenuName(), this.getHelpText(), this.getIcon());
    }
}
