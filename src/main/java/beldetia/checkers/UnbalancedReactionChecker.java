/*
 * Flags a reaction whose reactant side and product side have different molecular formulas. check1
 * returns null for non-reactions, fuses all reactants into one molecule and all products into
 * another, then compares the two formula strings; a mismatch gives one result for the whole
 * molecule, and a match gives null.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;

@CheckerInfo(name = "Unbalanced Reaction Checker",
localMenuName = "Unbalanced Reaction",
description = "Detects reaction schemes having more atoms on one side of the reaction arrow than on the other",
noErrorMessage = "No unbalanced reaction found",
oneErrorMessage = "unbalanced reaction found",
moreErrorMessage = "unbalanced reactions found")
public class UnbalancedReactionChecker extends AbstractStructureChecker {

    public UnbalancedReactionChecker() {
        super(StructureCheckerErrorType.UNBALANCED_REACTION);
    }

    @Override
    protected StructureCheckerResult check1(Molecule mol) {
        if (!mol.isReaction()) {
            return null;
        }
        RxnMolecule reaction = RxnMolecule.getReaction(mol.cloneMolecule());
        // creating a reactant part from all reactants
        Molecule rmol = new Molecule();
        for (Molecule r : reaction.getReactants()) {
            // Fusing gathers every reactant's atoms into rmol so that one formula covers the whole
            // side; with no reactants rmol stays empty.
            rmol.fuse(r, false);
        }
        // the molecular formula of the reactants
        String rformula = rmol.getFormula();
        // creating a product part from all products
        Molecule pmol = new Molecule();
        for (Molecule p : reaction.getProducts()) {
            pmol.fuse(p, false);
        }
        // the molecular formula of the products
        String pformula = pmol.getFormula();
        // if they are different, then the reaction scheme is unbalanced
        if (!rformula.equals(pformula)) {
            // The atom and bond lists are empty, so no single atom or bond is singled out; the
            // result points at mol as a whole.
            return new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), new ArrayList<MolBond>(), getErrorType(), mol, getDescription(), getName(), getLocalMenuName(), getHelpText(), getIcon());
        } else {
            return null;
        }
    }

}
