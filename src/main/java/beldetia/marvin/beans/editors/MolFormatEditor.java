/*
 * Property editor for the default file format, where each stored value is a format key string and
 * names holds its readable label.
 */
package beldetia.marvin.beans.editors;

import beldetia.beans.editors.ListEditor;

public class MolFormatEditor extends ListEditor { 
    /**
     * Keys and labels pair by index, so both arrays must keep the same length and order when a
     * format is added.
     */
    private static String vals[] = new String[]{"DEFAULT", "mrv", "cml", "mol", "csmol", "pdb", "pov", "smarts", 
                                        "smiles", "cxsmiles", "cxsmarts", "sybyl", "mol2", "xyz", "cube", 
                                        "inchi", "name", "peptide"};
    
    private static String names[] = {"Default", "Marvin Document", "CML", "MDL Molfile", "Compressed Molfile",
    				     "PDB", "POVRay (export only)",
    				     "SMARTS", "SMILES", "BeldeTia Extended SMILES", "BeldeTia Extended SMARTS",
    				     "Tripos SYBYL Mol", "Tripos Mol2", "XYZ", "Gaussian Cube file",
    				     "IUPAC InChI",
    				     "IUPAC Name",
    				     "Peptide Name (3-letter)"};

    public MolFormatEditor() {
	super("format",vals,names);
    }
}
