/*
 * Detects bonds that CleanUtil.setCTCrossedBond would rewrite by comparing a cloned molecule's
 * graph invariant before and after the conversion. When the invariant changes, every bond of the
 * input whose value under mask 0x30 is 48 is reported in one result; otherwise the result is null.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

@CheckerInfo(name = "Wiggly Double Bond Checker",
localMenuName = "Wiggly Double Bond",
description = "Detects unspecified double bonds represented by wiggly bonded ligands",
noErrorMessage = "No wiggly double bond found",
oneErrorMessage = "wiggly double bond found",
moreErrorMessage = "wiggly double bonds found")
public class WigglyDoubleBondChecker extends AbstractStructureChecker {

    public WigglyDoubleBondChecker() {
        super(StructureCheckerErrorType.WIGGLY);
    }

    @Override
    protected StructureCheckerResult check1(Molecule mol) {
        Molecule m = mol.cloneMolecule();
        // The invariant is read before the conversion, because the comparison needs the
        // unconverted value.
        long grinvcc = m.getGrinvCC();
        // converting wiggly ligands to crossed bonds changes the graph invariant if any are present
        CleanUtil.setCTCrossedBond(m);
        if (m.getGrinvCC() != grinvcc) {
            List<MolBond> bonds = new ArrayList<MolBond>();
            // Bonds are taken from mol, not from the converted m, so the result refers to the
            // caller's own bonds.
            for (int i = 0; i < mol.getBondCount(); i++) {
                MolBond bond = mol.getBond(i);
                if ((bond.getFlags() & 0x30) == 48) {
                    bonds.add(bond);
                }
            }
            return new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), bonds, errorType, mol, getErrorDescription(bonds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
        }
        return null;
    }

}
