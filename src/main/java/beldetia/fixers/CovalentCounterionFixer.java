package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.PeriodicSystem;

/**
 * Converts covalently bound alkali and alkaline earth counterions to ionic form: the bond is
 * removed, the metal gets a positive and its partner a negative charge per bond order.
 */
@Fixes({StructureCheckerErrorType.COVALENT_COUNTER_ION})
public class CovalentCounterionFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        for (MolBond bond : result.getBonds()) {
            MolAtom metal = bond.getAtom1(), other = bond.getAtom2();
            // If atom 1 is not a metal, atom 2 is taken as the metal without a check.
            if (!isMetal(metal)) {
                metal = bond.getAtom2();
                other = bond.getAtom1();
            }
            // Any type other than double counts as 1. For example, a double bond gives the metal
            // +2 and its partner -2.
            int order = bond.getType() == MolBond.DOUBLE ? 2 : 1;
            // Both atoms keep their existing charges, shifted by the order.
            result.getMolecule().removeBond(bond);
            metal.setCharge(metal.getCharge() + order);
            other.setCharge(other.getCharge() - order);
            metal.valenceCheck();
            other.valenceCheck();
        }
        return true;
    }

    private static boolean isMetal(MolAtom a) {
        return PeriodicSystem.isAlkaliMetal(a.getAtno()) || PeriodicSystem.isAlkalineEarthMetal(a.getAtno());
    }
}
