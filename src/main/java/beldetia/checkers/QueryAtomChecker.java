/*
 * Flags every atom for which isQuery returns true. check is the per-atom test used by AtomChecker,
 * and the molecule argument does not affect the outcome.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

@CheckerInfo(
    name = "Query Atom Checker",
    localMenuName = "Query Atom",
    description = "Detects generic atoms or atoms having query features",
    noErrorMessage = "No query atom found",
    oneErrorMessage = "query atom found",
    moreErrorMessage = "query atoms found")

public class QueryAtomChecker extends AtomChecker {

    public QueryAtomChecker() {
        super(StructureCheckerErrorType.QUERY_ATOM);
    }


    @Override
    protected boolean check(Molecule molecule, MolAtom component) {
        return component.isQuery();
    }
}
