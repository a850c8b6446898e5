/*
 * Removes each atom listed in a checker result from its molecule. When the atom's atomic number is
 * 137, it first ungroups any multicenter S-group centred on that atom. It reports success
 * unconditionally.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

/**
 * Atom remover.
 */
@Fixes({StructureCheckerErrorType.ALIAS, StructureCheckerErrorType.ALIAS_ATOM,
        StructureCheckerErrorType.ALIAS_GROUP, StructureCheckerErrorType.ALIAS_NONE,
        StructureCheckerErrorType.ATTACHED_DATA, StructureCheckerErrorType.ATOM_VALUE,
        StructureCheckerErrorType.PSEUDO, StructureCheckerErrorType.PSEUDO_NO_GROUP,
        StructureCheckerErrorType.MULTI_CENTER, StructureCheckerErrorType.STAR,
        StructureCheckerErrorType.EXPLICIT_LONE_PAIR,
        StructureCheckerErrorType.ATOM_TYPE, StructureCheckerErrorType.SOLVENT})
public class RemoveAtomFixer extends AbstractStructureFixer {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean fix(final StructureCheckerResult result) {
        final Molecule molecule = result.getMolecule();
        for (final MolAtom molAtom : result.getAtoms()) {
            // Only atoms with this atomic number are checked against multicenter S-groups, and
            // other atoms go straight to removal.
            if (molAtom.getAtno() == 137) {
                for (int i = 0; i < molecule.getSgroupCount(); i++) {
                    final Sgroup sgroup = molecule.getSgroup(i);
                    if (sgroup instanceof MulticenterSgroup) {
                        // This is an identity comparison, so the S-group is dissolved only when
                        // its central atom is this exact atom object.
                        if (((MulticenterSgroup) sgroup).getCentralAtom() == molAtom) {
                            molecule.ungroupSgroup(sgroup);
                        }
                    }
                }
            }
            // Removal runs for every listed atom, whether or not an S-group was ungrouped before
            // it.
            molecule.removeAtom(molAtom, 16);
        }
        return true;
    }
}
