/*
 * Flags atoms with atomic number 134 in a molecule and, when the molecule is an RgMolecule, also
 * in the member molecules of its R-groups, and gathers them into one result. Five boolean options,
 * persisted under short aliases, decide which of those atoms are flagged. searchAll takes every
 * one of them, while the other options narrow the choice by bond count, by an R-group number of 0
 * or, for member atoms only, by being nested. Setters change an option and fire a property change
 * event under a longer "search..." key. check1 returns null when nothing is flagged or when every
 * option is off.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@CheckerInfo(name = "R-atom Checker",
        localMenuName = "R-atom",
        description = "Detects molecules containing R-atoms",
        noErrorMessage = "No R-atom found",
        oneErrorMessage = "R-atom found",
        moreErrorMessage = "R-atoms found",
        editorClassName = "beldetia.marvin.sketch.swing.modules.checker.editors.RatomCheckerEditor")
public class RatomChecker extends AbstractStructureChecker {

    /*----------------- CONSTANTS -----------------*/
    private static final String PROPERTY_KEY_GENERIC = "generic";
    private static final String PROPERTY_KEY_NESTED = "nested";
    private static final String PROPERTY_KEY_LINKER = "linker";
    private static final String PROPERTY_KEY_DISCONNECTED = "disconnected";
    private static final String PROPERTY_KEY_ALL = "all";

    /**
     * Event names used by the setters; they are separate from the persisted alias keys above.
     */
    public static final String PROPERTY_KEY_SEARCH_ALL = "searchAll";
    public static final String PROPERTY_KEY_SEARCH_DISCONNECTED = "searchDisconnected";
    public static final String PROPERTY_KEY_SEARCH_GENERIC = "searchGeneric";
    public static final String PROPERTY_KEY_SEARCH_LINKER = "searchLinker";
    public static final String PROPERTY_KEY_SEARCH_NESTED = "searchNested";

    /*----------------- FIELDS -----------------*/

    @Persistent(alias = PROPERTY_KEY_ALL)
    private boolean searchAll = true;

    @Persistent(alias = PROPERTY_KEY_DISCONNECTED)
    private boolean searchDisconnected = true;

    @Persistent(alias = PROPERTY_KEY_GENERIC)
    private boolean searchGeneric = true;

    @Persistent(alias = PROPERTY_KEY_LINKER)
    private boolean searchLinker = true;

    @Persistent(alias = PROPERTY_KEY_NESTED)
    private boolean searchNested = true;

    /*----------------- CONSTRUCTORS -----------------*/

    public RatomChecker() {
        super(StructureCheckerErrorType.RATOM);
    }

    /**
     * Reads each option from params by its persisted alias. Boolean.parseBoolean returns false for
     * a missing key and for any text other than "true" (case ignored), so an empty map turns every
     * option off, whereas the no-argument constructor leaves all of them on.
     */
    public RatomChecker(Map<String, String> params) {
        super(StructureCheckerErrorType.RATOM);
        this.searchAll = Boolean.parseBoolean(params.get(PROPERTY_KEY_ALL));
        this.searchDisconnected = Boolean.parseBoolean(params.get(PROPERTY_KEY_DISCONNECTED));
        this.searchLinker = Boolean.parseBoolean(params.get(PROPERTY_KEY_LINKER));
        this.searchNested = Boolean.parseBoolean(params.get(PROPERTY_KEY_NESTED));
        this.searchGeneric = Boolean.parseBoolean(params.get(PROPERTY_KEY_GENERIC));
    }

    /*----------------- PROTECTED METHODS -----------------*/

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        // With every option off no atom can match, so the scan is skipped.
        if (!searchAll && !searchDisconnected && !searchLinker && !searchNested && !searchGeneric) {
            return null;
        }

        // Atoms are collected in scan order: top-level atoms first, then member atoms group by
        // group. The else-if chains add an atom at most once per loop.
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom atom = molecule.getAtom(i);
            // 134 is the atomic number used for R-atoms
            if (atom.getAtno() == 134) {
                // For a top-level atom the first true condition wins: searchAll takes it outright;
                // otherwise, with the matching option on, it must have no bonds, more than one
                // bond, or an R-group number of 0. searchNested plays no part here. For example,
                // with only searchLinker on, an atom with two bonds is flagged and an atom with
                // one bond is not.
                if (searchAll) {
                    atoms.add(atom);
                } else if (searchDisconnected && atom.getBondCount() == 0) {
                    atoms.add(atom);
                } else if (searchLinker && atom.getBondCount() > 1) {
                    atoms.add(atom);
                } else if (searchGeneric && atom.getRgroup() == 0) {
                    atoms.add(atom);
                }
            }
        }
        // Members are scanned only for RgMolecule input; any other molecule is judged by its own
        // atoms alone.
        if (molecule instanceof RgMolecule) {
            RgMolecule rmol = (RgMolecule) molecule;
            for (int i = 0; i < rmol.getRgroupCount(); i++) {
                for (int j = 0; j < rmol.getRgroupMemberCount(i); j++) {
                    Molecule rmember = rmol.getRgroupMember(i, j);
                    for (int k = 0; k < rmember.getAtomCount(); k++) {
                        MolAtom atom = rmember.getAtom(k);
                        if (atom.getAtno() == 134) {
                            // In members, searchNested comes right after searchAll, so with it on
                            // every such member atom is flagged whatever its bonds or R-group
                            // number.
                            if (searchAll) {
                                atoms.add(atom);
                            } else if (searchNested) {
                                atoms.add(atom);
                            } else if (searchDisconnected && atom.getBondCount() == 0) {
                                atoms.add(atom);
                            } else if (searchLinker && atom.getBondCount() > 1) {
                                atoms.add(atom);
                            } else if (searchGeneric && atom.getRgroup() == 0) {
                                atoms.add(atom);
                            }
                        }
                    }
                }
            }
        }
        if (!atoms.isEmpty()) {
            // No bonds are reported. getErrorDescription receives the atom count, so two flagged
            // atoms select the plural message.
            return new DefaultStructureCheckerResult(this, atoms, new ArrayList<MolBond>(), StructureCheckerErrorType.RATOM,
                    molecule, getErrorDescription(atoms.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
        }
        return null;
    }

    /*----------------- PUBLIC METHODS -----------------*/

    public boolean isSearchAll() {
        return searchAll;
    }

    public boolean isSearchDisconnected() {
        return searchDisconnected;
    }

    public boolean isSearchGeneric() {
        return searchGeneric;
    }

    public boolean isSearchLinker() {
        return searchLinker;
    }

    public boolean isSearchNested() {
        return searchNested;
    }

    /**
     * Each setter stores the new value before firing, so listeners see the updated state;
     * PropertyChangeSupport sends no event when the old and new values are equal.
     */
    public void setSearchAll(boolean value) {
        boolean oldValue = searchAll;
        searchAll = value;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_ALL, oldValue, value);
    }

    public void setSearchDisconnected(boolean value) {
        boolean oldValue = searchDisconnected;
        searchDisconnected = value;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_DISCONNECTED, oldValue, value);
    }

    public void setSearchGeneric(boolean value) {
        boolean oldValue = searchGeneric;
        searchGeneric = value;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_GENERIC, oldValue, value);
    }

    public void setSearchLinker(boolean value) {
        boolean oldValue = searchLinker;
        searchLinker = value;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_LINKER, oldValue, value);
    }

    public void setSearchNested(boolean value) {
        boolean oldValue = searchNested;
        searchNested = value;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_NESTED, oldValue, value);
    }

}
