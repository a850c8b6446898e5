package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * CoordinationSystemErrorChecker detects various coordination system drawing problems
 * of multicenter S-groups:
 * <p/>
 * 1) The central atom of the group is bonded directly to an atom of the group.
 * <p/>
 * 2) The central atom has a bond of type 9 to an atom with atomic number 137.
 * <p/>
 * 3) The central atom has a bond of type 9 to an atom which is not in the group, and that
 * atom is bonded to atoms of the group by other bond types.
 */
@CheckerInfo(
        name = "Coordination System Error Checker",
        localMenuName = "Coordination System Error",
        description = "Detects various coordination system drawing problems",
        noErrorMessage = "No invalid coordination system found",
        oneErrorMessage = "invalid coordination system found",
        moreErrorMessage = "invalid coordination systems found",
        severity = CheckerSeverity.ERROR
)
public class CoordinationSystemErrorChecker extends AbstractStructureChecker {
    public CoordinationSystemErrorChecker() {
        super(StructureCheckerErrorType.INVALID_COORD_SYSTEM);
    }

    /**
     * Checks the multicenter S-groups of the molecule one by one and returns the bad bonds
     * of the first group that has any. See the class description for the detected problems.
     *
     * @param mol as a beldetia.struc.Molecule.
     * @return A StructureCheckerResult, if the molecule has problem with coordinated system
     */
    protected StructureCheckerResult check1(Molecule mol) {
        // Groups are checked in order and only the first group with any bad bond is reported; the
        // list is rebuilt for each group.
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            List<MolBond> badBonds = new ArrayList<>();
            if (mol.getSgroup(i) instanceof MulticenterSgroup) {
                MulticenterSgroup group = (MulticenterSgroup) mol.getSgroup(i);
                MolAtom multicenter = group.getCentralAtom();
                List<MolAtom> groupAtoms = Arrays.asList(group.getAtomArray());

                for (int j = 0; j < group.getAtomCount(); j++) {

                    // Rule 1: a direct bond from the central atom to a group atom.
                    MolBond bond = multicenter.getBondTo(group.getAtom(j));
                    if (bond != null) {
                        badBonds.add(bond);
                    }
                }

                for (int j = 0; j < multicenter.getBondCount(); j++) {
                    MolBond b = multicenter.getBond(j);
                    if (b.getType() == 9) {
                        MolAtom neighbourAtom = b.getOtherAtom(multicenter);
                        // Rule 2: a type-9 bond to an atom with atomic number 137.
                        if (neighbourAtom.getAtno() == 137) {
                            badBonds.add(b);
                        } else {
                            // if the neighbour atom is not in coordination group, then consider all
                            // neighbour bonds of it.
                            if (!groupAtoms.contains(neighbourAtom)) {
                                // Rule 3: a bond from that outside atom to a group atom that is
                                // not itself type 9. A bond can be listed more than once.
                                for (MolAtom neighBourGroupAtom : groupAtoms) {
                                    MolBond bondToGroop = neighbourAtom.getBondTo(neighBourGroupAtom);
                                    if ((bondToGroop != null) && (bondToGroop.getType() != 9)) {
                                        badBonds.add(bondToGroop);
                                    }
                                }
                            }
                        }
                    }
                }

            }

            if (!badBonds.isEmpty()) {
                return new DefaultStructureCheckerResult(this, new ArrayList<>(), badBonds, errorType, mol,
                        getErrorDescription(badBonds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
            }
        }

        return null;
    }
}
