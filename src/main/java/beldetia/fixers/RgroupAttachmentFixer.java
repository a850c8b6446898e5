package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.RgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.util.RgroupInfo;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Attachment point fixer for (fixable) Rgroup attachments.
 */
@Fixes(StructureCheckerErrorType.RGROUP_ATTACHMENT_ERROR)
public class RgroupAttachmentFixer extends AbstractStructureFixer {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean fix(final StructureCheckerResult result) {
        // Stays false for any other result type; otherwise it starts true, and any unfixed group
        // or member clears it.
        boolean fixed = false;
        if (result instanceof RgroupCheckerResult) {
            final RgroupCheckerResult res = (RgroupCheckerResult) result;
            fixed = true;
            for (final RgroupInfo group : res.getRgroups()) {
                boolean fixableRgroup = true;
                List<Integer> attachments = null;
                // Every atom referring to the group must need the same attachments as the first
                // one, which sets the reference.
                for (MolAtom atom : group.getAtoms()) {
                    if (attachments == null) {
                        attachments = RgroupInfo.collectAttachments(atom);
                        continue;
                    }

                    // A mismatch marks the whole result unfixed, and this group's members are then
                    // left untouched.
                    if (RgroupInfo.compare(attachments, RgroupInfo.collectAttachments(atom)) != 0) {
                        fixableRgroup = false;
                        fixed = fixableRgroup;
                    }
                }

                // A group with no referring atoms is skipped and does not clear the result.
                if (fixableRgroup && attachments != null) {
                    for (final Molecule member : group.getMembers()) {
                        final List<Integer> memberAttachments = RgroupInfo.collectAttachments(member);
                        boolean fixableMember = true;
                        boolean fixedMember = false;
                        // Rewiring is tried only when the member has as many attachment points as
                        // required but they differ from the required list.
                        if (RgroupInfo.compare(attachments, memberAttachments) != 0
                                && attachments.size() == memberAttachments.size()) {
                            final List<MolAtom> ligands = RgroupInfo.collectAttachmentAtoms(member);
                            for (int i = 0; i < ligands.size(); i++) {
                                // The first neighbour of each attachment atom must offer at least
                                // the required count, else this member is not rewired.
                                if (freeAttachments(ligands.get(i).getLigand(0)) < attachments.get(i)) {
                                    fixableMember = false;
                                    break;
                                }
                            }

                            if (fixableMember) {
                                for (int i = 0; i < ligands.size(); i++) {
                                    final MolAtom ligand = ligands.get(i);
                                    // Attachment atoms whose valence already matches stay; others
                                    // are replaced by a cleaned point with order i + 1.
                                    if (ligand.getValence() != attachments.get(i)) {
                                        final MolAtom location = ligand.getLigand(0);
                                        member.removeAtom(ligand);
                                        MolImportUtil.addCleanedRgroupAttachmentPoint(location, i + 1, attachments.get(i));
                                    }
                                }
                                fixedMember = true;
                            }
                        }

                        if (fixMember(group, member.cloneMoleculeWithDocument())) {
                            fixMember(group, member);
                            fixedMember = true;
                        } else {
                            fixedMember = false;
                        }

                        if (!fixedMember) {
                            fixed = false;
                        }
                    }
                }
            }
        }
        return fixed;
    }

    /**
     * Returns the number of free attachments.
     * @param atom an atom
     * @return the number of free attachments
     */
    private int freeAttachments(MolAtom atom) {
        // Example: an atom with 2 implicit hydrogens and one neighbour of atomic number 138 with
        // valence 1 gives 3.
        int result = atom.getImplicitHcount();
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolAtom ligand = atom.getLigand(i);
            if (ligand.getAtno() == 138) {
                result += ligand.getValence();
            }
        }
        return result;
    }

    /**
     * All free attachments.
     * @param member the molecule
     * @return the implicit hydrogen count of each atom
     */
    private List<Integer> allFreeAttachments(final Molecule member) {
        final List<Integer> result = new ArrayList<Integer>();
        for (final MolAtom atom : member.getAtomArray()) {
            result.add(atom.getImplicitHcount());
        }

        return result;
    }

    /**
     * Gets the number of matching attachment type.
     *
     * @param bondType attachment type
     * @param valences free attachment counts of the atoms
     * @return number of matching attachment type
     */
    private int getMatchingCount(final int bondType, final List<Integer> valences) {
        int count = 0;
        for (final int valence : valences) {
            // Example: valences [3, 1, 2] with bondType 2 give 2.
            if (valence >= bondType) {
                count++;
            }
        }
        return count;
    }

    /**
     * Adds an attachment point to the molecule.
     *
     * @param bondType valence of the attachment point
     * @param member Molecule to manipulate
     * @param order attachment point order to use
     */
    private void addAttachmentPoint(final int bondType, final Molecule member, final int order) {
        for (final MolAtom atom : member.getAtomArray()) {
            // The first atom in array order with enough implicit hydrogens gets the point; if none
            // has enough, nothing is added.
            if (atom.getImplicitHcount() >= bondType) {
                MolImportUtil.addCleanedRgroupAttachmentPoint(atom, order, bondType);
                break;
            }
        }
    }

    /**
     * Fixes a molecule within a disoptimal Rgroup.
     *
     * @param group Rgroup containing the fragment to be fixed
     * @param member fragment
     * @return {@code true} if the fragment was fixed
     */
    private boolean fixMember(final RgroupInfo group, final Molecule member) {
        final RgroupInfo.LigandInfo[] bondCountsByType = group.getBondInfos();
        final List<Integer> valences = allFreeAttachments(member);
        for (final MolAtom atom : member.getAtomArray()) {
            if (atom.getAtno() == 138) {
                for (int i = 0; i < atom.getBondCount(); i++) {
                    final MolBond bond = atom.getBond(i);
                    // Indexing by type minus 1 relies on SINGLE to TRIPLE being 1 to 3, as the
                    // loop below also does.
                    if (bond.getType() >= MolBond.SINGLE && bond.getType() <= MolBond.TRIPLE) {
                        // Attachment orders the member already has are struck off, leaving only
                        // the missing ones per bond type.
                        bondCountsByType[bond.getType() - 1].removeValue(atom.getRgroupAttachmentPointOrder());
                    }
                }
            }
        }

        //try to fix the attachment points by adding extra Rgroup attachment points
        //if it is possible (needs hydrogen). Starts from triple bond to mono bond.
        //if there is no option or more than one option of where to add the extra attachment point, it returns false.
        for (int i = 3; i >= 1; i--) {
            while (bondCountsByType[i - 1].size() > 0) {
                // Zero or several candidate atoms make the placement ambiguous, so the member is
                // reported unfixable.
                if (getMatchingCount(i, valences) != 1) {
                    return false;
                }
                addAttachmentPoint(i, member, bondCountsByType[i - 1].get(0));
                bondCountsByType[i - 1].remove(0);
                // Integer.valueOf makes this remove one entry equal to i, not the element at index
                // i.
                valences.remove(Integer.valueOf(i));
            }
        }
        return true;
    }

}
