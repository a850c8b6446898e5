/*
 * Turns each reported alias atom into the element its alias names, and drops the alias.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

/**
 * Turns each alias atom whose alias is an element symbol (or "*") into that atom, without alias.
 */
@Fixes({StructureCheckerErrorType.ALIAS, StructureCheckerErrorType.ALIAS_ATOM})
public class ConvertToAtomFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        boolean succed = true;
        for (MolAtom atom : result.getAtoms()) {
            String alias = atom.getAliasstr();
            // "*" maps to ANY, while a null alias or one for which getAtomicNumber returns -1
            // leaves the atom unchanged and makes the fix report false; the other atoms are still
            // converted.
            int atno = "*".equals(alias) ? MolAtom.ANY : alias == null ? -1 : PeriodicSystem.getAtomicNumber(alias);
            if (atno == -1) {
                succed = false;
                continue;
            }
            atom.setAtno(atno);
            atom.setAliasstr(null);
            atom.valenceCheck();
        }
        return succed;
    }
}
