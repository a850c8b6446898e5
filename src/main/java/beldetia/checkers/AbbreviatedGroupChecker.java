/*
 * Finds superatom S-groups that are contracted or expanded, depending on two flags, and reports
 * them with their atoms as one result. check1 sorts matching S-groups into a contracted list and
 * an expanded list, gathers atoms for the result, and picks an error type from which lists are
 * non-empty. The flags come from the default constructor (both true), from a parameter map, or
 * from the setters, which fire events through the inherited property change support. check1 is
 * reached through the base class's check, which throws on a null molecule and checks the license
 * first.
 */
package beldetia.checkers;

import beldetia.checkers.result.SgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * This class detects abbreviated superatoms.
 */
@CheckerInfo(
    name = "Abbreviated Group Checker",
    localMenuName = "Abbreviated Group",
    description = "Detects abbreviated groups",
    noErrorMessage = "No abbreviated group found",
    oneErrorMessage = "abbreviated group found",
    moreErrorMessage = "abbreviated groups found",
    editorClassName = "beldetia.marvin.sketch.swing.modules.checker.editors.AbbreviatedGroupCheckerEditor")
public class AbbreviatedGroupChecker extends AbstractStructureChecker {

    /**
     * Keys read from the parameter map and used as persistence aliases; the setters report changes
     * under the different names declared below.
     */
    public static final String PROPERTY_KEY_EXPANDED = "expanded";
    public static final String PROPERTY_KEY_CONTRACTED = "contracted";

    /**
     * Event names fired by the setters, so a listener registered for "expanded" or "contracted"
     * will not receive them.
     */
    public static final String PROPERTY_KEY_SEARCH_CONTRACTED = "searchContracted";
    public static final String PROPERTY_KEY_SEARCH_EXPANDED = "searchExpanded";

    /**
     * Whether to search contracted superatoms.
     */
    @Persistent(alias = PROPERTY_KEY_CONTRACTED)
    private boolean searchContracted = true;

    /**
     * Whether to search expanded superatoms.
     */
    @Persistent(alias = PROPERTY_KEY_EXPANDED)
    private boolean searchExpanded = true;

    /**
     * Constructs a new AbbreviatedGroupChecker with default settings.
     */
    public AbbreviatedGroupChecker() {
        super(StructureCheckerErrorType.ABBREVIATED_GROUP);
    }

    /**
     * Constructs a new AbbreviatedGroupChecker with the given settings.
     * 
     * @param params settings; the "contracted" and "expanded" values tell whether to search contracted and expanded
     * superatoms.
     */
    public AbbreviatedGroupChecker(Map<String, String> params) {
        super(StructureCheckerErrorType.ABBREVIATED_GROUP);
        // Boolean.parseBoolean gives false for an absent key or any text other than "true" in any
        // case, so {"expanded"="TRUE"} turns contracted search off and expanded search on, unlike
        // the default constructor.
        this.searchContracted = Boolean.parseBoolean(params.get(PROPERTY_KEY_CONTRACTED));
        this.searchExpanded = Boolean.parseBoolean(params.get(PROPERTY_KEY_EXPANDED));
    }

    /**
     * Returns true if contracted superatoms should be searched; false otherwise.
     */
    public boolean isSearchContracted() {
        return searchContracted;
    }

    /**
     * Returns true if expanded superatoms should be searched; false otherwise.
     */
    public boolean isSearchExpanded() {
        return searchExpanded;
    }

    protected StructureCheckerResult check1(Molecule mol) {
        // early stop
        if (mol.getSgroupCount() == 0) {
            return null;
        }
        List<Sgroup> expandedAbbrev = new ArrayList<Sgroup>();
        List<Sgroup> contractedAbbrev = new ArrayList<Sgroup>();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            // The contracted test comes first, so a superatom reporting both states goes only into
            // the contracted list unless contracted search is off; S-groups that are not
            // superatoms are never collected.
            if (searchContracted && sg instanceof SuperatomSgroup && ((SuperatomSgroup) sg).isContracted()) {
                contractedAbbrev.add(sg);
            } else if (searchExpanded && sg instanceof SuperatomSgroup && ((SuperatomSgroup) sg).isExpanded()) {
                expandedAbbrev.add(sg);
            }
        }

        // Reached when the molecule has no matching superatoms or both flags are false; null means
        // no error.
        if (expandedAbbrev.isEmpty() && contractedAbbrev.isEmpty()) {
            return null;
        }

        // The combined list supplies the count for the description and is passed to the result,
        // expanded groups first.
        List<Sgroup> sgroups = new ArrayList<Sgroup>(expandedAbbrev);
        sgroups.addAll(contractedAbbrev);

        List<MolAtom> atoms = new ArrayList<MolAtom>();

        // Every SgroupAtom in the molecule is added here, whether or not its S-group was selected
        // above.
        for (int i = 0; i < mol.getAtomArray().length; i++) {
            if (mol.getAtom(i) instanceof SgroupAtom) {
                atoms.add(mol.getAtom(i));
            }
        }

        // Membership list for addSgroupAtomsToList: S-group members missing from the molecule's
        // atom array are left out of the result.
        List<MolAtom> asList = Arrays.asList(mol.getAtomArray());

        for (Sgroup s : expandedAbbrev) {
            addSgroupAtomsToList(atoms, asList, s);
        }
        for (Sgroup s : contractedAbbrev) {
            addSgroupAtomsToList(atoms, asList, s);
        }
        // The two flags are never both true; for example 2 contracted and 0 expanded gives the
        // only-contracted type, while 1 and 1 gives the base type.
        boolean onlyContractedFound = !contractedAbbrev.isEmpty() && expandedAbbrev.isEmpty();
        boolean onlyExpandedFound = contractedAbbrev.isEmpty() && !expandedAbbrev.isEmpty();
        StructureCheckerErrorType type = calcErrorType(onlyContractedFound, onlyExpandedFound);
        // The result can still be null if no atom was gathered; the description counts S-groups,
        // so 3 groups yields "3 abbreviated groups found".
        return atoms.isEmpty() ? null : new SgroupCheckerResult(this, atoms, new ArrayList<>(), type, mol,
            getErrorDescription(sgroups.size()), sgroups, getName(), getLocalMenuName(), getHelpText(), getIcon());
    }

    /**
     * When neither flag is set, the type passed to the constructor is used.
     */
    private StructureCheckerErrorType calcErrorType(boolean onlyContractedFound, boolean onlyExpandedFound) {
        StructureCheckerErrorType type;
        if (onlyContractedFound) {
            type = StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_CONTRACTED;
        } else {
            if (onlyExpandedFound) {
                type = StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_EXPANDED;
            } else {
                type = errorType;
            }
        }
        return type;
    }

    /**
     * indexOf scans the whole atom list with equals for each member, so cost grows with S-group
     * size times atom count.
     */
    private void addSgroupAtomsToList(List<MolAtom> atoms, List<MolAtom> asList, Sgroup sg) {
        List<MolAtom> asList2 = Arrays.asList(sg.getAtomArray());
        for (MolAtom molAtom : asList2) {
            int i = asList.indexOf(molAtom);
            if (i != -1) {
                atoms.add(molAtom);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see beldetia.checkers.AbstractStructureChecker#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        // The cast cannot fail because the base equals already returned false for null or a
        // different class.
        AbbreviatedGroupChecker checker = (AbbreviatedGroupChecker) obj;
        return searchContracted == checker.searchContracted && searchExpanded == checker.searchExpanded;
    }

    /*
     * (non-Javadoc)
     * @see beldetia.checkers.AbstractStructureChecker#hashCode()
     */
    @Override
    public int hashCode() {
        int prime = 31;
        // The flags add 31 and 62, so the four flag combinations add 0, 31, 62 or 93 to the base
        // hash.
        return super.hashCode() + prime * (searchContracted ? 1 : 0) + prime * (searchExpanded ? 2 : 0);
    }

    /**
     * PropertyChangeSupport fires nothing when the old and new values are equal.
     */
    public void setSearchExpanded(boolean searchExpanded) {
        boolean oldValue = this.searchExpanded;
        this.searchExpanded = searchExpanded;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_EXPANDED, oldValue, searchExpanded);
    }

    public void setSearchContracted(boolean searchContracted) {
        boolean oldValue = this.searchContracted;
        this.searchContracted = searchContracted;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_CONTRACTED, oldValue, searchContracted);
    }
}
