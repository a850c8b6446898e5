/*
 * Finds wedge bonds that are drawn wrongly. check1 first gathers every bond whose flags are
 * nonzero under mask 0x30, and in a molecule whose dimension is not 2 it reports all of them at
 * once. Otherwise each wedge is judged by the parities of its two atoms, its masked value, nearby
 * double bonds and the other gathered wedges, using the three connectedTo helpers and
 * hasIncompatibleType. The failing bonds are returned in one result, or null if none fail.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

@CheckerInfo(name = "Wedge Error Checker",
localMenuName = "Wedge Error",
description = "Detects wedges of non chiral atoms and other wedge errors",
noErrorMessage = "No Invalid wedge found",
oneErrorMessage = "invalid wedge found",
moreErrorMessage = "invalid wedges found",
severity = CheckerSeverity.ERROR)
public class WedgeErrorChecker extends AbstractStructureChecker {

    public WedgeErrorChecker() {
        super(StructureCheckerErrorType.INVALID_WEDGE);
    }

    @Override
    protected StructureCheckerResult check1(Molecule mol) {
        List<MolBond> wedgeBonds = new ArrayList<MolBond>();
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond bond = mol.getBond(i);
            // Masked values 16, 32 and 48 all pass this test; only bonds with both bits clear are
            // skipped.
            if ((bond.getFlags() & 0x30) != 0) {
                wedgeBonds.add(bond);
            }
        }
        // Outside 2D every collected wedge is reported without the per-bond tests below, so a 3D
        // molecule with one wedge gives a one-bond result.
        if (!wedgeBonds.isEmpty() && mol.getDim() != 2) {
            return new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), wedgeBonds, errorType, mol, getErrorDescription(wedgeBonds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
        }

        // Wedge bonds are always stereochemical bonds (up / down / wiggly).
        // A wedge is invalid if its root atom parity does not fit its type,
        // or if it conflicts with a neighbouring wedge.
        List<MolBond> bonds = new ArrayList<MolBond>();
        for (MolBond wedgeBond : wedgeBonds) {
            int type = wedgeBond.getFlags() & 0x30;
            MolAtom atom1 = wedgeBond.getAtom1(); // root atom, parity of atom1 is important
            // Parity is looked up by the atom's index in mol, so both ends of the bond must belong
            // to mol.
            int parity1 = mol.getParity(mol.indexOf(atom1));
            MolAtom atom2 = wedgeBond.getAtom2();
            int parity2 = mol.getParity(mol.indexOf(atom2));

            boolean wedgeBetweenTwoParityAtoms = parity1 != 0 && parity2 != 0;
            boolean rootHasNoParity = parity1 == 0;
            // A masked value of 16 or 32 needs a root parity of exactly 1 or 2, and 48 needs
            // exactly 3; for example, a 16 wedge on a root with parity 3 fails here.
            boolean upOrDownWedgeWithInvalidRootParity = (type == 16 || type == 32) && (parity1 != 1 && parity1 != 2);
            boolean wigglyWedgeWithBadParity = type == 48 && parity1 != 3;
            boolean wigglyWedgeConnectedToCrossedDoubleBond = type == 48 && connectedToCrossedDoubleBond(wedgeBond);
            boolean wigglyWedgeConnectedToDefaultDoubleBond = type == 48 && connectedToDoubleBond(wedgeBond);

            // A 48 wedge whose root has another bond with flags exactly 2 is exempt from every
            // other test, even a zero-parity root or a clashing neighbour.
            if (!wigglyWedgeConnectedToDefaultDoubleBond && (wedgeBetweenTwoParityAtoms || rootHasNoParity || upOrDownWedgeWithInvalidRootParity || wigglyWedgeWithBadParity || wigglyWedgeConnectedToCrossedDoubleBond || connectedToInvalidNeighbourWedge(wedgeBond, wedgeBonds))) {
                bonds.add(wedgeBond);
            }
        }
        if (!bonds.isEmpty()) {
            return new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), bonds, errorType, mol, getErrorDescription(bonds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
        }
        return null;
    }

    private boolean connectedToDoubleBond(MolBond wedgeBond) {
        MolAtom atom1 = wedgeBond.getAtom1();
        for (int i = 0; i < atom1.getBondCount(); ++i) {
            MolBond bond = atom1.getBond(i);
            // The whole flags word is compared here, not getType, and only the root's bonds are
            // examined, unlike the crossed test below, which checks both ends.
            if (!bond.equals(wedgeBond) && bond.getFlags() == 2) {
                return true;
            }
        }
        return false;
    }

    private boolean connectedToCrossedDoubleBond(MolBond wedgeBond) {
        MolAtom atom1 = wedgeBond.getAtom1();
        for (int i = 0; i < atom1.getBondCount(); ++i) {
            MolBond bond = atom1.getBond(i);
            // This needs bond type 2 and a value of 192 under mask 0x1c0, and such a bond may sit
            // on either end of the wedge.
            if (!bond.equals(wedgeBond) && bond.getType() == 2 && (bond.getFlags() & 0x1c0) == 192) {
                return true;
            }
        }
        MolAtom atom2 = wedgeBond.getAtom2();
        for (int i = 0; i < atom2.getBondCount(); ++i) {
            MolBond bond = atom2.getBond(i);
            if (!bond.equals(wedgeBond) && bond.getType() == 2 && (bond.getFlags() & 0x1c0) == 192) {
                return true;
            }
        }

        return false;
    }

    private boolean connectedToInvalidNeighbourWedge(MolBond wedgeBond1, List<MolBond> wedgeBonds) {

        for (MolBond wedgeBond2 : wedgeBonds) {
            if (wedgeBond1 != wedgeBond2 && hasIncompatibleType(wedgeBond1, wedgeBond2)) {
                // Sharing any atom counts, in either orientation, so two clashing wedges always
                // flag each other.
                if (wedgeBond1.getAtom1() == wedgeBond2.getAtom1() || wedgeBond1.getAtom1() == wedgeBond2.getAtom2() || wedgeBond1.getAtom2() == wedgeBond2.getAtom2() || wedgeBond1.getAtom2() == wedgeBond2.getAtom1()) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasIncompatibleType(MolBond bond1, MolBond bond2) {
        int firstType = bond1.getFlags() & 0x30;
        int secondType = bond2.getFlags() & 0x30;
        // Worked cases: 16 with 16, or 32 with 32, clash; 16 with 32 does not; 48 with 48 does
        // not; and 48 with any other value clashes.
        boolean anyWithUpDown2 = (firstType == 48 && secondType != 48) || (firstType != 48 && secondType == 48);
        boolean up1Up2 = firstType == 16 && secondType == 16;
        boolean down1Down2 = firstType == 32 && secondType == 32;
        return up1Up2 || down1Down2 || anyWithUpDown2;
    }
}
