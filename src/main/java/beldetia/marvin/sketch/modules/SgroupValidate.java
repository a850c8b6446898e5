package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

/**
 * Rules of which S-group may be made of the selection and what its brackets may show.
 * Types: 0 superatom, 1 multiple, 2 SRU, 3 monomer, 4 mer, 5 copolymer, 6 crosslink,
 * 7 modification, 8 mixture, 9 formulation, 11 any polymer, 12 generic, 13 component, 15 graft.
 */
public class SgroupValidate {

    private SgroupValidate() {
    }

    /** Superatom and multiple groups change how the structure is drawn. */
    public static boolean isStructureChanging(int type) {
        return type == 0 || type == 1;
    }

    /** Superatom (name), multiple (repeat count), SRU (label) and component (order) groups have a subscript. */
    public static boolean canHaveSubScript(int type) {
        return type == 0 || type == 1 || type == 2 || type == 13;
    }

    /**
     * Polymer brackets (SRU, copolymer, any polymer) show the connectivity superscript when the
     * group is bound to the rest of the molecule.
     */
    public static boolean canHavePolymerSuperScript(MoleculeGraph sgroupGraph, int type) {
        // Also needs a group graph that exists and has at least one atom.
        return (type == 2 || type == 5 || type == 11)
            && sgroupGraph != null && sgroupGraph.getAtomCount() > 0;
    }

    /** A group needs selected atoms. */
    public static boolean isCorrectGroupSelection(MolEditor medit) {
        return medit.getSelectionMolecule() != null
            && medit.getSelectionMolecule().getAtomCount() > 0;
    }

    public static boolean isAllowedSgroupTypeToCreate(MolEditor medit, int createAction) {
        return isCorrectGroupSelection(medit);
    }

    /**
     * A group may take another type unless the change turns it into or out of a structure
     * changing type.
     */
    public static boolean isAllowedSgroupTypeToChangeTo(MolEditor medit, int createAction,
            Sgroup sg) {
        // Example: superatom (0) to multiple (1) is refused, while SRU (2) to copolymer (5) is
        // allowed. Keeping the same type is always allowed.
        int type = MolEditor.getSgroupType(createAction);
        return type == sg.getType()
            || !isStructureChanging(type) && !isStructureChanging(sg.getType());
    }
}
