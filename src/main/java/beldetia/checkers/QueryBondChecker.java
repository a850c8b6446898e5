/*
 * Flags every bond for which isQuery returns true. check is the per-bond test used by BondChecker,
 * and the molecule argument does not affect the outcome.
 */
package beldetia.checkers;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

@CheckerInfo(
    name = "Query Bond Checker",
    localMenuName = "Query Bond",
    description = "Detects generic bonds or bonds having query features",
    noErrorMessage = "No query bond found",
    oneErrorMessage = "query bond found",
    moreErrorMessage = "query bonds found")
public class QueryBondChecker extends BondChecker {

    public QueryBondChecker() {
        super(StructureCheckerErrorType.QUERY_BOND);
    }

    @Override
    protected boolean check(Molecule molecule, MolBond component) {
        return component.isQuery();
    }
}
