package beldetia.marvin.modules;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Finds the <b>Maximum Common Edge Subgraph (MCES)</b> of two
 * molecules: the largest common subgraph, measured in bonds, of the
 * molecules viewed as graphs.
 *  
 */
public class MCES implements Licensable {

	/**
	 * Default minimum number of bonds in an accepted component.
	 */
	public static final int DEFAULT_MIN_COMPONENT_SIZE = 5;


	/**
	 * Default seed of Random.
	 */
	public static final long DEFAULT_RANDOM_SEED = 308051301241514L;



	/*********************************************************************************
	 *                         Options related to the subgraph search                *
	 *********************************************************************************/

	public static enum SearchMode {
		/**
		 * FAST allows 100 restarts of the clique search, STANDARD 500 and EXHAUSTIVE 2000; all use
		 * 6 ECFP levels.
		 */
		FAST,
		STANDARD,
		EXHAUSTIVE
	};

	/**
	 * OPTIMAL means the clique reached the size bound, or a molecule had too few bonds for any
	 * component. FINISHED means the restart limit ended the clique search.
	 */
	public static enum TerminationCause {
		FINISHED,
		OPTIMAL,
		STEP_LIMIT,
		TIME_LIMIT
	};

	protected Molecule queryMol = null;
	protected Molecule targetMol = null;
	protected Molecule queryOrig = null;
	protected Molecule targetOrig = null;


	protected int minComponentSize = DEFAULT_MIN_COMPONENT_SIZE;

	protected boolean atomTypeMatch = true;
	protected boolean bondTypeMatch = true;
	protected boolean chargeMatch = false;
	protected boolean hybridizationMatch = false;
	protected boolean isotopeMatch = false;
	protected boolean atomMapMatch = false;

	protected boolean keepLargestComponent = false;

	/**
	 * Aromatization method enum value for {@link Molecule#aromatize(int) Molecule.aromatize()}.
	 * Set to <code>-1</code> to disable aromatization.
	 */
	protected int aromMode = 2;

	/**
	 * <code>FAST</code>, <code>STANDARD</code> and <code>EXHAUSTIVE</code> affect the
	 * maximum-clique-based search algorithm in various ways, and thereby the accuracy
	 * and running time.
	 */
	protected SearchMode searchMode = SearchMode.STANDARD;

	/**
	 * The default is -1; the value is passed to the clique search unchanged.
	 */
	protected int stepCountLimit = -1;

	/**
	 * Only a positive value limits the search.
	 */
	protected long timeLimit = -1;
	/**
	 * restartCountLimit, ecfpDiameter and ecfpPower are overwritten from searchMode at each
	 * search.
	 */
	protected int restartCountLimit;
	protected int ecfpDiameter;
	protected float ecfpPower;
	protected long randomSeed = DEFAULT_RANDOM_SEED;


	/*********************************************************************************
	 *                               Options (ended)                                 *
	 *********************************************************************************/


	/*********************************************************************************
	 *                                  Search results                               *
	 *********************************************************************************/

	protected long startTime;
	protected TerminationCause terminationCause;
	protected int atomCount;
	protected int bondCount;
	protected int componentCount;

	/**
	 * Forward arrays are indexed by query atoms or bonds and reverse arrays by target ones, with
	 * -1 for unmatched. All four are replaced at each search.
	 */
	protected int[] atomMap = null;
	protected int[] atomRevMap = null;
	protected int[] bondMap = null;
	protected int[] bondRevMap = null;


	/*********************************************************************************
	 *                              Others fields                                    *
	 *********************************************************************************/

	private String licenseEnvironment = "";

	//-----------------//
	//     METHODS     //
	//-----------------//
	

	/** 
	 * Checks the licence for MCES
	 */
	private void checkLicense() throws LicenseException {
		LicenseHandler.getInstance().checkLicense( "MCES", licenseEnvironment );
	}
	
	/**
	 * @return An indication of whether MCES is licensed
	 */
	public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed( "MCES", licenseEnvironment );
	}

	/** 
	 * Environment to check for licenses
	 * @param env An application environment
	 */
	public void setLicenseEnvironment( String env ) {
		licenseEnvironment = env;
	}

	/**
	 * Prepares a search in the given molecule as query and the other
	 * one as target.
	 *
	 * @param query The molecule to be used as query.
	 * @param target The molecule in which the query is
	 *               searched as substructure.
	 */
	public void setMolecules(Molecule query, Molecule target) {
		queryOrig = query;
		targetOrig = target;		
	}


	/**
	 * Sets the query molecule for the search.
	 *
	 * @param query The molecule to be used as query.
	 */
	public void setQueryMolecule(Molecule query) {
		queryOrig = query;
	}

        /**
         * Sets the target molecule for the search.
         *
         * @param target The molecule in which the query is
         *               searched as substructure.
         */

	public void setTargetMolecule(Molecule target) {
		targetOrig = target;
	}

	/**
	 * Gets query molecule.
	 *
	 * @return Query molecule.
	 */
	public Molecule getQueryMolecule() {
		return queryOrig;
	}


	/**
	 * Gets target molecule.
	 *
	 * @return Target molecule.
	 */
	public Molecule getTargetMolecule() {
		return targetOrig;
	}

	/**
	 * Aromatizes the query and target molecules using the
	 * default aromatization method (<code>2</code>) prior to the search.
	 */
	public void enableAromatization() {
		aromMode = 2;
	}

	/**
	 * Aromatizes the query and target molecules prior to the search.
	 * The parameter method is passed to <code>Molecule.aromatize()</code>.
	 *
	 * @param method An aromatization method is a <code>Molecule.AROM_XXX</code>
	 * integer constant (e.g. <code>Molecule.AROM_BASIC</code>).
	 */
	public void enableAromatization(int method) {
		aromMode = method;
	}

	/**
	 * Disables aromatization (enabled by default).
	 */
	public void disableAromatization() {
		aromMode = -1;
	}

	/**
	 * @return Returns the aromatization method.
	 */
	public int getAromatizationMethod() {
		return aromMode;
	}

	public void setSearchMode(SearchMode mode) {
		searchMode = mode;
	}

	public SearchMode getSearchMode() {
		return searchMode;
	}


	/**
	 * Sets the atom type matching mode for the search (which is yes, by default).
	 * The type of an atom is the combination of its atomic number and
	 * atom mass number. The mass number can be considered with {@link #setIsotopeMatch(boolean)}.
	 * Complex atoms are matched to each other depending on the contained set of atoms.
	 *
	 * @param match whether to consider atom types in the search
	 */
	public void setAtomTypeMatch(boolean match) {
		atomTypeMatch = match;
	}

	/**
	 * Sets the bond type matching mode for the search (which is yes, by default).
	 *
	 * @param match whether to consider bond types in the search
	 */
	public void setBondTypeMatch(boolean match) {
		bondTypeMatch = match;
	}

	/**
	 * Sets the atoms charge matching mode for the search (which is off by default).
	 *
	 * @param match for setting true or false
	 */
	public void setChargeMatch(boolean match) {
		chargeMatch = match;
	}

	/**
	 * Sets the atoms hybridization matching mode for the search (which is off by default).
	 *
	 * @param match whether to consider atom hybridization in the search
	 */
	public void setHybridizationMatch(boolean match) {
		hybridizationMatch = match;
	}

	/**
	 * Sets the isotope matching mode, off by default.
	 * It is only considered together with atom type matching.
	 *
	 * @param match whether to consider atom mass numbers in the search
	 */
	public void setIsotopeMatch(boolean match) {
		isotopeMatch = match;
	}

	/**
	 * Sets the atom-mapping matching mode, which means both the query and
	 * the target must contain atoms with the same atom-map value in the
	 * substructures. Disabled by default.
	 *
	 * @param match whether to consider atom map values in the search
	 */
	public void setAtomMapMatch(boolean match) {
		atomMapMatch = match;
	}

	/**
	 * Whether atom types a checked for equivalency in the search
	 *
	 * @return Boolean setting
	 */
	public boolean getAtomTypeMatch() {
		return atomTypeMatch;
	}

	/**
	 * Whether bond types a checked for equivalency in the search
	 *
	 * @return Boolean setting
	 */
	public boolean getBondTypeMatch() {
		return bondTypeMatch;
	}

	/**
	 * Returns the charge matching mode.
	 *
	 * @return Whether charges are matched
	 */
	public boolean getChargeMatch() {
		return chargeMatch;
	}

	/**
	 * Whether or not atoms are checked for hybridization when searching
	 *
	 * @return Boolean setting
	 */
	public boolean getHybridizationMatch() {
		return hybridizationMatch;
	}

	/**
	 * Whether or not atoms are checked for isotope when searching
	 *
	 * @return Boolean setting
	 */
	public boolean getIsotopeMatch() {
		return isotopeMatch;
	}

	/**
	 * Whether or not atoms are checked for atom map values when searching
	 *
	 * @return Boolean setting
	 */
	public boolean getAtomMapMatch() {
		return atomMapMatch;
	}

	/**
	 * Sets the size of the smallest (accepted) component in the MCES solution.
	 * Components with less than this number of edges are dropped from the result.
	 * By default, this value is {@link #DEFAULT_MIN_COMPONENT_SIZE}.
	 * 
	 * @param bondCount The minimal required edge count to consider a MCES as solution.
	 */
	public void setMinComponentSize(int bondCount) {
		minComponentSize = bondCount;
	}


	/**
	 * Returns the size of the smallest (accepted) component of the MCES solution.
	 * 
	 * @return The minimal required edge count of the solution MCES.
	 */
	public int getMinComponentSize() {
		return minComponentSize;
	}

	/**
	 * By default this option is set to false, meaning all components of the
	 * MCES having at least the minimum component size are kept. If it is true,
	 * then the MCES consists of only one component: the largest one.
	 * 
	 * @param keepLargest True for keeping only the largest component of the MCES.
	 */
	public void setKeepLargestComponent(boolean keepLargest) {
		keepLargestComponent = keepLargest;
	}


	public boolean getKeepLargestComponent() {
		return keepLargestComponent;
	}


	/**
	 * Sets the maximum number of steps in the search before termination.
	 *
	 * @param maxStepCount The maximum number of recursive calls the
	 *                     algorithm will make before terminating.
	 */
	public void setStepCountLimit(int maxStepCount) {
		stepCountLimit = maxStepCount;
	}


	/**
	 * Returns the maximum number of steps in the search
	 * before termination.
	 *
	 * @return The maximum number of recursive calls made before
	 *         terminating the search.
	 */
	public int getStepCountLimit() {
		return stepCountLimit;
	}


	/**
	 * Sets a time limit for the search, measured in milliseconds.
	 */
	public void setTimeLimit(long maxMilliseconds) {
		timeLimit = maxMilliseconds;
	}


	/**
	 * Returns the time limit set for the search, measured in milliseconds.
	 */
	public long getTimeLimit() {
		return timeLimit;
	}


	/**
	 * Sets the seed value for the random number generator.
	 *
	 * @param seed The seed value for the random number generator.
	 */
	public void setRandomSeed(long seed) {
		randomSeed = seed;
	}


	/**
	 * Return the seed value for the random number generator.
	 *
	 * @return The seed value.
	 */
	public long getRandomSeed() {
		return randomSeed;
	}


	/**
	 * Performs the search.
	 *
	 * @return <code>true</code> if an MCES is found.
	 */
	public boolean search() {
		// Throws before any work when MCES is not licensed. Both molecules must be set, since they
		// are dereferenced unconditionally.
		checkLicense();

		// aromatize clones so that the original molecules are left untouched
		if (aromMode > -1) {
			queryMol = queryOrig.cloneMolecule();
			targetMol = targetOrig.cloneMolecule();

			queryMol.aromatize(aromMode);
			targetMol.aromatize(aromMode);
		} else {
			// Without aromatization the working molecules are the caller's own objects, so
			// calcHybridization below runs on them.
			queryMol = queryOrig;
			targetMol = targetOrig;			
		}

		if (hybridizationMatch) {
			queryMol.calcHybridization();
			targetMol.calcHybridization();
		}
		
		findMCES();

		// true means at least one bond pair survived the component and atom-mapping filters.
		return bondCount > 0;
	}


	/**
	 * Returns the number of atoms matched in the MCES search.
	 *
	 * @return The number of atoms matched.
	 */
	public int getAtomCount() {
		return atomCount;
	}


	/**
	 * Returns the number of bonds matched in the MCES search.
	 *
	 * @return The number of bonds matched.
	 */
	public int getBondCount() {
		return bondCount;
	}


	/**
	 * Returns the number of connected components of edges matched in the MCES search.
	 *
	 * @return The number of connected components.
	 */
	public int getComponentCount() {
		return componentCount;
	}


	/**
	 * Returns an array of integers that represent the MCES in
	 * terms of the atoms in the target molecule. Its size is
	 * the number of atoms in the query molecule, indices are
	 * the indices of atoms in the query molecule. The value of
	 * an element is the index of the corresponding atom in the
	 * target molecule, or <code>-1</code> if there is no corresponding one.
	 * <code>getAtomReverseMapping()</code> implements the reversed operation.
	 *
	 * @return An array where value <i>i</i> is the target atom
	 *         that query atom <i>i</i> matches.
	 * @see #getAtomReverseMapping
	 */
	public int[] getAtomMapping() {
		return atomMap;
	}


	/**
	 * Returns an array of integers that represent the MCES in
	 * terms of the atoms in the query molecule. Its size is
	 * the number of atoms in the target molecule, indices are
	 * the indices of atoms in the target molecule. The value of
	 * an element is the index of the corresponding atom in the
	 * query molecule, or <code>-1</code> if there is no corresponding one.
	 * <code>getAtomMapping()</code> implements the reversed operation.
	 *
	 * @return An array where value <i>i</i> is the query atom
	 *         that target atom <i>i</i> matches.
	 * @see #getAtomMapping
	 */
	public int[] getAtomReverseMapping() {
		return atomRevMap;
	}


	/**
	 * Returns an array of integers that represent the MCES in
	 * terms of the bonds in the query molecule. Its size is
	 * the number of bonds in the query molecule, indices are
	 * the indices of bond in the query molecule. The value of
	 * an element is the index of the corresponding bond in the
	 * target molecule, or <code>-1</code> if there is no corresponding one.
	 * <code>getBondReverseMapping()</code> implements the reversed operation.
	 *
	 * @return An array where value <i>i</i> is the index of the
	 *         target bond that query bond <i>i</i> matches.
	 * @see #getBondReverseMapping
	 */
	public int[] getBondMapping() {
		return bondMap;
	}


	/**
	 * Returns an array of integers that represent the MCES in
	 * terms of the bonds in the target molecule. Its size is
	 * the number of bonds in the target molecule, indices are
	 * the indices of bond in the target molecule. The value of
	 * an element is the index of the corresponding bond in the
	 * query molecule, or <code>-1</code> if there is no corresponding one.
	 * <code>getBondMapping()</code> implements the reversed operation.
	 *
	 * @return An array where value <i>i</i> is the index of the
	 *         query bond that target bond <i>i</i> matches.
	 * @see #getBondMapping
	 */
	public int[] getBondReverseMapping() {
		return bondRevMap;
	}


	/**
	 * Returns the array of atoms in the query molecule that were
	 * matched in the MCES search.
	 *
	 * @return An array of atoms.
	 */
	public MolAtom[] getMatchedQueryAtoms() {
		// Sized by atomCount, which must equal the number of mapped entries. Valid only after
		// search().
		MolAtom[] array = new MolAtom[atomCount];
		int k = 0;
		for (int i = 0; i < atomMap.length; i++) {
			if (atomMap[i] > -1)
				array[k++] = queryOrig.getAtom(i);
		}
		return array;
	}


	/**
	 * Returns the array of bonds in the query molecule that were
	 * matched in the MCES search.
	 *
	 * @return An array of bonds.
	 */
	public MolBond[] getMatchedQueryBonds() {
		MolBond[] array = new MolBond[bondCount];
		int k = 0;
		for (int j = 0; j < bondMap.length; j++) {
			if (bondMap[j] > -1)
				array[k++] = queryOrig.getBond(j);
		}
		return array;
	}


	/**
	 * Returns the array of atoms in the target molecule that were
	 * matched in the MCES search.
	 *
	 * @return An array of atoms.
	 */
	public MolAtom[] getMatchedTargetAtoms() {
		MolAtom[] array = new MolAtom[atomCount];
		int k = 0;
		// Walks atomMap in query order, so entry k pairs with entry k of getMatchedQueryAtoms.
		for (int i = 0; i < atomMap.length; i++) {
			if (atomMap[i] > -1)
				array[k++] = targetOrig.getAtom(atomMap[i]);
		}
		return array;
	}


	/**
	 * Returns the array of bonds in the target molecule that
	 * were matched in the MCES search.
	 *
	 * @return An array of bonds.
	 */
	public MolBond[] getMatchedTargetBonds() {
		MolBond[] array = new MolBond[bondCount];
		int k = 0;
		// Walks bondMap in query order, so entry k pairs with entry k of getMatchedQueryBonds.
		for (int j = 0; j < bondMap.length; j++) {
			if (bondMap[j] > -1)
				array[k++] = targetOrig.getBond(bondMap[j]);
		}
		return array;
	}


	/**
	 * Returns the array of atoms in the query molecule that were not
	 * matched in the MCES search.
	 *
	 * @return An array of atoms.
	 */
	public MolAtom[] getUnmatchedQueryAtoms() {
		// Indices computed on the working molecules are applied to queryOrig and targetOrig, so
		// both must share atom and bond order.
		MolAtom[] array = new MolAtom[queryOrig.getAtomCount() - atomCount];
		int k = 0;
		for (int i = 0; i < atomMap.length; i++) {
			if (atomMap[i] == -1)
				array[k++] = queryOrig.getAtom(i);
		}
		return array;
	}


	/**
	 * Returns the array of bonds in the query molecule that were not
	 * matched in the MCES search.
	 *
	 * @return An array of bonds.
	 */
	public MolBond[] getUnmatchedQueryBonds() {
		MolBond[] array = new MolBond[queryOrig.getBondCount() - bondCount];
		int k = 0;
		for (int j = 0; j < bondMap.length; j++) {
			if (bondMap[j] == -1)
				array[k++] = queryOrig.getBond(j);
		}
		return array;
	}


	/**
	 * Returns the array of atoms in the target molecule that were not
	 * matched in the MCES search.
	 *
	 * @return An array of atoms.
	 */
	public MolAtom[] getUnmatchedTargetAtoms() {
		MolAtom[] array = new MolAtom[targetOrig.getAtomCount() - atomCount];
		int k = 0;
		for (int i = 0; i < atomRevMap.length; i++) {
			if (atomRevMap[i] == -1)
				array[k++] = targetOrig.getAtom(i);
		}
		return array;
	}


	/**
	 * Returns the array of bonds in the target molecule that were not
	 * matched in the MCES search.
	 *
	 * @return An array of bonds.
	 */
	public MolBond[] getUnmatchedTargetBonds() {
		MolBond[] array = new MolBond[targetOrig.getBondCount() - bondCount];
		int k = 0;
		for (int j = 0; j < bondRevMap.length; j++) {
			if (bondRevMap[j] == -1)
				array[k++] = targetOrig.getBond(j);
		}
		return array;
	}


	/**
	 * Returns the found MCES as a molecule, which is simply
	 * the unmatched target atoms and bonds removed from a clone of
	 * the target molecule.
	 *
	 * @return The MCES as a molecule
	 */
	public Molecule getAsMolecule() {
		Molecule mces = targetOrig.cloneMolecule();

		// Bonds go first, and both loops run from the highest index down, so each removal leaves
		// the indices still to be visited unchanged.
		for (int j = bondRevMap.length - 1; j >= 0; j--) {
			if (bondRevMap[j] == -1)
				mces.removeBond(j);
		}

		for (int i = atomRevMap.length - 1; i >= 0; i--) {
			if (atomRevMap[i] == -1)
				mces.removeAtom(i);
		}

		return mces;
	}


	/**
	 * Returns the cause of termination of the algorithm.
	 *
	 * @see TerminationCause
	 */
	public TerminationCause getTerminationCause() {
		return terminationCause;
	}


	//-----------------------//
	//     PRIVATE PART      //
	//-----------------------//

	/**
	 * Compares two atoms with the provided criteria.
	 *   
	 * @param queryAtom
	 * @param targetAtom
	 * @return true if the two atoms are equal by atom type and the related criteria.
	 */
	protected boolean matchAtoms(MolAtom queryAtom, MolAtom targetAtom) {

		if (atomTypeMatch) {
			int qa = queryAtom.getAtno();
			int ta = targetAtom.getAtno();
			// Values 128, 129, 131 and 132 are read as list, "not list", any and hetero, the same
			// values findMCES checks before exchanging roles.
			if (qa == 128) {
				// atom list: the target atom must be in the list
				int[] list = queryAtom.getList();
				boolean found = false;
				for (int a : list)
					if (a == ta) {
						found = true;
						break;
					}
				if (!found)
					return false;
			} else if (qa == 129) {
				// "not list" atom: the target atom must not be in the list
				int[] list = queryAtom.getList();
				for (int a : list)
					if (a == ta)
						return false;
			} else if (qa == 132) {
				// hetero atom: anything but hydrogen and carbon
				if (ta == 1 || ta == 6)
					return false;
			} else if (qa != 131 && qa != ta) {
				// 131 matches any atom
				return false;
			}

			if (isotopeMatch && queryAtom.getMassno() != targetAtom.getMassno())
				return false;
		}

		if (hybridizationMatch) {
			if (queryAtom.getHybridizationState() != targetAtom.getHybridizationState())
				return false;
		}

		if (chargeMatch) {
			if (queryAtom.getCharge() != targetAtom.getCharge())
				return false;
		}

		if (atomMapMatch) {
			// TODO: is there an atom map value for hydrogens?
			if (queryAtom.getAtomMap() != targetAtom.getAtomMap())
				return false;			
		}

		return true;
	}


	/**
	 * Compares two bonds with the provided criteria.
	 *   
	 * @param queryBond
	 * @param targetBond
	 * @return true if the two bonds are equal by bond type and the related criteria.
	 */
	protected boolean matchBonds(MolBond queryBond, MolBond targetBond) {

		// Bond type is checked first; after that, the endpoints may match in either orientation.
		if (bondTypeMatch && queryBond.getType() != targetBond.getType())
			return false;
		return matchAtoms(queryBond.getAtom1(), targetBond.getAtom1()) && 
				matchAtoms(queryBond.getAtom2(), targetBond.getAtom2()) ||
				matchAtoms(queryBond.getAtom1(), targetBond.getAtom2()) && 
				matchAtoms(queryBond.getAtom2(), targetBond.getAtom1());
	}

	/**
	 * Auxiliary class to hold the neighbour datas of
	 * an atom for sorting. 
	 */
	private static class LigandData implements Comparable {
		
		int bond;
		int id;

		public LigandData(int bond, int id) {
			
			this.bond = bond;
			this.id = id;
		}
		
		/**
		 * Bond types are ordered by subtraction, but ids are compared instead. Hash values span
		 * the whole int range, so their difference could overflow.
		 */
		public int compareTo(Object o) {
			LigandData other = (LigandData)o;

			if (this.bond != other.bond)
				return this.bond - other.bond;
			if (this.id != other.id)
				return this.id < other.id ? -1 : 1;
			return 0;
		}

	}
	
	/**
	 * Computes the ECFP_iter integer features of a molecule.
	 * An ECFP_iter feature of an atom generalizes the ECFP_iter-1
	 * features of that atom and its first neighbours.
	 * The first feature (ECFP_0) features of an atom are derived
	 * from some of the attributes of the atom (e.g. atomic number, atom hybridization).
	 * The connection topology of the molecule defines the graph in which the ECFPs are propagated.
	 *  
	 * @param mol The molecule data
	 * @param maxIter The number of iterations.
	 * 
	 * @return A two dimensional array with mol.getAtomCount() rows and 
	 * (maxIter + 1) columns. Each row represents an atom.
	 * Position 0 is the hash of the atom attributes and positions 1 to maxIter contain ECFP_1...ECFP_iter.
	 */
	protected int[][] computeECFP(Molecule mol, int maxIter) {
		
		// Each attribute is folded in by a multiply and then an xor, and int overflow simply
		// wraps. h starts at 0, so with every match flag off all ECFP_0 values are 0 and atoms
		// differ only by topology.
		int hashFactor = 691;

		int aCount = mol.getAtomCount();
		// Row i belongs to atom i of mol and column k holds ECFP_k; with level 6 there are 7
		// columns. indexOf must follow the same numbering as getAtom.
		int[][] features = new int[aCount][maxIter + 1];

		// ECFP_0
		for (int i = 0; i < aCount; i++) {
			MolAtom a = mol.getAtom(i);
			int h = 0;

			if (atomTypeMatch) {
				h *= hashFactor;
				h ^= a.getAtno();

				if (isotopeMatch) {
					h *= hashFactor;
					h ^= a.getMassno();
				}
			}
			if (hybridizationMatch) {
				h *= hashFactor;
				h ^= a.getHybridizationState();
			}
			if (chargeMatch) {
				h *= hashFactor;
				h ^= a.getCharge();
			}

			features[i][0] = h;
		}

		// ECFP_(i) for 0<i<=maxIter
		for (int iter = 1; iter <= maxIter; iter++) {

			for (int i = 0; i < aCount; i++) {
				MolAtom a = mol.getAtom(i);
				// Collect neighbour data
				LigandData[] ldata = new LigandData[a.getBondCount()];
				// Without bond type matching every bond contributes 1, so bond orders leave the
				// features unchanged.
				if (bondTypeMatch) {
					for (int j = 0; j != a.getBondCount(); j++) {
						MolBond nb = a.getBond(j);
						MolAtom na = a.getLigand(j);
						ldata[j] = new LigandData(nb.getType(), features[mol.indexOf(na)][iter - 1]);
					}					
				} else {
					for (int j = 0; j != a.getBondCount(); j++) {
						MolAtom na = a.getLigand(j);
						ldata[j] = new LigandData(1, features[mol.indexOf(na)][iter - 1]);
					}
				}

				// Order neighbour data to ensure same behaviour different ordering of ligands
				// (bt, feat) pairs are lexicographically ordered

				Arrays.sort(ldata);
				// The degree, the iteration number and the atom's own previous feature are folded
				// in before the sorted ligands.
				int h = ldata.length;
				h *= hashFactor;
				h ^= iter;			
				h *= hashFactor;
				h ^= features[i][iter - 1];
				for (int j = 0; j != ldata.length; j++) {
					h *= hashFactor;
					h ^= ldata[j].bond;
					h *= hashFactor;
					h ^= ldata[j].id;				
				}

				features[i][iter] = h;
			}
		}

		return features;
	}


	/**
	 * Node of the compatibility graph: a pair of bonds, one from each
	 * molecule, that may be mapped onto each other.
	 */
	protected static class MPNode {

		private MolBond b1;
		private MolBond b2;

		MPNode(MolBond b1, MolBond b2) {
			this.b1 = b1;
			this.b2 = b2;
		}

	}


	protected void findMCES() {

		startTime = System.currentTimeMillis();

		// query atom types (lists, "not lists", hetero, any) in the query prevent exchanging the molecules,
		// in the target they force it

		boolean canExchange = true;
		// In the node and edge tests the first argument of matchAtoms is an atom of mol1, and only
		// that argument's list, "not list", any and hetero values are interpreted. Such atoms in
		// the query forbid swapping roles; such atoms only in the target force the swap.
		for (int i = 0; i != queryMol.getAtomCount(); i++) {
			int z = queryMol.getAtom(i).getAtno();
			if (z == 128 || z == 129 ||
					z == 132 || z == 131) {
				canExchange = false;
				break;
			}
		}
		boolean exchangeMol = false;
		if (canExchange) {
			for (int i = 0; i != targetMol.getAtomCount(); i++) {
				int z = targetMol.getAtom(i).getAtno();
				if (z == 128 || z == 129 ||
						z == 132 || z == 131) {
					exchangeMol = true;
					break;
				}
			}
		}
		if (canExchange && !exchangeMol) {
			// Otherwise the smaller molecule becomes mol1, judged by atoms and then by bonds.
			// Equal sizes fall to an atom-by-atom comparison of atomic number, degree, then ligand
			// indices, so the choice is fixed for a given atom order. Molecules that compare equal
			// keep their roles.
			if (queryMol.getAtomCount() != targetMol.getAtomCount())
				exchangeMol = queryMol.getAtomCount() > targetMol.getAtomCount();
			else if (queryMol.getBondCount() == targetMol.getBondCount()) {
				// equal sizes: decide by comparing the atoms one by one
				for (int i = 0; i < queryMol.getAtomCount(); i++) {
					MolAtom qa = queryMol.getAtom(i);
					MolAtom ta = targetMol.getAtom(i);
					if (qa.getAtno() != ta.getAtno()) {
						exchangeMol = qa.getAtno() > ta.getAtno();
						break;
					} else if (qa.getBondCount() != ta.getBondCount()) {
						exchangeMol = qa.getBondCount() > ta.getBondCount();
						break;
					} else {
						// go through the atoms and compare their neighbour IDs
						// TODO: sort neighbourhoods for metric
						boolean diff = false;
						for (int j = 0; j != qa.getBondCount(); j++) {
							int qi = queryMol.indexOf(qa.getLigand(j));
							int ti = targetMol.indexOf(ta.getLigand(j));
							if (qi != ti) {
								exchangeMol = qi > ti;
								diff = true;
								break;
							}
						}
						if (diff) {
							break;
						}
					}
				}
			} else
				exchangeMol = queryMol.getBondCount() > targetMol.getBondCount();
		}


		// SUBGRAPH 
		// Set parameters depending on search mode
		
		// Restart count limits of MaxClique search
		switch (searchMode) {
		case FAST:
			restartCountLimit = 100;
			ecfpDiameter = 12; // 2*6
			break;
		case STANDARD:
			restartCountLimit = 500;
			ecfpDiameter = 12;
			break;
		case EXHAUSTIVE:
			restartCountLimit = 2000;
			ecfpDiameter = 12;
			break;
		default:
			break;
		}
				
		ecfpPower = 0.5f; // TODO: tune
		
		boolean deltaBasedRestart = false;
		// TODO: ecfpPower/ecfpDiameter/restartCountLimit
		int ecfpLevel = ecfpDiameter / 2;
		// Restart budget spread over the ECFP levels: STANDARD gives 500 * 0.5 / 6 = 41 per level,
		// FAST 100 * 0.5 / 6 = 8, EXHAUSTIVE 2000 * 0.5 / 6 = 166. The floor of 1 keeps penalties
		// from collapsing to zero for small budgets.
		int unitPenalty = Math.max(1, (int)(restartCountLimit*ecfpPower / ecfpLevel));
		

		// Initialize result fields
		atomCount = 0;
		atomMap = new int[queryMol.getAtomCount()];
		atomRevMap = new int[targetMol.getAtomCount()];
		Arrays.fill(atomMap, -1);
		Arrays.fill(atomRevMap, -1);
		bondCount = 0;
		bondMap = new int[queryMol.getBondCount()];
		bondRevMap = new int[targetMol.getBondCount()];
		Arrays.fill(bondMap, -1);
		Arrays.fill(bondRevMap, -1);
		componentCount = 0;

		Molecule mol1;
		Molecule mol2;
		if (exchangeMol) {
			mol1 = targetMol;
			mol2 = queryMol;
		} else {
			mol1 = queryMol;
			mol2 = targetMol;
		}
		int aCount1 = mol1.getAtomCount();
		int aCount2 = mol2.getAtomCount();
		int bCount1 = mol1.getBondCount();
		int bCount2 = mol2.getBondCount();

		// if either of the molecules has less bonds than the minimum required number
		if (Math.min(bCount1, bCount2) < Math.max(minComponentSize, 1)) {
			terminationCause = TerminationCause.OPTIMAL;
			return;
		}

		// Sort and count bond groups for the target
		// Two bonds are in the same group iff they would be identical regarding the used bond criteria
		ArrayList<MolBond> bondGroups = new ArrayList<MolBond>();
		ArrayList<Integer> bondGroupSizes = new ArrayList<Integer>();
		for (int j = 0; j < bCount2; j++) {
			MolBond tb = mol2.getBond(j);
			boolean found = false;
			// Each group is represented by its first target bond; a later bond joins the first
			// group whose representative it matches.
			for (int k = 0; k != bondGroups.size(); k++)
				if (matchBonds(tb, bondGroups.get(k))) {
					found = true;
					bondGroupSizes.set(k, new Integer(bondGroupSizes.get(k) + 1));
					break;
				}
			if (!found) {
				bondGroups.add(tb);
				bondGroupSizes.add(new Integer(1));
			}
		}
		int bondGroupCount = bondGroupSizes.size();
		// count matching bonds per group for the query
		int[] queryBondGroupSizes = new int[bondGroupCount];
		Arrays.fill(queryBondGroupSizes, 0);
		for (int i = 0; i < bCount1; i++) {
			MolBond qb = mol1.getBond(i);
			for (int k = 0; k != bondGroupCount; k++)
				if (matchBonds(qb, bondGroups.get(k)))
					queryBondGroupSizes[k]++;
		}
		// Compute the bound on bonds count using the number of bonds in each group
		int sizeLimit = 0;
		for (int k = 0; k != bondGroupCount; k++)
			sizeLimit += Math.min(bondGroupSizes.get(k), queryBondGroupSizes[k]);
		// sizeLimit bounds the clique, since no group can contribute more pairs than its smaller
		// side. For example, target groups of 6 and 2 bonds against 4 and 3 matching query bonds
		// give 4 + 2 = 6. A query bond counts in every group it matches, so the total is also
		// capped by the smaller bond count.
		sizeLimit = Math.min(sizeLimit, Math.min(bCount1, bCount2));
		
		// Compute ECFP features
		int[][] ecfpIds1 = computeECFP(mol1, ecfpLevel);
		int[][] ecfpIds2 = computeECFP(mol2, ecfpLevel);


		// Add matching bond pairs as nodes
		ArrayList<MPNode> mpNodes = new ArrayList<MPNode>();
		ArrayList<Integer> mpPenalties = new ArrayList<Integer>();
		for (int i = 0; i < bCount1; i++) {
			for (int j = 0; j < bCount2; j++) {
				MolBond b1 = mol1.getBond(i);
				MolBond b2 = mol2.getBond(j);

				// query/target edges must have the same type for an applicable mapping
				if (bondTypeMatch && b1.getType() != b2.getType())
					continue;
				
				// Compute ECFP penalty for consistency of the mappings of the two bonds for this node
				boolean match = false;
				int score1a = 0, score1b = 0, score2a = 0, score2b = 0;

				MolAtom u1 = b1.getAtom1();
				MolAtom v1 = b1.getAtom2();
				MolAtom u2 = b2.getAtom1();
				MolAtom v2 = b2.getAtom2();

				// Using direction 1
				if (matchAtoms(u1, u2) && matchAtoms(v1, v2)) {
					match = true;

					int ui1 = mol1.indexOf(u1);
					int vi1 = mol1.indexOf(v1);
					int ui2 = mol2.indexOf(u2);
					int vi2 = mol2.indexOf(v2);

					// highest k such that ecfpIds1[ui1][k] == ecfpIds2[ui2][k] 
					// and all ecfpIds1[ui1][l] == ecfpIds2[ui2][l] for all 0<=l<k
					for (int k = 0; k <= ecfpLevel && ecfpIds1[ui1][k] == ecfpIds2[ui2][k]; k++) {
						score1a = k;
					}
					for (int k = 0; k <= ecfpLevel && ecfpIds1[vi1][k] == ecfpIds2[vi2][k]; k++) {
						score1b = k;
					}
				}
				
				// Using direction 2
				u1 = b1.getAtom1();
				v1 = b1.getAtom2();
				u2 = b2.getAtom2();
				v2 = b2.getAtom1();
				if (matchAtoms(u1, u2) && matchAtoms(v1, v2)) {
					match = true;

					int ui1 = mol1.indexOf(u1);
					int vi1 = mol1.indexOf(v1);
					int ui2 = mol2.indexOf(u2);
					int vi2 = mol2.indexOf(v2);

					// highest k such that ecfpIds1[ui1][k] == ecfpIds2[ui2][k] 
					// and all ecfpIds1[ui1][l] == ecfpIds2[ui2][l] for all 0<=l<k
					for (int k = 0; k<= ecfpLevel && ecfpIds1[ui1][k] == ecfpIds2[ui2][k]; k++) {
						score2a = k;
					}
					for (int k = 0; k<= ecfpLevel && ecfpIds1[vi1][k] == ecfpIds2[vi2][k]; k++) {
						score2b = k;
					}
				}

				if (match) {
					mpNodes.add(new MPNode(b1, b2));
					// A pair scores by the orientation whose weaker endpoint agrees further. For
					// example, endpoint scores 3 and 5 one way and 4 and 4 the other give 4, a
					// penalty of -164 in STANDARD. A score of 0 covers both "only ECFP_0 agrees"
					// and "nothing agrees", and an orientation whose atoms do not match keeps its
					// scores at 0.
					int score = Math.max(Math.min(score1a, score1b), Math.min(score2a, score2b));
					// highest score = smallest penalty
					mpPenalties.add(new Integer(- score * unitPenalty));
				}
			}
		}

		// There are at most bCount1 * bCount2 nodes and an N x N matrix. For example, 50 bonds on
		// each side give up to 2500 nodes and 6.25 million entries.
		int N = mpNodes.size();
		boolean[][] mpGraph = new boolean[N][N];

		// An edge marks two bond pairs that can sit in one mapping, so a clique is a set of
		// mutually compatible pairs. Adjacency in only one molecule gives no edge. Pairwise
		// compatibility does not guarantee a consistent atom mapping, which is why the atom steps
		// below may still unmap bonds.
		for (int i = 0; i < N; i++) {
			MPNode x = mpNodes.get(i);
			for (int j = i + 1; j < N; j++) {
				MPNode y = mpNodes.get(j);

				// nodes sharing a bond cannot be in the same mapping
				if (x.b1 == y.b1 || x.b2 == y.b2) {
					mpGraph[i][j] = false;
					mpGraph[j][i] = false;

				} else {
					// join1 and join2 hold an atom shared by the two bonds in each molecule, or
					// null when the bonds do not touch.
					MolAtom join1 = null, join2 = null;

					if (x.b1.getAtom1() == y.b1.getAtom1() || x.b1.getAtom1() == y.b1.getAtom2())
						join1 = x.b1.getAtom1();
					if (x.b1.getAtom2() == y.b1.getAtom1() || x.b1.getAtom2() == y.b1.getAtom2())
						join1 = x.b1.getAtom2();

					if (x.b2.getAtom1() == y.b2.getAtom1() || x.b2.getAtom1() == y.b2.getAtom2())
						join2 = x.b2.getAtom1();
					if (x.b2.getAtom2() == y.b2.getAtom1() || x.b2.getAtom2() == y.b2.getAtom2())
						join2 = x.b2.getAtom2();

					// Connect if the bonds are adjacent in neither molecule,
					// or adjacent in both with matching common atoms
					mpGraph[i][j] = (join1 == null && join2 == null)
							|| (join1 != null && join2 != null && matchAtoms(join1, join2));
					mpGraph[j][i] = mpGraph[i][j];
				}
			}
		}

		// MCES SEARCH (using max clique algorithm)

		MaxClique mc = new MaxClique(mpGraph);

		mc.setDeltaBasedRestart(deltaBasedRestart);
		mc.setRestartCountLimit(restartCountLimit);
		mc.setStepCountLimit(stepCountLimit);
		if (timeLimit > 0) {
			// The limit counts from the start of findMCES, so preprocessing time is deducted. A
			// budget already spent becomes 0 rather than negative, and a non-positive timeLimit
			// sets no limit.
			long remTime = timeLimit - (System.currentTimeMillis() - startTime);
			mc.setTimeLimit(remTime > 0 ? remTime : 0);
		}
		mc.setSizeLimit(sizeLimit);

		mc.setPenalties(mpPenalties);

		MaxClique.TerminationCause mcStopCause = mc.search();
		boolean[] clique = mc.getClique();
		// deallocate auxiliaries of the search
		mc = null;
		mpGraph = null;
		switch (mcStopCause) {
		case SIZE_LIMIT:
			// with the maximum clique equal to sizeLimit, no better exists
			terminationCause = TerminationCause.OPTIMAL;
			break;
		case RESTART_LIMIT:
			terminationCause = TerminationCause.FINISHED;
			break;
		case STEP_LIMIT:
			terminationCause = TerminationCause.STEP_LIMIT;
			break;
		case TIME_LIMIT:
			terminationCause = TerminationCause.TIME_LIMIT;
			break;
		}

		if (exchangeMol) {
			bondCount = 0;
			for (int i = 0; i < N; i++) {
				if (clique[i]) {
					// After an exchange mol2 is the query, so b2 supplies the index. bondMap is
					// always indexed by query bonds and holds target bond indices.
					bondMap[mol2.indexOf(mpNodes.get(i).b2)] = mol1.indexOf(mpNodes.get(i).b1);
					bondCount++;
				}
			}
			// From here on mol1 is the query again, so the component and atom steps below run in
			// query orientation whether or not the roles were exchanged.
			mol1 = queryMol;
			mol2 = targetMol;
			aCount1 = mol1.getAtomCount();
			aCount2 = mol2.getAtomCount();
			bCount1 = mol1.getBondCount();
			bCount2 = mol2.getBondCount();
		} else {
			bondCount = 0;
			for (int i = 0; i < N; i++) {
				if (clique[i]) {
					bondMap[mol1.indexOf(mpNodes.get(i).b1)] = mol2.indexOf(mpNodes.get(i).b2);
					bondCount++;
				}
			}
		}

		if (bondCount == 0)
			return;

		// Leave only components larger than minimum component size
		int[] bondComp = new int[bCount1];
		Arrays.fill(bondComp, -1);
		// An atom is enqueued only when it claims a new bond, plus the start atom, so bCount1 + 1
		// slots suffice. qfront and qback restart at 0 for each component.
		MolAtom[] queue = new MolAtom[bCount1 + 1];
		int qfront = 0;
		int qback = 0;
		for (int k = 0; k < bCount1; k++) {
			if (bondMap[k] != -1 && bondComp[k] == -1) {
				qback = 0;
				qfront = 0;
				// breadth-first search over mapped bonds starting from an endpoint of bond k
				queue[qback++] = mol1.getBond(k).getAtom1();
				while (qfront < qback) {
					MolAtom a = queue[qfront++];
					for (int j = 0; j < a.getBondCount(); j++) {
						int bi = mol1.indexOf(a.getBond(j));
						if (bondMap[bi] != -1 && bondComp[bi] == -1) {
							// Components are numbered 0, 1, ... in order of their lowest bond
							// index.
							bondComp[bi] = componentCount;
							queue[qback++] = a.getLigand(j);
						}
					}
				}
				componentCount++;
			}
		}

		int[] compSize = new int[componentCount];
		Arrays.fill(compSize, 0);
		for (int i = 0; i < bondComp.length; i++) {
			if (bondComp[i] > -1)
				compSize[bondComp[i]]++;
		}

		// A single component goes to the else branch, which still drops it if it is below the
		// minimum.
		if (keepLargestComponent && componentCount > 1) {
			int max = 0;
			// On ties the lowest-numbered component wins, since only a strictly larger size
			// replaces max.
			for (int i = 1; i < compSize.length; i++) {
				if (compSize[i] > compSize[max])
					max = i;
			}
			// all components must be removed
			if (compSize[max] < minComponentSize) {
				// atomMap and bondRevMap are still all -1 here, so clearing bondMap empties the
				// result.
				for (int j = 0; j < bondMap.length; j++)
					bondMap[j] = -1;
				bondCount = 0;
				componentCount = 0;
				return;
			}
			// keep only the largest component
			for (int j = 0; j < bondMap.length; j++) {
				if (bondMap[j] > -1 && bondComp[j] != max) {
					bondMap[j] = -1;
					bondCount--;
				}
			}
			componentCount = 1;

		} else {
			// componentCount ends as the number of surviving components.
			for (int c = 0; c < compSize.length; c++)
				if (compSize[c] < minComponentSize)
					componentCount--;
			for (int j = 0; j < bondMap.length; j++) {
				// delete the edge only if its component has less edges than the minimum required
				if (bondMap[j] > -1 && compSize[bondComp[j]] < minComponentSize) {
					bondMap[j] = -1;
					bondCount--;
				}
			}
		}

		if (bondCount == 0)
			return;

		// Map all atoms of the mapped bonds

		// First map atoms incident to at least two mapped bonds to the common endpoint of the target bonds
		ArrayList<MolBond> matchedBonds = new ArrayList<MolBond>();
		for (int i = 0; i < aCount1; i++) {
			MolAtom a = mol1.getAtom(i);
			matchedBonds.clear();
			for (int j = 0; j < a.getBondCount(); j++) {
				MolBond b = a.getBond(j);
				if (bondMap[mol1.indexOf(b)] > -1)
					matchedBonds.add(b);
			}
			if (matchedBonds.size() >= 2) {
				// Two mapped incident bonds must have incident endpoints mapped together
				MolBond b1 = matchedBonds.get(0);
				MolBond b2 = matchedBonds.get(1);
				MolBond tb1 = mol2.getBond(bondMap[mol1.indexOf(b1)]);
				MolBond tb2 = mol2.getBond(bondMap[mol1.indexOf(b2)]);
				// The clique edge between these two pairs requires tb1 and tb2 to share an atom.
				// If tb1's first atom is not on tb2, the shared atom is tb1's second. Only the
				// first two mapped bonds are examined here; the rest are handled by the loop
				// below.
				int ti = (tb1.getAtom1() != tb2.getAtom1()) && (tb1.getAtom1() != tb2.getAtom2()) ?
						mol2.indexOf(tb1.getAtom2()) : mol2.indexOf(tb1.getAtom1());
				if (atomRevMap[ti] == -1) {
					atomMap[i] = ti;
					atomRevMap[ti] = i;
					atomCount++;
				} else {
					// if the endpoint of "a" is already mapped, then one of the mapped incident bonds
					// must be unmapped (by setting bondMap[] = -1)
					if (atomMap[mol1.indexOf(b1.getOtherAtom(a))] == -1) {
						bondMap[mol1.indexOf(b1)] = -1;
						bondCount--;
					} else {
						bondMap[mol1.indexOf(b2)] = -1;
						bondCount--;
					}
				}
			}
		}

		// map the endpoints of the remaining mapped bonds consistently:
		// - if neither endpoint is mapped, map both
		// - if one endpoint is mapped, map the other one accordingly, else unmap the bond

		for (int j = 0; j < bCount1; j++) {
			if (bondMap[j] != -1) {
				MolBond b = mol1.getBond(j);
				int u = mol1.indexOf(b.getAtom1());
				int v = mol1.indexOf(b.getAtom2());
				if (atomMap[u] != -1 && atomMap[v] != -1)
					continue;

				MolBond tb = mol2.getBond(bondMap[j]);
				int tu = mol2.indexOf(tb.getAtom1());
				int tv = mol2.indexOf(tb.getAtom2());

				if (atomMap[u] == -1 && atomMap[v] == -1) {
					// Orientation is decided by matching the first atoms; if they do not match,
					// the crosswise orientation is taken.
					if (matchAtoms(b.getAtom1(), tb.getAtom1())) {
						atomMap[u] = tu;
						atomMap[v] = tv;
						atomRevMap[tu] = u;
						atomRevMap[tv] = v;
					} else {
						atomMap[u] = tv;
						atomMap[v] = tu;
						atomRevMap[tu] = v;
						atomRevMap[tv] = u;
					}
					atomCount += 2;
				} else if (atomMap[v] == -1) {
					// With one end fixed, the other end must go to the remaining atom of the
					// target bond. If the fixed end maps to neither target atom, the bond is
					// unmapped.
					if (atomMap[u] == tu) {
						atomMap[v] = tv;
						atomRevMap[tv] = v;
						atomCount++;
					} else if (atomMap[u] == tv) {
						atomMap[v] = tu;
						atomRevMap[tu] = v;
						atomCount++;
					} else {
						bondMap[j] = -1;
						bondCount--;
					}
				} else {
					if (atomMap[v] == tu) {
						atomMap[u] = tv;
						atomRevMap[tv] = u;
						atomCount++;
					} else if (atomMap[v] == tv) {
						atomMap[u] = tu;
						atomRevMap[tu] = u;
						atomCount++;
					} else {
						bondMap[j] = -1;
						bondCount--;
					}					
				}
			}
		}

		// Map all the target bonds that correspond to a query bond
		for (int j = 0; j != bondMap.length; j++) {
			// bondRevMap is filled last, so it holds only bonds that survived every unmapping
			// step.
			if (bondMap[j] > -1)
				bondRevMap[bondMap[j]] = j;
		}
	}

}
