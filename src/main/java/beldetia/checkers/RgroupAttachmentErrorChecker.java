/*
 * Finds R-groups whose attachment lists disagree, first among the group's atoms and then among its
 * member molecules. RgroupInfo.collectRgroups supplies the groups. For each one, a fresh
 * RgroupInfo with the same ID collects the offending atoms and members. Flagged groups go into an
 * RgroupCheckerResult together with every atom of those groups and every atom and bond of their
 * flagged members, and the message count is the number of flagged groups.
 */
package beldetia.checkers;

import beldetia.checkers.result.RgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.util.RgroupInfo;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

@CheckerInfo(name = "R-group Attachment Error Checker",
             localMenuName = "R-group Attachment Error",
             description = "Detects molecules containing invalid R-group attachments",
             noErrorMessage = "No R-group attachment errors found",
             oneErrorMessage = "R-group has attachment error",
             moreErrorMessage = "R-groups have attachment errors",
             severity = CheckerSeverity.ERROR)
public class RgroupAttachmentErrorChecker extends AbstractStructureChecker {

    public RgroupAttachmentErrorChecker() {
        super(StructureCheckerErrorType.RGROUP_ATTACHMENT_ERROR);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        List<RgroupInfo> info = RgroupInfo.collectRgroups(molecule);
        List<RgroupInfo> rgroups = new ArrayList<RgroupInfo>();
        if (info == null) {
            return null;
        } else {
            for (int i = 0; i < info.size(); i++) {
                List<Integer> attachments = null;
                boolean invalid = false;
                List<MolAtom> atoms = info.get(i).getAtoms();
                // The first atom's attachment list becomes the reference, and each later atom is
                // compared with it. A compare result other than 0 counts as a mismatch and stops
                // the loop.
                for (int j = 0; j < atoms.size(); j++) {
                    if (attachments == null) {
                        attachments = RgroupInfo.collectAttachments(atoms.get(j));
                        continue;
                    }
                    if (RgroupInfo.compare(attachments, RgroupInfo.collectAttachments(atoms.get(j))) != 0) {
                        invalid = true;
                        break;
                    }
                }
                RgroupInfo group = new RgroupInfo(info.get(i).getId());
                // When the atoms disagree, all atoms and all members are reported, whatever the
                // members' own attachments.
                if (invalid) {
                    for (MolAtom atom : atoms) {
                        group.getAtoms().add(atom);
                    }
                    for (Molecule member : info.get(i).getMembers()) {
                        group.getMembers().add(member);
                    }
                    rgroups.add(group);
                    // This continue moves on to the next group, skipping the member check for a
                    // group with inconsistent atom attachments.
                    continue;
                }
                attachmentChecker:
                {
                    // att starts from the atoms' shared list; for a group with no atoms it is
                    // null, and the first member's list becomes the reference.
                    List<Integer> att = attachments;
                    for (int j = 0; j < info.get(i).getMembers().size(); j++) {
                        Molecule member = info.get(i).getMembers().get(j);
                        if (att == null) {
                            att = RgroupInfo.collectAttachments(member);
                        } else {
                            if (RgroupInfo.compare(att, RgroupInfo.collectAttachments(member)) != 0) {
                                // With no atom reference, a single mismatch reports every member
                                // and leaves the labelled block. With atoms, only each member that
                                // differs is added. For example, if three members compare equal,
                                // unequal and unequal to the atoms' list, the last two are
                                // flagged.
                                if (attachments == null) {
                                    group.getMembers().clear();
                                    for (Molecule m : info.get(i).getMembers()) {
                                        group.getMembers().add(m);
                                    }
                                    invalid = true;
                                    break attachmentChecker;
                                }
                                group.getMembers().add(member);
                                invalid = true;
                            }
                        }
                    }
                }
                if (invalid) {
                    // A group flagged through its members also gets its atoms; a group that has no
                    // atoms stays without any.
                    if (group.getAtoms().isEmpty()) {
                        group.getAtoms().addAll(atoms);
                    }
                    rgroups.add(group);
                }
            }
        }
        if (rgroups.isEmpty()) {
            return null;
        }
        // Group atoms come first, then each flagged member's atoms and bonds, in group order;
        // nothing is deduplicated.
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        List<MolBond> bonds = new ArrayList<MolBond>();
        for (RgroupInfo group : rgroups) {
            for (MolAtom atom : group.getAtoms()) {
                atoms.add(atom);
            }
            for (Molecule member : group.getMembers()) {
                for (int i = 0; i < member.getAtomCount(); i++) {
                    atoms.add(member.getAtom(i));
                }
                for (int i = 0; i < member.getBondCount(); i++) {
                    bonds.add(member.getBond(i));
                }
            }
        }
        return new RgroupCheckerResult(this, atoms, bonds, rgroups, StructureCheckerErrorType.RGROUP_ATTACHMENT_ERROR,
                molecule, getErrorDescription(rgroups.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
    }
}
