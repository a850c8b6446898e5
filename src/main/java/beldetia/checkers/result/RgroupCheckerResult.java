/*
 * Extends the base result with a list of RgroupInfo entries, each holding atoms and member
 * molecules. convert remaps the base atoms and bonds, then rewrites every group in place through
 * the atom map and the R-group molecule map. Equality and hashing add the group list to the base
 * comparison.
 */
package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.util.RgroupInfo;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

public class RgroupCheckerResult extends DefaultStructureCheckerResult {
    
    /**
     * The reference is final, but convert changes the RgroupInfo objects in this list, so anything
     * sharing those objects sees the remapped contents.
     */
    private final List<RgroupInfo> groups;
    
    public RgroupCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds,
            List<RgroupInfo> groups, StructureCheckerErrorType type, Molecule molecule, String description,
            String name, String localMenuName, String helpText, Icon icon) {
        super(source, atoms, bonds, type, molecule, description, name, localMenuName, helpText, icon);
        this.groups = groups;
    }

    public List<RgroupInfo> getRgroups() {
        return groups;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void convert(Molecule molecule, Map<String, Map<? extends Object, ? extends Object>> convertData) {
        super.convert(molecule, convertData);
        Map<MolAtom, MolAtom> atomAtomMap = (Map<MolAtom, MolAtom>) convertData.get(ConvertConstants.ATOM_ATOM_MAP);
        // Members are mapped molecule to molecule through RGROUP_RGROUP_MAP, so the caller must
        // supply that table whenever any group has members.
        Map<Molecule, Molecule> rgroupRgroupMap = (Map<Molecule, Molecule>) convertData.get(ConvertConstants.RGROUP_RGROUP_MAP);
        for (RgroupInfo group : groups) {
            // Mapped values go into fresh lists first because the group's own lists are cleared
            // below and could not be read after that. A value missing from its map is added as
            // null.
            List<MolAtom> atoms = new ArrayList<MolAtom>(group.getAtoms().size());
            List<Molecule> members = new ArrayList<Molecule>(group.getMembers().size());
            for (MolAtom molAtom : group.getAtoms()) {
                atoms.add(atomAtomMap.get(molAtom));
            }
            for (Molecule member : group.getMembers()) {
                members.add(rgroupRgroupMap.get(member));
            }
            // The lists returned by the getters are cleared and refilled rather than replaced, so
            // each group keeps its own list objects. Those lists must therefore support clear and
            // addAll.
            group.getAtoms().clear();
            group.getMembers().clear();
            group.getAtoms().addAll(atoms);
            group.getMembers().addAll(members);
        }
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // The group list is folded in after the base hash, with null counting as 0, mirroring
        // equals.
        result = prime * result + ((groups == null) ? 0 : groups.hashCode());
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // super.equals has already required the same runtime class, so this test never returns
        // false here and the cast is sound.
        if (getClass() != obj.getClass())
            return false;
        RgroupCheckerResult other = (RgroupCheckerResult) obj;
        if (groups == null) {
            if (other.groups != null)
                return false;
        } else if (!groups.equals(other.groups))
            return false;
        return true;
    }
}
