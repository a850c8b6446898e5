package beldetia.struc.gearch;

import beldetia.core.calculations.GraphInvariants;
import beldetia.core.calculations.SSSR;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.List;

/**
* Contains cached search information (graph invariants, rings, connected components)
* of a {@link MoleculeGraph}. Note that {@link MoleculeGraphGearch} has child classes like {@link MoleculeGearch}.
*/
public class MoleculeGraphGearch extends SmoleculeGearch {

	private MoleculeGraph molecule; // for calculation only

	private transient GraphInvariants grinvModule = null;

	transient protected int[] grinv;

	protected int grinvOptions;

	transient protected int nGrinv;

	public MoleculeGraphGearch (MoleculeGraph mol) { 
		super(mol.smol());
		molecule = mol;
		grinv = null;
		grinvOptions = mol.getGrinvOptions();
		nGrinv = 0;
	}

	public MoleculeGraphGearch (MoleculeGraphGearch gea, MoleculeGraph mol, boolean mapping) {
		super(gea, mol.smol(), mapping);
		molecule = mol;		
		
		// Deep copy of the invariants so the two objects do not share one cache array.
		if (gea.grinv != null) {
			grinv = new int[gea.grinv.length];
			System.arraycopy(gea.grinv, 0, grinv, 0, gea.grinv.length);
		}
		else
			grinv = null;

		grinvOptions = gea.grinvOptions;
		nGrinv = gea.nGrinv;
	}
	
	/** Returns the SSSR rings. */

	public final int[][] getSSSR() {
		if (sssr==null) {
			regenSSSR();
		} 
		return sssr;
	}

	/** Returns the CSSR rings. */
    
    public final int[][] getCSSR() {
		if (cssr==null) {
	    	regenCSSR();			
			// regenCSSR already sets cssr; this reads the same rings a second time.
			cssr = sssrModule.getRings();
		}
	return cssr;
	}

	protected synchronized void regenCSSR() {
		if (sssrModule == null) {
	    	sssrModule = new SSSR();
		}
		sssrModule.setGraph(molecule.smol());
		sssrModule.startRingSearch( true );
		cssr = sssrModule.getRings();		
	}

	/** SSSR rings as BONDs. */
	public final int[][] getSSSRBonds() {
        // Recalculates every time, unlike getSSSR, which uses the cached rings.
        regenSSSR();			
	return sssrModule.getBondIndexes();
	}
	
	/** Search for Index of ALL RINGS
	* @return: array with Id, eg.:  
	* 		Atom Idx --> Ring Id1.. Ring Id2..	
	*			0	-->	0.. 1.. 55.. 
	*			1	--> ....
	**/
	public int[][] getSSSRIdxesForAtoms(){
		// Cached after the first call; clearResults resets it to null.
		if (sssr2idx!=null) return sssr2idx; // if this the second call and sssr2Idxes are already calculated //
		
		if (sssr==null) 
			sssr = getSSSR();

		int sssrl = sssr.length; // numbers of Rings
		int nc = molecule.getAtomCount();// No of Atoms
		
		sssr2idx = new int[nc][];
		// Used first to count rings per atom and then as a write cursor for each atom's row.
		int[] rl = new int[nc]; // E.g: rl = [ 0, 0, 0, 0, ....n]

		// count the rings containing each atom
		for (int i=0;i<sssrl;i++){
			int[] r = sssr[i]; // Ring/Circuit No
			int ringl = r.length; // no. of Atoms in Ring/Circuit

			for(int j = 0; j<ringl;j++){
				int idx = r[j]; // what Atom is in the sssr
				rl[idx] = rl[idx] + 1;
			}
		}
		// allocate the ring index array of each atom
		for(int i = 0; i<nc;i++){
			// Each row is sized exactly to its count; rl is then set back to zero for the fill
			// pass.
			sssr2idx[i] = new int[rl[i]];
			rl[i] = 0;
		}
		
		for (int i=0;i<sssrl;i++){
			int[] r = sssr[i];
			int ringl = r.length;
			
			for(int j = 0; j<ringl;j++){
				int idx = r[j]; // the Atom Index
				sssr2idx[idx][rl[idx]] = i; // RING ID(s) = "i"
				rl[idx]= rl[idx]+1;
			}
		}
		//rl does not have meaning anymore
		return sssr2idx;		
	}

	
	/** Returns with the bond set of SSSR rings. */	
	public int[] getSSSRBondSet(){
		regenSSSR();
		return sssrModule.getBondSetInt();
	}

	/** Returns with the bond set of SSSR rings as bits in longs (cached). */
	public long[] getSSSRBondSetInLong(){	
		if (sssrBondSetInLong==null) {
		regenSSSR();
		sssrBondSetInLong = sssrModule.getBondSet();	
		}	
		return sssrBondSetInLong;
	}	
	
		
	// Atom Idx --> SmallestRing Size
	public int[] getSmallestRingSizeForIdx(){
		if (sssrl2idx!=null) return sssrl2idx;
		
		if (sssr==null) sssr = getSSSR();	
		sssrl2idx = new int[molecule.getAtomCount()];
		int sssrl = sssr.length;
		for(int i=0; i<sssrl; i++) {
			int[] r = sssr[i]; // a ring
			int rl = r.length; // number of ring members
			for(int j=0; j<rl; j++) {
				int  idx = r[j];  // atom index
				// Zero means "not set yet", so the first ring always wins and later rings replace
				// it only if smaller.
				sssrl2idx[idx] = (sssrl2idx[idx]==0||sssrl2idx[idx]>rl)? rl : sssrl2idx[idx];
			}
		}	
		// smallest ring size //
		// zero if the atom is in no ring //
		return sssrl2idx;
	}

 	public boolean isRingBond (int bidx) {
		if (sssrModule == null || this.sssrBondSetInLong == null) {
			getSSSRBondSetInLong();
		}

		// Bits are stored most significant first. Example: bond 0 is bit 63 of word 0, and bond 65
		// is bit 62 of word 1.
		return (sssrBondSetInLong[bidx/64] & (1L << (64 - 1 - (bidx%64)))) != 0;
	}

	/** 
	* @return the molecule graph for which the graph invariants are calculated
	*/
	protected MoleculeGraph getMoleculeGraphForGrinv() {
	    return molecule;
	}

    @Override
    public final synchronized int getGrinv(int[] gi, int graphInvControl) {
		MoleculeGraph mol = getMoleculeGraphForGrinv();
		
		// The cache is used only when the option bits in mask 0x27 match; other bits do not decide
		// a cache hit.
		if(grinv != null && (grinvOptions&0x27) == (graphInvControl&0x27)) {
	    	if (gi!=null) {
				// The caller's array must have room for at least grinv.length entries.
				System.arraycopy(grinv, 0, gi, 0, grinv.length);			
	    	}
			return nGrinv;
		}

		if (gi == null) {
			gi = new int[mol.getAtomCount()];
		}
		GraphInvariants gm = getGrinvModule();
		Object[] args = new Object[]{mol, gi, new Integer(graphInvControl)};		
		int grinvNum = gm.calculate(mol, gi, graphInvControl);		
	// cache preparing
		if ((graphInvControl&8)==0) { // only if caching is not inhibited
	    	if (grinv == null) {
				grinv = new int[mol.getAtomCount()];
	    	}
			// The stored array holds one entry per atom of the graph given by
			// getMoleculeGraphForGrinv, which a subclass may change.
			System.arraycopy(gi, 0, grinv, 0, grinv.length);			
			grinvOptions = graphInvControl;
			nGrinv = grinvNum;
		}
	// end cache
		return grinvNum;

    }
        
	public final int[] getGrinv() {
	
		if (this.grinv == null) {
		    // Fills the cache unless grinvOptions has bit 8 set, in which case null is returned.
		    getGrinv(null, grinvOptions);			
		}
	  return this.grinv;
		
	}
		
    /** Removes all stored values */
    public void clearResults() {
		for ( int i=0; i<connComps.length; i++)
			connComps[i] = null;

		grinv = null;

		nGrinv = 0;
		
		sssr = null;
		cssr = null;
		sssrBondSetInLong = null;
		
		sssrl2idx	= null;
		sssr2idx	= null;

    }		

	/**
	 * Copy the cache.
	 * @return the cache in an object
	 * @see #restoreCache(Object)
	 */
    public final Object saveCache() {
		List<Object> list = new ArrayList<>();
		saveCache(list);
		return list;
    }

	/**
	 * Copy the cache from savedCache to this object.
	 *
	 * @param savedCache previously saved cache
	 * @see #saveCache()
	 */
    public final void restoreCache(Object savedCache) {
	List<Object> l = (List) savedCache;
	restoreCache(l);
    }
	
	/**
	 * The order here must match restoreCache exactly: components, invariants, count, SSSR, CSSR,
	 * bond set.
	 */
	protected void saveCache(List<Object> list) {

		for ( int i=0; i<connComps.length; i++)
			list.add(connComps[i]);

		list.add(grinv);		
		list.add(new Integer(nGrinv));

		list.add(sssr);
		list.add(cssr);
		list.add(sssrBondSetInLong);
				
	}

	/**
	 * Returns the number of entries used so a subclass can read its own entries after these.
	 */
	protected int restoreCache(List<Object> list) {

		int k = 0;
		
		for ( int i=0; i<connComps.length; i++)
	    	connComps[i] = (ConnectedComponents)list.get(k++);

		grinv = (int[])list.get(k++);
		nGrinv = ((Integer)list.get(k++)).intValue();

		sssr = (int[][])list.get(k++);
		cssr = (int[][])list.get(k++);
		sssrBondSetInLong = (long[])list.get(k++);

		return k;
	}

    protected boolean isGrinvCCValid() {
        return true;
    }	
	
	/** Resets the cached graph invariants. */
	@Override
	public void resetGrinv() {
		super.resetGrinv();
		grinv = null;
		nGrinv = 0;
	}
	

 /** Copies the cached graph invariant fields to the given object. */
 public void clonelesscopy(MoleculeGraphGearch copy) {
    copy.grinv 					= grinv;
	copy.nGrinv 				= nGrinv;  
    copy.grinvOptions 			= grinvOptions;
 }


	public void setGrinvOptions(int opts) {
	    grinvOptions = opts;
	}

	public int getGrinvOptions(){
		return grinvOptions;
	}

    private GraphInvariants getGrinvModule() {
        GraphInvariants m = grinvModule;
        if (m == null) {
	    	m = new GraphInvariants();
	    	grinvModule = m;
        }
        return m;
    }

	/**
	 * For internal use! Every {@link MoleculeGraphGearch}-descendant class should Override this method to prevent
	 * incorrect cloningprocess. Child classes of {@link MoleculeGraph} have dedicated {@link MoleculeGraphGearch}
	 * descendant classes, otherwise the instance of the default case is {@link MoleculeGraphGearch}.
	 *
	 * @param copy - the new MoleculeGraph instance which has to correspond with the new {@link MoleculeGraphGearch} instance
	 * @param mapping - passed on to the copy constructor
	 * @return a prototype for cloning
	 */
    public MoleculeGraphGearch cloneMoleculeGraphGearch(MoleculeGraph copy, boolean mapping) {
    	return new MoleculeGraphGearch(this, copy, mapping);
	}

	/**
	 * Clears the calculated fields selected by the options (all of them if 0).
	 */
	public void clear(int options){
		for ( int i=0; i<connComps.length; i++)
			connComps[i] = null;

		// Option 0 clears everything; bit 4 selects the invariants and bit 0x10 the ring data.
		if(options == 0 || (options&4) != 0) {
	    	grinvModule = null;
	    	grinv = null;
	    	nGrinv = 0;
		}

		if(options == 0 || (options&0x10) != 0) {
	    	sssrModule = null;
			sssrBondSetInLong = null;
			sssr = null;
			cssr = null;
			sssrl2idx = null;
			sssr2idx = null;
		}

    }

    /**
     * Merges the connected components of two atoms for the given fragmentation type.
     * @return the new component ID, or -1 if nothing was merged
     */
    public int mergeFrags(int ai1, int ai2, int fragmentationType) {
		// -1 stands for an atom that was not found, so nothing is merged.
		if (ai1 == -1 || ai2 == -1) {
		    return-1;
		}
		int connCompid1 = connComps[fragmentationType].getCC(ai1);
		int connCompid2 = connComps[fragmentationType].getCC(ai2);
		if (connCompid1 != connCompid2) {
		    // Component IDs above the merged one shift down, so IDs held by a caller from before
		    // this call may no longer be valid.
		    return connComps[fragmentationType].mergeFrags(connCompid1, connCompid2);
		}
		return- 1;
    }

}
