/*
 * Reports three kinds of R-group reference error, each behind its own option: a group with a
 * positive ID and no members; a group with members but no atoms; and a group whose atoms lead back
 * to it through nesting. RgroupInfo.collectRgroups builds the groups. Each group's nests list runs
 * parallel to its atoms and holds, for each atom, the index in that same list of the group it
 * nests, or a negative value for none. The recursive findReference walks those indices. Flagged
 * atoms from all enabled checks go into one RgroupCheckerResult that carries the full group list.
 */
package beldetia.checkers;

import beldetia.checkers.result.RgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.util.RgroupInfo;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@CheckerInfo(name = "R-group Reference Error Checker",
             localMenuName = "R-group Reference Error",
             description = "Detects molecules containing R-group reference errors",
             noErrorMessage = "No invalid R-group reference found",
             oneErrorMessage = "R-group has reference error",
             moreErrorMessage = "R-groups have reference errors",
             severity = CheckerSeverity.ERROR,
             editorClassName = "beldetia.marvin.sketch.swing.modules.checker.editors.RgroupReferenceErrorCheckerEditor")
public class RgroupReferenceErrorChecker extends AbstractStructureChecker {

    /*----------------- CONSTANTS -----------------*/
    private static final String PROPERTY_KEY_SELF_REFERENCE = "selfReference";
    private static final String PROPERTY_KEY_MISSING_RGROUP = "missingRgroup";
    private static final String PROPERTY_KEY_MISSING_RATOM = "missingRatom";

    /**
     * Event names used by the setters; they are separate from the persisted aliases.
     */
    public static final String PROPERTY_KEY_SEARCH_MISSING_RATOM = "searchMissingRatom";
    public static final String PROPERTY_KEY_SEARCH_MISSING_RGROUP = "searchMissingRgroup";
    public static final String PROPERTY_KEY_SEARCH_SELF_REFERENCE = "searchSelfReference";

    /*----------------- FIELDS -----------------*/
    @Persistent(alias = PROPERTY_KEY_MISSING_RATOM)
    private boolean searchMissingRatom = true;
    @Persistent(alias = PROPERTY_KEY_MISSING_RGROUP)
    private boolean searchMissingRgroup = true;
    /**
     * This alias is "missingReference" and not PROPERTY_KEY_SELF_REFERENCE, so the Map constructor
     * reads the persisted name when PROPERTY_KEY_SELF_REFERENCE is absent.
     */
    @Persistent(alias = "missingReference")
    private boolean searchSelfReference = true;

    /*----------------- CONSTRUCTORS -----------------*/
    public RgroupReferenceErrorChecker() {
        super(StructureCheckerErrorType.RGROUP_REFERENCE_ERROR);
    }

    /**
     * Missing keys parse as false, so an empty map turns every check off, whereas the no-argument
     * constructor leaves all of them on.
     */
    public RgroupReferenceErrorChecker(Map<String, String> params) {
        super(StructureCheckerErrorType.RGROUP_REFERENCE_ERROR);
        this.searchMissingRatom = Boolean.parseBoolean(params.get(PROPERTY_KEY_MISSING_RATOM));
        this.searchMissingRgroup = Boolean.parseBoolean(params.get(PROPERTY_KEY_MISSING_RGROUP));
        this.searchSelfReference = Boolean.parseBoolean(params.containsKey(PROPERTY_KEY_SELF_REFERENCE)
                ? params.get(PROPERTY_KEY_SELF_REFERENCE) : params.get("missingReference"));
    }

    /*----------------- CHECKING -----------------*/
    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        if (!searchMissingRatom && !searchMissingRgroup && !searchSelfReference) {
            return null;
        }
        // A null group list ends the check with no result.
        List<RgroupInfo> rgroups = RgroupInfo.collectRgroups(molecule);
        if (rgroups == null) {
            return null;
        }
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        List<MolBond> bonds = new ArrayList<MolBond>();
        if (searchMissingRgroup) {
            for (RgroupInfo group : rgroups) {
                // A group with a positive ID but no members reports all its atoms; groups with ID
                // 0 or below are never reported here.
                if (group.getId() > 0 && group.getMembers().isEmpty()) {
                    for (MolAtom atom : group.getAtoms()) {
                        atoms.add(atom);
                    }
                }
            }
        }
        if (searchMissingRatom) {
            for (RgroupInfo group : rgroups) {
                // A group with no atoms reports every atom of each of its members.
                if (group.getAtoms().isEmpty()) {
                    for (Molecule member : group.getMembers()) {
                        for (int i = 0; i < member.getAtomCount(); i++) {
                            atoms.add(member.getAtom(i));
                        }
                    }
                }
            }
        }
        if (searchSelfReference) {
            for (int i = 0; i < rgroups.size(); i++) {
                RgroupInfo group = rgroups.get(i);
                // Only groups with a positive ID are searched. Atoms with a negative nest index
                // refer to no group and are skipped.
                if (group.getId() > 0) {
                    for (int j = 0; j < group.getAtoms().size(); j++) {
                        MolAtom atom = group.getAtoms().get(j);
                        int nest = group.getNests().get(j);
                        if (nest < 0) {
                            continue;
                        }
                        // The atom is reported when a chain of nests starting at group nest
                        // reaches group i again. For example, if group 0 has an atom nesting 1 and
                        // group 1 has an atom nesting 0, the call from group 0 finds 0 inside
                        // group 1 and reports that atom; group 1's atom is reported the same way.
                        if (findReference(rgroups, i, nest)) {
                            atoms.add(atom);
                        }
                    }
                }
            }
        }
        if (!atoms.isEmpty()) {
            // The count is the number of groups whose isValid() is false, not the number of atoms,
            // and it alone picks the singular or plural message. The bonds list is passed empty.
            int errorCount = 0;
            for (final RgroupInfo group : rgroups) {
                if (!group.isValid()) {
                    errorCount++;
                }
            }
            return new RgroupCheckerResult(this, atoms, bonds, rgroups, StructureCheckerErrorType.RGROUP_REFERENCE_ERROR,
                    molecule, getErrorDescription(errorCount), getName(), getLocalMenuName(), getHelpText(), getIcon());
        }
        return null;
    }

    /**
     * Starts the search with an empty set of visited group indices.
     */
    private boolean findReference(List<RgroupInfo> groups, int from, int to) {
        return findReference(groups, from, to, new HashSet<Integer>());
    }

    /**
     * Depth-first search starting at group to, returning true as soon as any atom of a reached
     * group nests from. visited holds the group indices already entered, so a cycle that does not
     * pass through from ends with false instead of recursing without end.
     */
    private boolean findReference(List<RgroupInfo> groups, int from, int to, Set<Integer> visited) {
        if (!visited.add(to)) {
            return false;
        }
        RgroupInfo group = groups.get(to);
        for (int i = 0; i < group.getAtoms().size(); i++) {
            int nest = group.getNests().get(i);
            // Here only -1 marks an atom without a nest.
            if (nest == -1) {
                continue;
            }
            if (nest == from) {
                return true;
            }
            // Every nested atom of a group is followed; groups already visited are skipped.
            if (findReference(groups, from, nest, visited)) {
                return true;
            }
        }
        return false;
    }

    /*----------------- PUBLIC METHODS -----------------*/
    public boolean isSearchMissingRatom() {
        return searchMissingRatom;
    }

    public boolean isSearchMissingRgroup() {
        return searchMissingRgroup;
    }

    public boolean isSearchSelfReference() {
        return searchSelfReference;
    }

    /**
     * Each setter stores the new value before firing its event, and equal old and new values send
     * no event.
     */
    public void setSearchMissingRatom(boolean value) {
        boolean oldValue = searchMissingRatom;
        searchMissingRatom = value;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_MISSING_RATOM, oldValue, value);
    }

    public void setSearchMissingRgroup(boolean value) {
        boolean oldValue = searchMissingRgroup;
        searchMissingRgroup = value;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_MISSING_RGROUP, oldValue, value);
    }

    public void setSearchSelfReference(boolean value) {
        boolean oldValue = searchSelfReference;
        searchSelfReference = value;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_SELF_REFERENCE, oldValue, value);
    }

}
