/*
 * Reports the data S-groups of a molecule. check1 counts every DataSgroup and gathers their atoms
 * without duplicates. It returns null when there are none, and otherwise a default result with
 * those atoms and an empty bond list.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.List;

@CheckerInfo(
    name = "Attached Data Checker",
    localMenuName = "Attached Data",
    description = "Detects attached data",
    noErrorMessage = "No attached data found",
    oneErrorMessage = "attached data found",
    moreErrorMessage = "attached data found")
public class AttachedDataChecker extends AbstractStructureChecker {

    public AttachedDataChecker() {
        super(StructureCheckerErrorType.ATTACHED_DATA);
    }

    @Override
    protected StructureCheckerResult check1(Molecule mol) {
        // count is the number of data S-groups, not of atoms. Two data S-groups on the same atom
        // give count 2 but only one atom, and the message is built from count.
        int count = 0;
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        for (Sgroup sg : mol.getSgroupArray()) {
            if (sg instanceof DataSgroup) {
                count++;
                for (MolAtom a : sg.getAtomArray()) {
                    if (!atoms.contains(a)) {
                        atoms.add(a);
                    }
                }
            }
        }
        // The null test uses count, so a data S-group with no atoms still yields a result, with an
        // empty atom list.
        return count == 0 ? null : new DefaultStructureCheckerResult(this, atoms, new ArrayList<>(), errorType, mol,
                getErrorDescription(count), getName(), getLocalMenuName(), getHelpText(), getIcon());
    }
}
