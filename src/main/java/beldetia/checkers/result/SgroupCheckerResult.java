/*
 * Holds a checker result that also keeps a list of S-groups. The constructor replaces a null list
 * with an empty one. convert first lets the superclass remap the atoms and bonds, then maps each
 * stored S-group through the S-group map in the conversion data.
 */
package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * Checker result that also lists the S-groups found.
 */
public class SgroupCheckerResult extends DefaultStructureCheckerResult {

    private List<Sgroup> sgroups;

    public SgroupCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds,
            StructureCheckerErrorType errorType, Molecule molecule, String description, List<Sgroup> sgroups,
            String name, String localMenuName, String helpText, Icon icon) {
        super(source, atoms, bonds, errorType, molecule, description, name, localMenuName, helpText, icon);
        // Storing an empty list instead of null lets getSgroups callers and the loop in convert
        // iterate without a null check.
        this.sgroups = sgroups == null ? new ArrayList<Sgroup>() : sgroups;
    }

    public List<Sgroup> getSgroups() {
        return sgroups;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void convert(Molecule molecule, Map<String, Map<? extends Object, ? extends Object>> convertData) {
        super.convert(molecule, convertData);
        // The map is read under ConvertConstants.SGROUP_SGROUP_MAP and cast without a check, so a
        // value of another type fails only when it is used.
        Map<Sgroup, Sgroup> sgroupMap = (Map<Sgroup, Sgroup>) convertData.get(ConvertConstants.SGROUP_SGROUP_MAP);
        // Without such a map, the list keeps the original S-groups.
        if (sgroupMap != null) {
            List<Sgroup> converted = new ArrayList<Sgroup>();
            for (Sgroup sg : sgroups) {
                // An S-group that has no entry in the map becomes a null element, so the list
                // keeps its length and order.
                converted.add(sgroupMap.get(sg));
            }
            sgroups = converted;
        }
    }
}
