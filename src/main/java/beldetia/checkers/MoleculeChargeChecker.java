/*
 * Flags a non-reaction molecule whose atom charges do not add up to zero, and reports every
 * charged atom in the result. check1 returns null when there is nothing to report, and that
 * includes any RxnMolecule.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.List;

@CheckerInfo(
    name = "Molecule Charge Checker",
    localMenuName = "Molecule Charge",
    description = "Detects non-neutral molecules in which the total charge is not zero",
    noErrorMessage = "No charged molecule found",
    oneErrorMessage = "charged molecule found",
    moreErrorMessage = "charged molecules found")
public class MoleculeChargeChecker extends AbstractStructureChecker {

    public MoleculeChargeChecker() {
        super(StructureCheckerErrorType.MOLECULE_CHARGE);
    }

    @Override
    protected StructureCheckerResult check1(final Molecule molecule) {
        if (molecule instanceof RxnMolecule) {
            return null;
        }
        int charge = 0;
        // Only atoms with a nonzero charge are kept. A zwitterion with +1 and -1 sums to zero and
        // gives no result, even though both of its atoms are charged.
        final List<MolAtom> atoms = new ArrayList<>();
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            final int atomCharge = molecule.getAtom(i).getCharge();
            if (atomCharge != 0) {
                atoms.add(molecule.getAtom(i));
            }
            charge += atomCharge;
        }
        // The count passed to getErrorDescription is the number of charged atoms, not the net
        // charge, so one atom at +2 gives a count of 1. No bonds are reported.
        return charge == 0
                ? null
                : new DefaultStructureCheckerResult(this, atoms, new ArrayList<MolBond>(), StructureCheckerErrorType.MOLECULE_CHARGE, molecule,
                        getErrorDescription(atoms.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
    }

}
