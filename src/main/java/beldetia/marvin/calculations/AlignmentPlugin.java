package beldetia.marvin.calculations;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.alignment.Alignment;
import beldetia.marvin.alignment.AlignmentAccuracyMode;
import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
* plugin for one-to-one fragment alignment
*/

public class AlignmentPlugin extends CalculatorPlugin {

    /**
     * Public and mutable, so any caller can change the shared default.
     */
    public static int STEP_DEFAULT = 2000;

    private Alignment alignment;
    private Molecule result; 

    private Object[] types = {"Alignment"};
    private String error;
    private Molecule[] molGeoms;

    private MProgressMonitor progressMonitor;
    private double volumeTanimoto = 0;

    public AlignmentPlugin(){}

    public boolean handlesMultiFragmentMolecules() {
        return true;
    }

    public String getProductName() {
        return "3D Alignment";
    }

    public Object[] getResultTypes() {
        return types;
    }

    
    /**
     * The input is kept as is and replaced by the aligned fragments after a successful run.
     */
    protected void setInputMolecule(Molecule mol) throws PluginException
    {
	result = mol; 
    }

    public void setProgressMonitor(MProgressMonitor pmon) {
        this.progressMonitor = pmon;
    }
    
    public String getWarningMessage() {
        return error;
    }

    public Molecule getResultMolecule() throws PluginException {
	return result;
    }

    /**
     * Creates a default engine on first use, so settings can be applied before setParameters.
     */
    public void setAccuracyMode (AlignmentAccuracyMode acc) throws PluginException {
        if (alignment == null)
            alignment = new Alignment();
        alignment.setMode(acc);
    }

    
    /**
     * sets the flexible ring behaviour of the alignment engine
     * remarks :
     * <li> these parameters together determine which ring systems 
     * of the molecule should be considered rigid during the 
     * alignment. the rigidity is determined using these rules, 
     * where rbond means "rotable bond" and ringsize = ringsize 
     * option.
     * @param size maximum number of atoms in a ring. 
     * @param rotBondCount maximum number of rotable bonds in a ring.
     */
    public void setRingFlexibility(int size , int rotBondCount) {
        if (alignment == null)
            alignment = new Alignment();
        alignment.setFlexibleRingRotatableBondCount(rotBondCount);
        alignment.setFlexibleRingSize(size);
    }

    /**
     * sets the minimum number of common atoms to be used
     * in alignment. 
     * if no alignment engine exists yet, one is created in subgraph 
     * (MCS) mode.
     * @param mcsSize minimum number of common atoms.
     */
    public void setMinimumCommonSize (int mcsSize) throws PluginException {
        // A new engine here is created in MCS mode; an existing engine keeps its mode.
        if (alignment == null) {
            alignment = new Alignment(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE_MCS);
        } 
        alignment.setMinimumCommonSize(mcsSize);
    }
    
    /**
     * Replaces the engine for "cxn", "mcs" or "phr"; other values keep the existing engine, which
     * must then be non-null.
     */
    public void setParameters(Properties params) throws PluginException {
        
        // alignment type handling
        String s1 = params.getProperty("calctype", "cxn");
        String method = s1.toLowerCase();
        if (method.equals("cxn")) 
            alignment = new Alignment(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE);
        else if (method.equals("mcs")) {
            alignment = new Alignment(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE_MCS);
            // In "mcs" mode "mcssize" must be present and numeric, or parsing throws.
            int minimumCommonSize = Integer.parseInt((String)params.get("mcssize"));
            alignment.setMinimumCommonSize(minimumCommonSize);
        } else if (method.equals("phr")) {
            alignment = new Alignment(AlignmentProperties.GAUSS_FAST_PHARMACOPHORE);
        }

        // number of conformers
        int limit = Integer.parseInt((String)params.get("confcount"));

        // Modes 0, 1 and 2 map to FAST, NORMAL and ACCURATE; any other value falls back to NORMAL.
        int mode = Integer.parseInt((String)params.get("mode"));

        AlignmentAccuracyMode amode = AlignmentAccuracyMode.NORMAL;
            if (mode==0) {
                amode = AlignmentAccuracyMode.FAST;
            } else if (mode==1) {
                amode = AlignmentAccuracyMode.NORMAL;
            } else if(mode==2) {
                amode = AlignmentAccuracyMode.ACCURATE;
            }

        alignment.setMode(amode);
        alignment.setConformerCount(limit);
    }
    
    
    /**
     * aligns the fragments of the input molecule; the aligned
     * fragments become the result molecule.
     * returns false and sets the warning message if the alignment fails.
     */
    public boolean run() throws PluginException
    {
       
	// Cleared so a warning from an earlier run is not reported again.
	error = "";
	
	// Alignment needs 3D coordinates, so other inputs are cleaned to 3D first.
	if (result.getDim()!=3) {
	    // 3D cleaning
	    result.clean(3, null); 
	}

        molGeoms = MolGeom.breakMol(result);
	
        // rigidity determination from atom selection
        boolean[] rigid = new boolean[molGeoms.length];
        for (int i = 0; i < rigid.length; i++) {
	    rigid[i] = false;
	    // A fragment counts as rigid when at least one of its atoms is selected; the loop stops at
	    // the first selected atom.
	    for (int j = 0; j < molGeoms[i].getAtomCount() && !rigid[i]; j++) {
		rigid[i] = molGeoms[i].getAtom(j).isSelected();		
	    }
            
            
	    molGeoms[i].aromatize(1);
	    // A failed hydrogen change aborts the whole run with an exception, not a false return.
	    if (!molGeoms[i].hydrogenize(false)){
		throw new PluginException("Hydrogen removal failed for input molecules.");
	    }
        }

        if (alignment==null) {
            alignment = new Alignment();
        }
        
	alignment.setLicenseEnvironment(licenseEnvironment);
        if (progressMonitor != null) {
            alignment.setProgressMonitor(progressMonitor);
        }
        // Clears constraints and molecules left from a previous run before the new ones are added.
        alignment.removeAllConstraints();
	alignment.removeAllMolecules();
        
	try {
	    // The first fragment is added with a false third argument, the rest with true; a fragment
	    // is flexible only when it is not rigid.
	    alignment.addMolecule(molGeoms[0], !rigid[0], false);
            for (int i = 1; i < rigid.length; i++) {
                alignment.addMolecule(molGeoms[i], !rigid[i], true);
            }
	    
	    
            
	    // re-adding constraints from user mapped atoms
	    alignment.addConstraintsFromUserMappedAtoms();
            
	    alignment.align();

	    // On success the result becomes the aligned fragments, replacing the input molecule.
	    result =  alignment.getAlignedMoleculesAsFragments();
	    
	    volumeTanimoto =  alignment.tanimoto();
	    return true;
	}
	catch(AlignmentException e) {
	    error = e.getMessage();
	    return false;
	}
    }
    
    /** 
     * valid after run().
     */

    public double getVolumeTanimoto(){
	return volumeTanimoto;
    }


    public void standardize(Molecule mol) {
        mol.ungroupSgroups();
    }

}
