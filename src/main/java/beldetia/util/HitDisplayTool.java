/*
 * Produces display copies of a target molecule whose atoms matching a query are colored,
 * optionally rotated or cleaned toward the query, or expanded from a Markush structure. A caller
 * first sets a target, plain or with a Markush source or structure, then pulls results through
 * getHits or getNextHit. The first pull ever runs init, which decides whether a graph search is
 * needed and builds the MolSearch. The first pull after each new target runs the setup half of
 * initSearch, which standardizes the target and starts a SearchEnumerator over the query. Later
 * pulls step through enumerated queries and their hits, and record each hit mapping in hitIndexes.
 */
package beldetia.util;

import beldetia.common.util.IntVector;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.SimilarityException;
import beldetia.enumeration.AromUtil;
import beldetia.enumeration.SearchEnumerator;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.jchem.db.cdmarkush.CDMarkushFromDB;
import beldetia.jchem.db.cdmarkush.CDMarkushHandlerCache;
import beldetia.license.Licensable;
import beldetia.marvin.util.CleanUtil;
import beldetia.reaction.Standardizer;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ServiceConfigurationError;

/**
 * Gets a query and in-graph coloring options and returns the colored
 * target in two cases:
 * - if alignment is off, the original colored molecule
 * - if alignment is on, a colored molecule aligned to the query.
 */
public class HitDisplayTool implements SearchConstants, Licensable {
    public static final int HIT_ATOM_SET = 1;
    public static final int NON_HIT_ATOM_SET = 0;
    public static final int HIT_BOND_SET = 0;
    public static final int NON_HIT_BOND_SET = 1;
    
    private String licenseEnvironment  = "";
    
    private HitColoringAndAlignmentOptions options = null;
    private MolSearchOptions searchOptions = null;
    private MolSearch searcher = null;
    private int searchType = 0;
    private Standardizer standardizer = null;
    private int enumeratedFeatures = 0;
    private boolean rotate = false;
    private boolean partialClean = false;
    private Molecule query = null;    
    
    private Molecule target;
    private Supergraph markushSupergraph;        
    private boolean initialized = false;
    private boolean graphSearchNeeded = false;    
    private ArrayList<int[]> hitIndexes = null;
    /**
     * commingSearchInd is set to -1 by every target setter, becomes 0 when initSearch runs its
     * setup on the next pull, and grows by one on each later pull; single-result modes use it to
     * return only once per target.
     */
    private int maxHitCount, commingSearchInd = 0;
    private Molecule targetForDisplayOrig;
	private SearchEnumerator enumerator;
	private Molecule targetForGraphSearch;
	private Molecule queryForGraphSearch;
	/**
	 * Maps standardized target atom indexes back to original ones; it stays null for Markush
	 * targets and for caller-supplied supergraphs.
	 */
	private int[] standOrder;
	private boolean doEnumerateMarkush;
	private boolean isMarkush;
	private boolean bestFit;
	/**
	 * True when the current enumerated query has no hits left and the next enumeration must be
	 * loaded before searching again.
	 */
	private boolean getNextEnumeration = true;
	/**
	 * Side output of expandMarkush: the hit mapping onto the latest expanded structure, which
	 * callers read right after the call.
	 */
	private int[] expandedMarkushHit;

	public HitDisplayTool(HitColoringAndAlignmentOptions options, MolSearchOptions searchOptions, 
			Standardizer standardizer, Molecule query) {        
		this.options = options;
		this.searchOptions = searchOptions;
		this.standardizer = standardizer;
		this.query = query;
	}

	/**
	 * Passing -1 puts the search into best-fit mode with at most one result when a graph search is
	 * needed; null is returned when nothing is produced.
	 */
	public Molecule getHit(Molecule targetMol)
		throws SearchException, SupergraphException
    {
        setTarget(targetMol);
        Molecule[] hits = getHits(-1);
        if (hits.length == 0) {
            return null;
        }
        return hits[0];
    }

    public Molecule[] getHits(Molecule targetMol, byte[] markushSource, int maxHitCount)
            throws MolFormatException, SupergraphException, SearchException {
        setMoleculeMarkushSourceTarget(targetMol, markushSource);
        return getHits(maxHitCount);
    }

    /**
     * Sets the target together with its markush structure and returns the hits.
     */
    public Molecule[] getHits(Molecule targetMol, Molecule markush, int maxHitCount)
            throws SupergraphException, SearchException {
        setMoleculeMarkushTarget(targetMol, markush);
        return getHits(maxHitCount);
    }
	
    public void setTarget(Molecule targetMol) {
        setMoleculeSupergraphTarget(targetMol, null);
    }

    private CDMarkushHandlerCache markushHandlerCache = null;
    /**
     * Built on first use with the NOTSYNCHRONIZED and CACHELAST settings, so one instance serves
     * every later parse made by this tool.
     */
    private CDMarkushHandlerCache getMarkushHandlerCache() {
        if (markushHandlerCache == null) {
            markushHandlerCache = new CDMarkushHandlerCache(CDMarkushHandlerCache.ThreadSafety.NOTSYNCHRONIZED, CDMarkushHandlerCache.CacheBehavior.CACHELAST);    
        }
        return markushHandlerCache;
    }
    
    /**
     * Sets the target with the markush structure parsed from its byte array source.
     * @throws MolFormatException if the markush source cannot be read
     */
    public void setMoleculeMarkushSourceTarget(Molecule targetMol, byte[] markushSource)
            throws MolFormatException, ServiceConfigurationError {
        // A null source falls back to a plain target; a parse failure surfacing as
        // IllegalArgumentException is rethrown as MolFormatException with the cause kept.
        if (markushSource != null) {
            try {
                CDMarkushFromDB markush = getMarkushHandlerCache().parseWithCompatibleHandler(markushSource);
                setMoleculeSupergraphTarget(targetMol, markush.getSupergraph());
            } catch (IllegalArgumentException e) {
                throw new MolFormatException("Could not read markush from byte array.", e);
            }

        } else {
            setMoleculeSupergraphTarget(targetMol, null);
        }
    }
    
    private void setMoleculeMarkushTarget(Molecule targetMol, Molecule markush) throws SupergraphException {
    	Supergraph supergraph;
        // A supergraph is built only when the given structure is recognized as Markush; otherwise
        // the target is searched as a plain molecule.
        if(markush != null && Supergraph.isMarkushMolecule(markush)) {
        	supergraph = new Supergraph();
        	supergraph.setMoleculeWithAromatization(markush);
        } else {
        	supergraph = null;
        }
    	setMoleculeSupergraphTarget(targetMol, supergraph);
	}
    
    private void setMoleculeSupergraphTarget(Molecule targetMol, Supergraph supergraph) {
        target = targetMol;
        markushSupergraph = supergraph;        
        // Resetting to -1 makes the next getNextHit run the full initSearch setup for the new
        // target; init itself is not repeated, since initialized stays true.
        commingSearchInd = -1;
	}
	
	public Molecule[] getHits(int maxHitCountIn)
			throws SearchException, SupergraphException {
		this.maxHitCount = maxHitCountIn;
        Molecule hit = null;
        ArrayList<Molecule> displayStructures = new ArrayList<Molecule>();
        // The loop stops on the first null hit or at maxHitCount; it reads the field, which
        // initSearch may rewrite to 1 or Integer.MAX_VALUE during the first pull.
        do {
        	hit = getNextHit();
			if(hit != null) {
				displayStructures.add(hit);
			}
		} while (displayStructures.size() < maxHitCount && hit != null);
        return displayStructures.toArray(new Molecule[0]);
    }
	
	public Molecule getNextHit() throws SearchException, SupergraphException {
		if (target == null) {
			throw new IllegalArgumentException("No target specified for hit display.");
		}
		if (!initialized) {
			init();
		}
	    initSearch();
	    if (!graphSearchNeeded) {	 
	    	// The SG_STRUCTURE property is detached before cloning so the copy does not carry it,
	    	// and then put back on the caller's target.
	    	Object sgdata = target.getPropertyObject("SG_STRUCTURE");
	    	target.setPropertyObject("SG_STRUCTURE", null);
			// Only the first pull for a target, when the counter is 0, returns a copy; later pulls
			// return null, which ends the getHits loop.
			Molecule targetForDisplay = (commingSearchInd<1) ? target.cloneMolecule() : null;
			if(targetForDisplay != null) {
				clearProperties(targetForDisplay);
			}
			target.setPropertyObject("SG_STRUCTURE", sgdata);
	    	return targetForDisplay;
		}
		
		if (searchOptions != null && (searchOptions.getSearchType() == 3)) {
			// Similarity searches give a single display structure per target, built by
			// SimilaritySearchDisplay.
			return commingSearchInd<1 ? getSimilaritySearchHit(target) : null;
		} else {
	    	SearchHit hit = null;
			// Each pull starts from a fresh copy of the uncolored snapshot, so coloring and
			// alignment from earlier hits do not build up.
			Molecule targetForDisplay = targetForDisplayOrig.cloneMolecule();
	    	Molecule[] expandedTarget = new Molecule[1];
	    	while(hit == null) {    	
				// A null from the enumerator means every enumerated query is exhausted, so no
				// further hits exist for this target.
				if(getNextEnumeration) {
		    		queryForGraphSearch = getAndSetNextEnumerate();
		    		if(queryForGraphSearch == null) {
		    			return null;
		    		}
				}        
				int[] extendedHit = null;
				if (rotate) {
					hit = getHitAndRotate(searcher, queryForGraphSearch, targetForDisplay, standOrder, isMarkush, doEnumerateMarkush, expandedTarget, targetForGraphSearch, bestFit);
					if(hit != null) {
						// getHitAndRotate has already remapped the hit and, when enumerating
						// Markush, replaced the single hit with the expanded mapping, so only the
						// other case needs flattening.
						if (!doEnumerateMarkush) {
				            extendedHit = add2DHitIndexes(hit);        			
				        } else {
				            extendedHit = hit.getSingleHit();        			
				        }
					}
				} else {
					hit = searcher.findNextHit();
					if(hit != null) {
						// Plain path: map indexes back to the original atom order, flatten the
						// group hit, and, for Markush enumeration, switch to the mapping onto the
						// expanded structure.
						rearrangeHitIfNeeded(hit, standOrder, isMarkush);
						extendedHit = add2DHitIndexes(hit);
						if (doEnumerateMarkush) {
							expandedTarget[0] = expandMarkush(targetForGraphSearch, searcher.getMatchingQuery(), extendedHit);	        		
							extendedHit = expandedMarkushHit;
						}
						hit.setSingleHit(extendedHit);
			            extendedHit = hit.getSingleHit();        			
					}
				}
				
				// An expanded Markush structure replaces the snapshot copy as the molecule being
				// colored and returned.
				if(expandedTarget[0] != null) {
					targetForDisplay = expandedTarget[0];
				}
				
				// The current enumerated query has no more hits; flag a switch to the next
				// enumeration and search again.
				if(hit == null) {
					getNextEnumeration = true;
					continue;
				}
				hitIndexes.add(extendedHit);
		        if (partialClean) {
					// Mode 2 alignment: the display target is partially cleaned against the query
					// using the hit mapping.
					targetForDisplay.partialClean(queryForGraphSearch, extendedHit, null);
		        }
				HitDisplayUtil.color(queryForGraphSearch, targetForDisplay, extendedHit, options);
		        if (options.isRemoveUnusedDefitions()) {
		            removeUnusedDefinitions(targetForDisplay, hit);
		        }
	    	}
	    	if(targetForDisplay != null) {
	    		clearProperties(targetForDisplay);
	    	}
	    	return targetForDisplay;
    	}   
	}

	private static void clearProperties(Molecule targetForDisplay) {
		targetForDisplay.setPropertyObject("SG_STRUCTURE", null);
        // assuming the marking was done during search (generating target)
        AromUtil.clearAmbigAromRingMarkers(targetForDisplay);
		
	}

	private Molecule getAndSetNextEnumerate() throws SearchException {
		// The flag is cleared before the end check, so the query just loaded keeps being searched
		// until it runs out of hits.
		getNextEnumeration = false;
		if(!enumerator.hasMoreElements()) {
			return null;			
		}
		Molecule queryForGraphSearch = enumerator.nextElement();
        standardizeQuery(queryForGraphSearch);
		// For search type 6 the roles are swapped: the enumerated molecule comes from the target
		// and is passed to the searcher as its target.
		if(searchType != 6) {
			searcher.setQuery(queryForGraphSearch);
		} else {
	        searcher.setTarget(queryForGraphSearch);
		}
		return queryForGraphSearch;
	}

	private void initSearch() throws SupergraphException, SearchException {
	    // Every pull goes through here, but only the first after a target was set passes this
	    // check and runs the setup below.
	    if (++commingSearchInd > 0) {
	        return;
	    }
	    
	    // Without Markush display or enumeration, homologies on the target are deconverted in
	    // place before searching.
	    boolean markushReduction = options.markushDisplayMode != 0 || options.enumerateMarkush;
	    if (!markushReduction) {
	        HomologyConversionUtil.deconvertHomologies(target, true);
	    }
	    if(!graphSearchNeeded || (searchOptions != null && searchOptions.getSearchType()==3)) {
	        maxHitCount = 1;
	        return;
	    }
	    initMaxHitCount();
		hitIndexes = new ArrayList<int[]>();

		// The clone is taken before the target may be replaced by the supergraph, so the display
		// always starts from the caller's molecule.
		Molecule originalTarget = target.cloneMolecule();
		if(markushSupergraph != null) {		
			target = markushSupergraph;
		}
	    isMarkush = searchOptions.isMarkushEnabled() && Supergraph.isMarkushMolecule(target);
	    doEnumerateMarkush = markushReduction && isMarkush;
	    MolSearchOptions mso = searcher.getSearchOptions();
	    // Hit index type 1 is selected only when the Markush structure will be enumerated for
	    // display.
	    mso.setHitIndexType(doEnumerateMarkush ? 1 : 0);
	    searcher.setSearchOptions(mso);

	    targetForGraphSearch = null;		
    	if(searchType != 6) {
    		targetForGraphSearch = target;
            queryForGraphSearch = (query != null ? (Molecule) query.clone() : new Molecule());
    	} else {
	        targetForGraphSearch = (query != null ? (Molecule) query.clone() : new Molecule());
	        queryForGraphSearch = target;
    	}
	    standOrder = null;
	    // A caller-supplied supergraph is used as is; otherwise a Markush target is aromatized
	    // into a supergraph, and a plain one is standardized with its new-to-old index map kept in
	    // standOrder.
	    if (markushSupergraph == null) {
	        if (isMarkush) {
	            targetForGraphSearch = buildSupergraph(targetForGraphSearch);
	        } else {
	            standOrder = standardizeTarget(targetForGraphSearch);
	        }
	    }
	    if(searchType != 6) {
			searcher.setTarget(targetForGraphSearch);
	    } else {
	        searcher.setQuery(targetForGraphSearch);
	    }
		Molecule targetForDisplay = null;
		// For type 6 the query molecule is what gets colored; otherwise the original target, with
		// properties and supergraph markers stripped.
		if(searchType != 6) {
			targetForDisplay = originalTarget;
			targetForDisplay.clearProperties();
			Supergraph.clearMarkers(targetForDisplay);				
		} else {
			targetForDisplay = query;
		}
		
	    enumerator = new SearchEnumerator(enumeratedFeatures, queryForGraphSearch);
        // Loads the first enumerated query into the searcher before any hit is requested.
        queryForGraphSearch = getAndSetNextEnumerate();
        targetForDisplayOrig = targetForDisplay.cloneMolecule();
	}

	private void initMaxHitCount() {
		bestFit = false;
	    // -1 means best fit: order-sensitive search is turned on and a single best-aligned hit is
	    // chosen from up to 20 candidates.
	    if (maxHitCount == -1) { 
            bestFit = true;
	        searchOptions.setOrderSensitiveSearch(true);
	        maxHitCount = 1;
	    }
	    if (maxHitCount == 0) { // there is no limit
	        maxHitCount = Integer.MAX_VALUE;
	    }
	}

	private Supergraph buildSupergraph(Molecule mol) throws SupergraphException {
	    MarkushAromata ma = new MarkushAromata();
	    // Markush-aware aromatization must run before the supergraph is built from the molecule.
	    ma.aromatize(mol);
	    return new Supergraph(mol);
	}

	private Molecule getSimilaritySearchHit(Molecule target) 
			throws SearchException
	{
	    try {
	        Molecule result;
	        // A stored dissimilarity value is parsed and passed along; without one the display
	        // computes the score itself.
	        String prop = target.getProperty("dissimilarity");
	        if (prop != null) {
	            float dissim = Float.valueOf(prop).floatValue();
	            result = new SimilaritySearchDisplay().getTargetWithQuery(query, target, options, standardizer, dissim);
	        } else {
	            result = new SimilaritySearchDisplay().getTargetWithQuery(query, target, options, standardizer);
	        }
	        return result;
	    } catch (SimilarityException e) {
	        throw new RuntimeException("Failed to compute similarity score!");
	    } catch (MDGeneratorException e) {
	        throw new RuntimeException("Failed to compute similarity score!");
	    } catch (NumberFormatException e) {
	        throw new RuntimeException("Bad similarity format in molecule property.", e);
	    }
	}

	
	/**
	 * Flattens the group hit column by column, padding short groups with their last index and
	 * skipping empty ones; groups {3,4,5}, {7}, {} give [3,7,4,7,5,7].
	 */
	private int[] add2DHitIndexes(SearchHit hit) {
		int[][] hit2D = hit.getGroupHit();
	    int maxLen = 0;
	    for (int i = 0; i < hit2D.length; i++) {
	        maxLen = hit2D[i].length < maxLen ? maxLen : hit2D[i].length;
	    }
	    IntVector hitV = new IntVector();
	    for (int i = 0; i < maxLen; i++) {
	        for (int j = 0; j < hit2D.length; j++) {
	            if (hit2D[j].length > i) {
	                hitV.add(hit2D[j][i]);
	            } else if (hit2D[j].length > 0) {
	                hitV.add(hit2D[j][hit2D[j].length - 1]);
	            }
	        }
	    }
	    return hitV.toArray();        			
	}

	public ArrayList<int[]> getHitIndexes() {
		return hitIndexes;
	}

    private void init() throws SearchException {
        graphSearchNeeded = isGraphSearchNeeded(searchOptions, options);
        if (!graphSearchNeeded) {
            initialized = true;
            return;
        }
        // Without a supplied standardizer a default one built from the "aromatize" configuration
        // is used for both query and target.
        if (standardizer == null) {
            standardizer = new Standardizer("aromatize");
        }
        searchType = searchOptions.getSearchType();
        if (options.alignmentMode != 0 &&
                searchType != 6) {
            int alignmentMode = options.alignmentMode;
            // Mode 2 needs query coordinates, so a query with dimension 0 falls back to rotation;
            // rotation is then turned off for queries with fewer than 2 atoms, while partial
            // cleaning applies only if mode 2 remains.
            if (alignmentMode == 2 && query.getDim() == 0) {
                alignmentMode = 1;
            }
            rotate = alignmentMode == 1;
            if (query.getAtomCount() < 2) {
                rotate = false;
            }
            partialClean = (alignmentMode == 2);
        }
        // The enumeration features follow the exact atom and bond matching flags, whether tautomer
        // search is on, and the vague bond level.
        enumeratedFeatures = SearchUtil.getEnumerationOption(searchOptions.isExactQueryAtomMatching(),
                searchOptions.isExactBondMatching(), searchOptions.getTautomerSearch() == 1, searchOptions
                        .getVagueBondLevel());
        searcher = new MolSearch();
        
        // The license environment is read only here, and init runs once, so setting it after the
        // first pull does not reach the searcher.
        if(licenseEnvironment.equalsIgnoreCase("InstantJChemLicenseEnvironment")) {
        	searcher.setLicenseEnvironment("StructureSearchForInternalMolSearchLicenseEnvironment");
        }
        
        searchOptions.setTautomerSearch(0); // because of enumeration
        searcher.setSearchOptions(searchOptions);
        searcher.setFilter(null);

        initialized = true;        			
	}

	private SearchHit getHitAndRotate(MolSearch searcher, Molecule template, Molecule targetForDisplay, int[] standOrder, boolean isMarkush, boolean doEnumerateMarkush, Molecule[] expandedMarkush, Molecule targetForGraphSearch, boolean bestFit)
        throws SearchException, SupergraphException
    {
	    double lowestError = Double.MAX_VALUE;
	    SearchHit bestHit = null;
	    
	    // Up to 20 candidate hits are scored in best-fit mode; Markush targets and plain mode take
	    // only the first hit.
	    int hitsToTry = 20;
	    MolAligner bestAligner = null;
	    if(isMarkush) {
	    	hitsToTry = 1;
	    }
	    if(!bestFit){
	    	hitsToTry = 1;
	    }
    	// Every tried hit is consumed from the searcher, so candidates that are not chosen are not
    	// returned by later pulls.
    	for (int x = 0; x < hitsToTry; x++) {
    	    SearchHit hit = searcher.findNextHit();
	        if (hit == null) {
	        	break;
	        }
	        double error = 0;
	        MolAligner aligner;
    		rearrangeHitIfNeeded(hit, standOrder, isMarkush);
	        if (doEnumerateMarkush) {
                expandedMarkush[0] = expandMarkush(targetForGraphSearch, searcher.getMatchingQuery(), hit.getSingleHit());	        		
                hit.setSingleHit(expandedMarkushHit);
	            aligner = new MolAligner(template, expandedMarkush[0]);
                aligner.calculate(hit.getSingleHit());
                error = aligner.getError();
	        } else {
	            aligner = new MolAligner(template, targetForDisplay);	            
                aligner.calculate(hit.getSingleHit());
                error = aligner.getError();
	        }
        	// Using <= lets a later hit with an equal alignment error replace an earlier one.
        	if(error <= lowestError){
        		lowestError = error;
        		bestHit = hit;
                bestAligner = aligner;
        	}
		}
    	if(bestAligner != null) {
            // Only the best aligner applies its transformation, so the display target is rotated
            // once, for the chosen hit.
            bestAligner.align();                
    	}
    	return bestHit;
	}

	private static void rearrangeHitIfNeeded(SearchHit hit, int[] standOrder, boolean isMarkush) {
		// Markush hits index the supergraph directly and are left unchanged; plain hits index the
		// standardized copy and are mapped through standOrder, with negative entries kept. For
		// standOrder {2,0,1}, single hit [1,-1] becomes [0,-1].
		if (!isMarkush) {
		    int[] shit = hit.getSingleHit();
		    int[][] ghit = hit.getGroupHit();
		    int[] shitForOriginal = new int[shit.length];
		    int[][] ghitForOriginal = new int[shit.length][];
		    for (int y = 0; y < shit.length; y++) {
		        int index = shit[y];
		        if (index < 0) {
		            shitForOriginal[y] = index;
		            ghitForOriginal[y] = ghit[y];
		        } else {
		            shitForOriginal[y] = standOrder[index];
		            ghitForOriginal[y] = new int[ghit[y].length];
		            for (int x = 0; x < ghit[y].length; x++) {
		                int g = ghit[y][x];
		                if (g < 0) {
		                    ghitForOriginal[y][x] = g;
		                } else {
		                    ghitForOriginal[y][x] = standOrder[g];
		                }
		            }
		        }
		    }
		    hit.setSingleHit(shitForOriginal);
		    hit.setGroupHit(ghitForOriginal);
		}
	}

    private void removeUnusedDefinitions(Molecule mol, SearchHit hit) {
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) mol;
            // Collects every target atom index matched by any query atom group.
            HashSet<Integer> ind = new HashSet<Integer>();
            int[][] groupHit = hit.getGroupHit();
            for (int[] line : groupHit) {
                for (int index : line) {
                    ind.add(index);
                }
            }
            MolAtom[] atoms = rgmol.getAtomArray();
            HashMap<MolAtom, Integer> atomIndexes = new HashMap<MolAtom, Integer>(atoms.length * 2);
            for (int atomIndex = 0; atomIndex < atoms.length; atomIndex++) {
                atomIndexes.put(atoms[atomIndex], atomIndex);
            }
            // R-groups and their members are walked from the end, so removals do not shift indexes
            // that are still to be visited.
            for (int rgIndex = rgmol.getRgroupCount() - 1; rgIndex >= 0; rgIndex--) {
                for (int rmIndex = rgmol.getRgroupMemberCount(rgIndex) - 1; rmIndex >= 0; rmIndex--) {
                    Molecule rmmol = rgmol.getRgroupMember(rgIndex, rmIndex);
                    boolean unused = true;
                    atoms = rmmol.getAtomArray();
                    for (int atomIndex = 0; atomIndex < atoms.length; atomIndex++) {
                        // Member atoms missing from the root atom array give a null index, which
                        // never matches, so they count as unmatched.
                        if (ind.contains(atomIndexes.get(atoms[atomIndex]))) {
                            unused = false;
                        }
                    }
                    if (unused) {
                        // An unmatched member loses all atoms but its first, and that remaining
                        // atom is then removed through the R-group molecule.
                        for (int atomIndex = rmmol.getAtomCount() - 1; atomIndex > 0; atomIndex--) {
                            rmmol.removeAtom(atomIndex);
                        }
                        rgmol.removeAtom(rmmol.getAtom(0));
                    }
                }
            }
            CleanUtil.arrangeComponents(mol);
        }
    }

    /**
     * Requires mol to be a Supergraph, which initSearch ensures whenever Markush enumeration is
     * on.
     */
    private Molecule expandMarkush(Molecule mol, Molecule queryForGraphSearch, int[] hit) throws SupergraphException {
	    // expand supergraph and get new mapping
		boolean expandHomology = options.markushDisplayMode == 2;
		boolean deconvertHomologies = true;
        Molecule expanded = ((Supergraph) mol).expand(null, hit, null, expandHomology, deconvertHomologies);
        // Display mode 2 also expands homology groups, and the hit is remapped onto those expanded
        // atoms.
        if (expandHomology) {
            hit = HomologyExpansionUtil.expand(expanded, queryForGraphSearch, hit);	            
        }
        expandedMarkushHit = hit;
        // 2D clean of the expanded structure
  		expanded.clean(2, null);
	    return expanded;
	}

	private static boolean isGraphSearchNeeded(SearchOptions searchOptions, 
			HitColoringAndAlignmentOptions options)
    {
        int searchType = searchOptions.getSearchType();
        // A graph search runs only for search types 2, 3, 4, 6, 7 and 8, and only if a display
        // feature asks for one; alignment does not count for type 6.
        boolean searchModeAllowsIt = (searchType == 2  ||
				                        searchType == 6 ||
                                        searchType == 4 ||
                                        searchType == 7 ||
				                        searchType == 8 ||
				                        searchType == 3);
        boolean alignment = (searchType != 6 &&
                options.alignmentMode != 0);
        boolean needed = (options.coloring || alignment
                || options.isRemoveUnusedDefitions() || options.markushDisplayMode != 0);
        return searchModeAllowsIt && needed;
    }

    private void standardizeQuery(Molecule mol) throws SearchException {
        // Query standardization keeps explicit hydrogens by turning off the removeexplicith task.
        standardizer.setActiveGroup("query");
        standardizer.setInactiveTasks("removeexplicith");
        standardizer.standardize(mol);
    }

    private int[] standardizeTarget(Molecule mol) throws SearchException {
        standardizer.setActiveGroup("target");
        standardizer.clearInactiveTasks();
        // Atom index tracking lets getNewToOld return the map that rearrangeHitIfNeeded uses to
        // reach the original atom order.
        standardizer.setAtomIndexQuery(true);
        standardizer.standardize(mol);
        return standardizer.getNewToOld();
    }
    
    @Override
    public boolean isLicensed() {
    	return true;
    }
    
	@Override
	public void setLicenseEnvironment(String env) {
		licenseEnvironment  = env;
		
	}

}
