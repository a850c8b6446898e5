/*
 * Reports covalent bonds between a nitrogen, oxygen or sulfur atom and an alkali or alkaline earth
 * metal, collecting both atoms and the bond for each such pair found from the heteroatom side.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * CovalentCounterionChecker checks the incorrect covalent counterion contributions of a molecule.
 * It searches for N, S or O atoms that are bonded with one of alkali or alkaline earth metals.
 */
@CheckerInfo(
        name = "Covalent Counterion Checker",
        localMenuName = "Covalent Counterion",
        description = "Detects counterions connected by covalent bonds",
        noErrorMessage = "No covalent counterion found",
        oneErrorMessage = "covalent counterion found",
        moreErrorMessage = "covalent counterions found"
)
public class CovalentCounterionChecker extends AbstractStructureChecker {
    public CovalentCounterionChecker() {
        super(StructureCheckerErrorType.COVALENT_COUNTER_ION);
    }

    protected StructureCheckerResult check1(Molecule mol) {
        List<MolAtom> atoms = new ArrayList<>();
        List<MolBond> bonds = new ArrayList<>();
        int errorCount = 0;

        for(int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom atom = mol.getAtom(i);
            if(atom.getAtno() == 7 || atom.getAtno() == 8 || atom.getAtno() == 16) {
                for(int j = 0; j < atom.getBondCount(); ++j) {
                    MolBond bond = atom.getBond(j);
                    MolAtom otherAtom = bond.getOtherAtom(atom);
                    if(PeriodicSystem.isAlkaliMetal(otherAtom.getAtno()) || PeriodicSystem.isAlkalineEarthMetal(otherAtom.getAtno())) {
                        // The heteroatom is added once per metal bond, so it can appear more than
                        // once, while each metal is added only on first sight and counted then.
                        atoms.add(atom);
                        // errorCount therefore counts distinct metals: O–Na plus N–Na gives atoms
                        // [O, Na, N], two bonds and an errorCount of 1.
                        if(!atoms.contains(otherAtom)) {
                            atoms.add(otherAtom);
                            ++errorCount;
                        }

                        bonds.add(bond);
                    }
                }
            }
        }

        // With no such bond the result is null; otherwise the error text is sized by the distinct
        // metal count, not by the bond count.
        return bonds.isEmpty()?null:new DefaultStructureCheckerResult(this, atoms, bonds, this.getErrorType(), mol, this.getErrorDescription(errorCount), this.getName(), this.getLocalMenuName(), this.getHelpText(), this.getIcon());
    }
}
