/*
 * Looks up each reported atom's alias in the default abbreviation table, and replace puts a fresh
 * copy of the group in the atom's place: it expands the group, shifts it onto the atom, fuses it,
 * moves the atom's bonds to the attach atom, removes the atom and contracts the group. The fix is
 * false if the table cannot be loaded or any atom cannot be converted, but the atoms that can be
 * converted still are.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.StructureCheckerHelper;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Map;

/**
 * Replaces each alias atom whose alias names a default abbreviated group by that group,
 * contracted, bound to the same neighbours; the default fixer of alias errors.
 */
@Fixes({StructureCheckerErrorType.ALIAS, StructureCheckerErrorType.ALIAS_GROUP})
public class ConvertAliasToGroupFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        Map<String, Molecule> groups;
        try {
            // A failure while loading the table ends the fix before any atom changes.
            groups = StructureCheckerHelper.getDefaultAbbrevgroups();
        } catch (Exception e) {
            return false;
        }
        Molecule mol = result.getMolecule();
        boolean succed = true;
        for (MolAtom atom : result.getAtoms()) {
            Molecule group = atom.getAliasstr() == null ? null : groups.get(atom.getAliasstr());
            // Atoms that are no longer in the molecule, or whose alias is unknown, count as
            // failures but do not stop the loop.
            if (group == null || mol.indexOf(atom) < 0) {
                succed = false;
                continue;
            }
            // A copy is used so that the shared default group is never changed.
            succed &= replace(mol, atom, group.cloneMolecule());
        }
        return succed;
    }

    /** Puts the expanded group in place of the atom, moves its bonds to the group's attach atom, contracts. */
    private static boolean replace(Molecule mol, MolAtom atom, Molecule group) {
        group.expandSgroups();
        if (group.getSgroupCount() == 0 || !(group.getSgroup(0) instanceof SuperatomSgroup)) {
            return false;
        }
        SuperatomSgroup sg = (SuperatomSgroup) group.getSgroup(0);
        MolAtom attach = sg.findAttachAtom();
        if (attach == null) {
            return false;
        }
        // The translation puts the attach atom on the alias atom: with the alias atom at (2,1) and
        // the attach atom at (0,0), every group atom moves by (2,1).
        double dx = atom.getX() - attach.getX(), dy = atom.getY() - attach.getY();
        for (int i = 0; i < group.getAtomCount(); i++) {
            MolAtom a = group.getAtom(i);
            a.setXY(a.getX() + dx, a.getY() + dy);
        }
        mol.fuse(group);
        mol.addSgroup(sg, false);
        // Each neighbour gets a new bond to the attach atom with the old flags; the old bonds
        // disappear with the alias atom below.
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            MolBond b = atom.getBond(i);
            mol.add(new MolBond(b.getOtherAtom(atom), attach, b.getFlags()));
        }
        mol.removeAtom(atom);
        attach.setAttach(0);
        attach.valenceCheck();
        sg.contract(0);
        return true;
    }
}
