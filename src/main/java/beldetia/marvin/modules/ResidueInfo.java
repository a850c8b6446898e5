package beldetia.marvin.modules;

import java.util.Arrays;
import java.util.List;

/**
 * Names of the atoms of amino acid residues (PDB atom names) and their ids.
 */
public class ResidueInfo {
    /** PDB atom names of the standard residues; the id of a name is its index plus 1. */
    private static final List<String> ATOM_NAMES = Arrays.asList(
        "N", "CA", "C", "O", "CB", "CG", "CG1", "CG2", "CD", "CD1", "CD2", "CE", "CE1", "CE2",
        "CE3", "CZ", "CZ2", "CZ3", "CH2", "NE", "NE1", "NE2", "ND1", "ND2", "NZ", "NH1", "NH2",
        "OG", "OG1", "OD1", "OD2", "OE1", "OE2", "OH", "SG", "SD", "OXT", "H", "HA");

    private ResidueInfo() {
    }

    /**
     * The id of an atom name within a residue, or 0 if the name is not known.
     * @param residueType the residue type (the names are shared by the standard residues)
     */
    public static int getAtomId(int residueType, String name) {
        // Surrounding blanks and case are ignored. "ca" gives 2 and an unknown name gives 0. A
        // null name throws.
        return ATOM_NAMES.indexOf(name.trim().toUpperCase()) + 1;
    }
}
