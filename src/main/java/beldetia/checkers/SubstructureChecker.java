/*
 * Reports each match of a SMARTS query in a molecule as a substructure error. setReactionSmarts
 * imports the string. A plain query is used as it is and makes the error not fixable, while a
 * reaction's reactants are cloned and fused into one query and make the error fixable. check1 runs
 * the searcher over the target and collects every hit, together with the atoms it maps to, into a
 * single result. If the search module is missing, getSearch installs a searcher that finds nothing
 * and marks the checker unavailable.
 */
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.result.SubstructureCheckerResult;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.ModuleNotAvailableException;
import beldetia.util.search.MolSearcher;
import beldetia.util.search.MolSearcherFactory;
import beldetia.util.search.SearchException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

@CheckerInfo(
		name="Substructure Checker", 
		localMenuName="Substructure", 
		description="Detects specified substructure", 
		noErrorMessage="No substructure found", 
		oneErrorMessage="substructure found", 
		moreErrorMessage="substructures found",
		editorClassName="beldetia.marvin.sketch.swing.modules.checker.editors.SubstructureCheckerEditor"
		)
public class SubstructureChecker extends AbstractStructureChecker{

	/**
	 * Used as the settings key, the persistence alias and the property change name.
	 */
	private static final String PROPERTY_KEY_REACTION_SMARTS = "reactionSmarts";


	/**
	 * Created lazily by getSearch; the constructor calls it, so check1 can use the field directly.
	 */
	private MolSearcher search = null;
    /**
     * Null until a SMARTS string imports successfully; while it is null, check1 reports nothing.
     */
    private Molecule query = null;
    
    @Persistent(alias=PROPERTY_KEY_REACTION_SMARTS)
    private String reactionSmarts = null;

	/**
	 * Selects SUBSTRUCTURE or SUBSTRUCTURE_NOFIX in getErrorType.
	 */
	private boolean couldBeFixed = true;
	/**
	 * Becomes true only after a non-empty string imports; isValid requires it.
	 */
	private boolean validSmarts = false;
	private boolean isAvailable = true;

	private static final Logger LOGGER = Logger.getLogger(SubstructureChecker.class.getName());


	public SubstructureChecker() {
		super(StructureCheckerErrorType.SUBSTRUCTURE);
		
		getSearch();
	}
	
	public SubstructureChecker(Map<String, String> params) {
		this();
		
		// A string that fails to import is still stored so it can be shown, but it stays invalid
		// and any previous query is kept.
		if (params.containsKey(PROPERTY_KEY_REACTION_SMARTS)) {
			try {
				setReactionSmarts(params.get(PROPERTY_KEY_REACTION_SMARTS));
			} catch (MolFormatException e) {
				reactionSmarts = params.get(PROPERTY_KEY_REACTION_SMARTS);
				validSmarts = false;
			}
		}
	}
        
    /**
     * Unlike the settings constructor, this one lets a bad string propagate MolFormatException.
     */
    public SubstructureChecker(String reactionSmarts) throws ModuleNotAvailableException, MolFormatException{
        this();

        setReactionSmarts(reactionSmarts);
    }
    
    public String getReactionSmarts() {
    	return reactionSmarts;
    }

    public void setReactionSmarts(String reactionSmarts) throws MolFormatException {
    	// Captured first so that the VALID event in finally reports the change made by this call,
    	// whether it succeeds, skips the import or throws.
    	final boolean oldValid = isValid();
    	
    	try {
    		// An empty string only clears validity and keeps the previous query and string.
    		if (!"".equals(reactionSmarts)) { 
	        	Molecule mol = MolImporter.importMol(reactionSmarts, "smarts");
	        
	        	// Null means the imported structure is not a reaction.
	        	RxnMolecule rxn = RxnMolecule.getReaction(mol);
	        	
	        	if(rxn==null) {
					this.query = mol;
					
					getSearch().setQuery(query);
	
					couldBeFixed = false;
	        	}
	        	else{
					Molecule[] reactants = rxn.getReactants();
					// Every reactant is cloned before fusing so the reaction's own molecules stay
					// unchanged; for example, reactants A, B and C give a clone of A with clones
					// of B and C fused into it.
					Molecule fused = reactants[0].cloneMolecule();
					
					for(int i=1; i<reactants.length; i++){
						fused.fuse(reactants[i].cloneMolecule());
					}
	
					this.query = fused;
					
					getSearch().setQuery(query);
	
					couldBeFixed = true;
				}
	        	// The string and its change event are updated only after the query is set, so a
	        	// failed import leaves the old string in place.
	        	final String oldValue = getReactionSmarts();
	        	this.reactionSmarts = reactionSmarts;
	        	propertyChangeSupport.firePropertyChange(PROPERTY_KEY_REACTION_SMARTS, oldValue, reactionSmarts);
	        	validSmarts = true;
    		} else {
    			validSmarts = false;
    		}
    	} catch (MolFormatException e) {
    		validSmarts = false;
    		throw e;
    	} finally {
    		propertyChangeSupport.firePropertyChange("VALID", oldValid, isValid());
    	}
    }

    public StructureCheckerErrorType getErrorType(){
        return couldBeFixed ? StructureCheckerErrorType.SUBSTRUCTURE : StructureCheckerErrorType.SUBSTRUCTURE_NOFIX;
    }

    protected StructureCheckerResult check1(Molecule m){
        StructureCheckerResult res;
        
        if (query != null) {
	        search.setTarget(m);
            List<MolAtom> atoms = new ArrayList<MolAtom>();
            int[] hit;
            ArrayList<int[]> hitList = new ArrayList<int[]>();
            try {
                // Each hit is an array of target atom indices; negative entries match no atom and
                // are skipped, and an atom hit more than once is added once per hit.
                while ((hit = search.findNext()) != null){
                    hitList.add(hit);
                    for (int i : hit) {
                    	if (i >= 0) {
                    		atoms.add(m.getAtom(i));
                    	}
                    }
                }
            } catch (SearchException e) {
            	if (LOGGER.isLoggable(Level.WARNING)) {
            		LOGGER.log(Level.WARNING, "Substructure checker: error during substructure search.", e);
            	}
            	// A search failure produces no result rather than a partial one.
            	return null;
            }

            if (hitList.isEmpty()){
                res = null;
            } else{
                // The result carries all hits, all matched atoms, an empty bond list and the
                // SMARTS string.
                res = new SubstructureCheckerResult(this,
                													atoms,
                													new ArrayList<MolBond>(),
                													getErrorType(),
                													m,
                													getErrorDescription(hitList.size()),
        				                                              getName(),
        				                                              getLocalMenuName(),
        				                                              getHelpText(),
        				                                              getIcon(),
        				                                              hitList,
        				                                              reactionSmarts);
            }
        } else{
            res = null;
        }
        return res;
    }
    
    private MolSearcher getSearch(){
    	if(search==null){
    		try {
    			search = MolSearcherFactory.createStandardizedMolSearch();
    		} catch (ModuleNotAvailableException e) {
    			if (LOGGER.isLoggable(Level.WARNING)) {
    				LOGGER.warning("Substructure checker cannot be initialized. JChem module is not available.");
    			}
    			search = new MolSearcher() {
    				public void setTarget(Molecule m) {}
    				public void setQuery(Molecule m) {}
    				public int[] findNext() throws SearchException {return null;}
    			};
    			
    			setDescription(getDescription() + " [Requires JChem]");
    			isAvailable = false;
    		}
    	} 
        return search;
    }

    public boolean isValid() {
    	// A custom name passes if it is null or non-empty; an empty custom name makes the checker
    	// invalid.
    	return validSmarts && (getDescriptor().getCustomName() == null || getDescriptor().getCustomName().length() > 0) && super.isValid();
    }
        
    public boolean isAvailable() {
    	return isAvailable && super.isAvailable();
    }
}
