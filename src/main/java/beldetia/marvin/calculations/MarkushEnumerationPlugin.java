/*
 * Turns a generic (Markush) molecule into a calculator result that either only counts the
 * structures it expands to or generates them, in order or at random. setParameters fixes the mode
 * and options. setInputMolecule then configures the factory, builds the enumerator (not in
 * count-only mode) and gives the counter the same atom indexes. run computes the count and the
 * capped count that later retrieval obeys. Structures come out through getNextStructure,
 * getStructures or the ResultSource/ResultIterator pair, and every one of these advances the same
 * enumerator field.
 */
package beldetia.marvin.calculations;

import beldetia.enumeration.ExpansionCounter;
import beldetia.enumeration.ExpansionException;
import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.util.MolFilter;
import beldetia.util.StringUtil;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

public class MarkushEnumerationPlugin extends CalculatorPlugin {
	/**
	 * getRemark returns this outside count-only mode when the counter overflowed and no maximum
	 * was set, which leaves both structureCount and limitedStructureCount at -1.
	 */
	private static final String WARNING =
	"The number of enumerated structures >=  2^63\n" +
	"(arithmetical overflow, only 100 000 will be generated)";
	
	/**
	 * COUNT builds no enumerator and only counts; ENUMERATE walks the expansions; RANDOM asks the
	 * factory for random output and replaces the count with the requested number in run.
	 */
	private static final int COUNT = 0;               
    private static final int ENUMERATE = 1;
    private static final int RANDOM = 2;
    
    // Count mode
    private static final int SMALL     = 0;
	/**
	 * Picks what getResult returns for the "count" type: SMALL a Long from run, LARGE a
	 * BigInteger, MAGNITUDE an Integer, STRING the text from getLibrarySizeString.
	 */
	private static final int LARGE     = 1;
	private static final int MAGNITUDE = 2;
	private static final int STRING    = 3;
    
	public static final MolFilter FILTER_VALENCE = MarkushEnumeratorFactory.FILTER_VALENCE;
    
	// coloring styles
	public static final int COLORING_NONE      = 0;
	/**
	 * These are bits, so setParameters can OR them: SCAFFOLD|RGROUPS = 1|2 = 3 = COLORING_ALL; any
	 * nonzero value makes isCleanNeeded false.
	 */
	public static final int COLORING_SCAFFOLD  = 1 << 0;
	public static final int COLORING_RGROUPS   = 1 << 1;
	public static final int COLORING_ALL       = COLORING_SCAFFOLD | COLORING_RGROUPS;
    
	////////////////////// InnerClass ResultIterator   ///////////////////////////
	// Implements Iterator to handle enumeration results //
	/////////////////////////////////////////////////////////////////////////////
	private class ResultIterator implements Iterator {
		/**
		 * The plugin's own enumerator, so this iterator shares its position with getNextStructure
		 * and getStructures.
		 */
		private MolEnumerator enumerator = null;
        
		public ResultIterator(MolEnumerator enumerator) {
			this.enumerator = enumerator;
		}
        
		public boolean hasNext() {
			return enumerator.hasMoreElements();
		}
		public Object next() {
			// Returns null instead of throwing once the enumerator is exhausted; it has no count
			// limit of its own, since ResultSource is given maxCount.
			return hasNext() ? getDocument(enumerator.nextElement()) : null;
		}
		public void remove() throws UnsupportedOperationException {
			throw new UnsupportedOperationException("Element removal is not supported.");
		}
	}
    
	///////////////////////// InnerClass ResultSource   /////////////////////////
	// Extends PluginMDocSource to show labels of the enumerated molecules    //
	////////////////////////////////////////////////////////////////////////////
	private class ResultSource extends PluginMDocSource {
		/**
		 * When set, each label gets the molecule's "Markush code" property appended.
		 */
		private boolean codeNeeded = false;
        
		public ResultSource(Iterator iterator, int maxCount, boolean codeNeeded) {
			super(iterator, maxCount);
			this.codeNeeded = codeNeeded;
		}
        
		public String getDocLabel(int k, MDocument doc) {
			// Four spaces separate the base label from the code, e.g. base label "3" becomes "3
			// " followed by the code.
			String label = super.getDocLabel(k, doc);
			if (codeNeeded) {
				label += "    " + (((Molecule)doc.getMainMoleculeGraph()).
                    getProperty("Markush code"));
			}
			return label;
		}
	} //ResultSource class
    
    
	/////////////////////////////////////////////////////////////////////////////
	//                             M e m b e r s                               //
	//                             -------------                               //
	/////////////////////////////////////////////////////////////////////////////
	private MarkushEnumeratorFactory factory                    = new MarkushEnumeratorFactory();
	/**
	 * Used in every mode, so its license and homology setting are kept in step with the
	 * enumerator's.
	 */
	private ExpansionCounter         counter                    = new ExpansionCounter();
	
	/**
	 * Created only by setInputMolecule when calctype is not COUNT; run, hasMoreStructures and
	 * getResultSource all read it.
	 */
	private MolEnumerator enumerator                    = null;
	private MolFilter     filter                        = null;    
	/**
	 * Zero-based atom indexes from the "atoms" parameter; null means the selected atoms of the
	 * input are used instead.
	 */
	private int[]         enumIndexes                   = null;
	/**
	 * -1 means no limit for ENUMERATE; in RANDOM mode it is the number of structures to produce.
	 */
	private long          maxStructureCount             = -1;
	/**
	 * -1 marks an arithmetic overflow in the counter; in RANDOM mode run overwrites it with
	 * maxStructureCount.
	 */
	private long          structureCount                = 0;
	/**
	 * The count actually handed out, derived by setLimitedStructureCount and clamped to int range.
	 */
	private int           limitedStructureCount         = 0;
    
	private int           countMode                     = SMALL;
	private int           calctype                      = ENUMERATE;

	private boolean enumHomology = true;
    
	/**
	 * Cache filled by the first getStructures call after run; run sets it back to null.
	 */
	private Molecule[] structures                       = null;
    
	/**
	 * True when the indexes came from the atom selection; getResultMolecule then uses a different
	 * property name.
	 */
	private boolean hasSelectedAtoms                    = false;
    private boolean enumCodeNeeded                      = false;
    private String  structureID                         = null;
    private boolean alignScaffold                       = false;
    private int     coloring                            = COLORING_NONE;
    
	private static String[] TYPE_RANGE   = {"structures", "count", "allcount"};
	private Object[]        types        = {"structures"};
	/**
	 * Structures handed out since run; hasMoreStructures compares it with the cap.
	 */
	private int currentCount = 0;
    
	//////////////////////////////////////////////////////////
	//             General Methods                          //
	// ---------------                                      //
	//                                                      //
	//////////////////////////////////////////////////////////
	public boolean isLicensed() {
		// A missing enumerator (count-only mode, or before any input) does not block the license
		// check.
		return counter.isLicensed() && (enumerator == null || enumerator.isLicensed());
	}
    
	public void setLicenseEnvironment(final String env) {
		super.setLicenseEnvironment(env);
		// Enumerators created later get licenseEnvironment in setInputMolecule, so this call and
		// setInputMolecule may come in either order.
		counter.setLicenseEnvironment(env);
		if (enumerator != null) {
			enumerator.setLicenseEnvironment(env);
		}
	}
	public String getProductName() {
		return "Markush Enumeration Plugin";
	}

	public boolean handlesMultiFragmentMolecules() {
		return true;
	}
    
	/**
	 * The count-only branch leaves max, code, structure ID, coloring and alignment as earlier
	 * calls set them; both branches set homology, the filter and the atom indexes.
	 */
	public void setParameters(Properties params) throws PluginException {
		// Reset on every call so a type list from an earlier call does not carry over.
		types = new Object[] {"structures"};
		if ("countonly".equals(params.getProperty("calctype"))) {
            calctype = COUNT;
            types[0] = "count";
            String mode = params.getProperty("mode");
            // A missing or unknown mode falls back to SMALL.
            countMode = SMALL;
            if      ("large".equalsIgnoreCase(mode))     countMode = LARGE;
            else if ("magnitude".equalsIgnoreCase(mode)) countMode = MAGNITUDE;
            else if ("string".equalsIgnoreCase(mode))    countMode = STRING;
        }
        else {
            String chtypes = params.getProperty("type");
            if (chtypes!=null) {
                StringTokenizer st = new StringTokenizer(chtypes, ",");
                // Array sized by the token count, so "structures,count" gives two types; checkType
                // validates each token against TYPE_RANGE.
                types = new Object[st.countTokens()];
                for (int i=0; st.hasMoreTokens(); ) {
                    String token = st.nextToken();
                    checkType(token, TYPE_RANGE);
                    types[i++] = token;
                }
            }
            // Either calctype=random or random=true selects RANDOM; anything else enumerates.
            calctype = ("random".equals(params.getProperty("calctype")) ||
                        "true".equalsIgnoreCase(params.getProperty("random")) ?
                        RANDOM : ENUMERATE);
            long max = -1;
            switch (calctype) {
                case RANDOM:
                    // For RANDOM, "num" wins over "max", and with neither the default is 1; for
                    // ENUMERATE, a missing "max" gives -1, no limit.
                    max = Long.parseLong(params.getProperty("num", "-1"));
                    if (max == -1)
                        max = Long.parseLong(params.getProperty("max", "1"));
                    break;
                case ENUMERATE:
                    max = Long.parseLong(params.getProperty("max", "-1"));
                    break;
            }
            setMaxStructureCount(max);
            setEnumCodeNeeded("true".equalsIgnoreCase(params.getProperty("code")));
            // The lowercase key is checked first; the mixed-case one is only a fallback.
            String structureID = params.getProperty("structureid");
            if (structureID == null) {
                structureID = params.getProperty("structureID");
            }
            // Called after setEnumCodeNeeded because a non-null ID turns the code on, so
            // structureid=x with code=false still yields codes.
            setStructureID(structureID);
            int coloring = COLORING_NONE;
            if ("true".equalsIgnoreCase(params.getProperty("scaffold"))) {
                coloring |= COLORING_SCAFFOLD;
            }
            if ("true".equalsIgnoreCase(params.getProperty("rgroups"))) {
                coloring |= COLORING_RGROUPS;
            }
            // "none" and "all" replace the flags from scaffold/rgroups; any other text adds flags
            // by substring, e.g. "scaffold,rgroups" gives 3, and unmatched text keeps the
            // booleans' result.
            String coloringStr = params.getProperty("coloring");
            if (coloringStr != null) {
                coloringStr = coloringStr.toLowerCase();
                if ("none".equals(coloringStr)) {
                    coloring = COLORING_NONE;
                } else if ("all".equals(coloringStr)) {
                    coloring = COLORING_ALL;
                } else {
                    if (coloringStr.indexOf("scaffold") >= 0) {
                        coloring |= COLORING_SCAFFOLD;
                    }
                    if (coloringStr.indexOf("rgroups") >= 0) {
                        coloring |= COLORING_RGROUPS;
                    }
                }
            }
            setColoring(coloring);
            setAlignScaffold("true".equalsIgnoreCase(params.getProperty("alignscaffold")));
        }
        setEnumerateHomology("true".equalsIgnoreCase(params.getProperty("enumhomology")));
        boolean valenceCheck = "true".equalsIgnoreCase(params.getProperty("valencecheck"));
        setFilter(valenceCheck ? FILTER_VALENCE : (MolFilter)null);
		// Parsed last, so a bad "atoms" value throws after all other settings have already been
		// applied.
		setAtomIndexes(params.getProperty("atoms"));
	}
    
	public void setRandomEnumeration()    { calctype = RANDOM; }
	public boolean isRandomEnumeration()  { return calctype == RANDOM; }
    
	public void setEnumerateHomology(boolean enumerate) {
		enumHomology = enumerate;
	}
    
	public boolean isHomologyEnumerated() {
		return enumHomology;
	}
    
    public void setEnumCodeNeeded(boolean value) { enumCodeNeeded = value; }
    public boolean getEnumCodeNeeded() { return enumCodeNeeded; }
    /**
     * A null ID leaves enumCodeNeeded unchanged; it does not switch codes off.
     */
    public void setStructureID(String id) {
        structureID = id;
        if (id != null) {
            setEnumCodeNeeded(true);
        }
    }
    public String getStructureID() { return structureID; }
    public void setFilter(MolFilter filter) { this.filter = filter; }
    protected boolean isFiltered() { return filter != null; }
    public boolean isApproximateCount() { return counter.isApproximateCount(); }
    
	/**
	 * Converts one-based input to zero-based in place, e.g. "1,3" gives {0,2}; a 0 or negative
	 * entry, or text that fails parsing, becomes a PluginException.
	 */
	private void setAtomIndexes(String atoms) throws PluginException {
        if (atoms == null) {
            enumIndexes = null;
            return;
        }
		try {
			enumIndexes = StringUtil.parseInts(atoms);
			for (int i = 0; i < enumIndexes.length; i++) {
                if (--enumIndexes[i] < 0) {
                    throw new PluginException("Atoms are not set properly.");
                }
            }
		} catch (NumberFormatException e) {
			throw new PluginException("Atoms are not set properly.");
		}
	}
    
	// Max. number of structures
	public void setMaxStructureCount(long max) {
        maxStructureCount = max;
    }
    
    public void setAlignScaffold(boolean value) { alignScaffold = value; }
    public boolean getAlignScaffold() { return alignScaffold; }
    
    public void setColoring(int coloring) { this.coloring = coloring; }
    public int getColoring() { return coloring; }
    
    /**
     * Cleaning is only asked for when neither alignment nor coloring is set, the two cases where
     * coordinates come from the enumerator.
     */
    protected boolean isCleanNeeded() {
        return !alignScaffold && coloring == COLORING_NONE;
    }
    
	/////////////////////////////////////////////////////////////
	//             Calculation methods                         //
	// ------------------------                                //
	//                                                         //
	/////////////////////////////////////////////////////////////
    public void checkMolecule(Molecule mol) throws PluginException {}
	protected void setInputMolecule(Molecule mol) throws PluginException {
		hasSelectedAtoms = false;
        // Explicit indexes from "atoms" take precedence; only without them is the selection read
        // (and, when enumerating, cleared).
        int[] indexes = enumIndexes == null ?
            getSelectedUnionAtomIndexes(mol) : enumIndexes;
        if (calctype != COUNT) {
            // The shared factory is reconfigured on every input so the latest parameter values
            // always apply to the new enumerator.
            factory.setFilter(filter);
            factory.setRandom(calctype == RANDOM);
            factory.setAlignScaffold(alignScaffold);
            factory.setColoring(coloring);
            factory.setEnumCodeNeeded(enumCodeNeeded);
            factory.setStructureID(structureID);            
            factory.setEnumerateHomology(enumHomology);
            try {
                enumerator = factory.createEnumerator(mol, indexes);
            } catch (IllegalArgumentException e) {
                throw new PluginException(e);
            }
            enumerator.setLicenseEnvironment(licenseEnvironment);
        }
        // The counter gets the same indexes as the enumerator in every mode, so the count
        // describes the same expansion.
        counter.setEnumerateHomology(enumHomology);
        counter.setMolecule(mol, indexes);
	}
    
	/**
	 * Two passes over the graph union: the first counts selected atoms to size the array, the
	 * second fills it. With no selection it returns null and hasSelectedAtoms stays false.
	 */
	private int[] getSelectedUnionAtomIndexes(Molecule mol) {
        int count = 0;
        MoleculeGraph union = mol.getGraphUnion();
        final int n = union.getAtomCount();
        for (int i = 0; i < n; i++) {
            if (union.getAtom(i).isSelected()) {
                count += 1;
            }
        }
        if (count == 0) {
            return null;
        }
        hasSelectedAtoms = true;
        int[] indexes = new int[count];
        for (int i = 0, k = 0; i < n; i++) {
            if (union.getAtom(i).isSelected()) {
                // selection is cleared on enumeration, kept when only counting
                if (calctype != COUNT) {
                    union.getAtom(i).setSelected(false);
                }
                indexes[k++] = i;
            }
        }
        return indexes;
    }
    
	/**
	 * Must follow setInputMolecule; it resets the cache and currentCount, so retrieval restarts
	 * its cap for each run.
	 */
	public boolean run() throws PluginException {
		structures = null;
		try {
			structureCount = counter.countExpansions();
		} catch (ExpansionCounter.ArithmeticOverflowException e) {
			// Overflow is not an error: -1 carries on to the capped count and to getRemark's
			// warning.
			structureCount = -1;
		} catch (IllegalArgumentException e) {
			throw new PluginException(e);
		} catch (ExpansionException e) {
			throw new PluginException(e);
		}
		if (calctype == RANDOM) {
			// RANDOM with no maximum falls back to one structure, and that number becomes the
			// reported count.
			if (maxStructureCount == -1)
                maxStructureCount = 1;
			structureCount = maxStructureCount;
		}
        
		setLimitedStructureCount();
		currentCount = 0;
        
		return true;
	}
    
	public BigInteger countEnumerations() throws PluginException{
		try {
			return counter.countExpansionsLarge();
		} catch (ExpansionException e) {
			throw new PluginException(e);
		}
	}
    
	public int countEnumerationsMagnitude() throws PluginException {
		try {
			return counter.countExpansionsMagnitude();
		} catch (ExpansionException e) {
			throw new PluginException(e);
		}
	}
    
	public long getStructureCount() { return structureCount; }
    
	public int getLimitedStructureCount() { return limitedStructureCount; }
    
	private void setLimitedStructureCount() {
        // Examples: count 500, max -1 gives 500; count 500, max 100 gives 100; overflow (-1) takes
        // max, so with max -1 the result stays -1.
        long count = (structureCount == -1L ||
            ((maxStructureCount != -1L) && (structureCount > maxStructureCount))) ?
            maxStructureCount : structureCount;
        // Counts of Integer.MAX_VALUE or more are clamped to that value.
        limitedStructureCount = count < Integer.MAX_VALUE ?
			(int)count : Integer.MAX_VALUE;
        if (enumerator != null) {
            // The enumerator is told the cap here, which in RANDOM mode is the only bound on how
            // many structures it yields.
            enumerator.setNumberOfRandomEnumeratesToGenerate(getEnumStructureCount());
            }
	}
    
	/**
	 * Maps the -1 "unknown" cap to Integer.MAX_VALUE, so generation then stops only when the
	 * enumerator runs out.
	 */
	private int getEnumStructureCount() {
		return (limitedStructureCount != -1) ?
		limitedStructureCount : Integer.MAX_VALUE;
	}
    
	public boolean hasMoreStructures() {
		return (currentCount < getEnumStructureCount()) &&
		       enumerator.hasMoreElements();
	}
    
	public Molecule getNextStructure() {
		if (hasMoreStructures()) {
			try {
				return enumerator.nextElement();
			} finally {
				// In finally so the cap advances even if nextElement throws; RANDOM mode never
				// advances it and relies on the enumerator's own limit.
				if (!isRandomEnumeration() && (limitedStructureCount != -1)) {
					currentCount++;
				}
			}
		}
		return null;
	}
    
	public Molecule getNextAromatizedStructure() {
		Molecule mol = getNextStructure();
		if (mol != null) {
			mol.aromatize();
		}
		return mol;
	}
    
	public Molecule[] getStructures() throws PluginException {
		// Refuses only when no maximum is set and the count is unknown or too big for an array.
		if ((maxStructureCount == -1) &&
            ((structureCount == -1) || (structureCount > Integer.MAX_VALUE)))
        {
			throw new PluginException("Too many structures: call setMaxStructureCount(long) to set the number of strucutres to be returned");
		}
		// Without a maximum the exact count sizes the array; otherwise the capped count does.
		// Slots stay null if the enumerator runs out early.
		int len = (maxStructureCount == -1) ? (int)structureCount : limitedStructureCount;
		// Filled once per run; later calls return the same array without advancing the enumerator.
		if (structures == null) {
			structures = new Molecule[len];
			for (int i = 0; i < structures.length; i++) {
				structures[i] = getNextStructure();
			}
		}
		return structures;
	}
    
	public Molecule[] getAromatizedStructures() throws PluginException {
		Molecule[] mols = getStructures();
		Molecule[] amols = new Molecule[mols.length];
		for (int i = 0; i < mols.length; i++) {
			// aromatize is called on the cloneMolecule results, not on the cached entries from
			// getStructures.
			amols[i] = (Molecule)mols[i].cloneMolecule();
			amols[i].aromatize();
		}
		return amols;
	}
    
    ////////////////////////////////////////////////////
    //              Methods to return results         //
    // -----------------------------------------      //
    //                                                //
    ////////////////////////////////////////////////////
	public PluginMDocSource getResultSource() throws PluginException {
		// The source is capped by limitedStructureCount and shares the enumerator with the other
		// retrieval methods.
		return new ResultSource(new ResultIterator(enumerator),
                                limitedStructureCount, enumCodeNeeded);
	}
    
	public Object[] getResultTypes() { return types; }
    
	public int getResultDomain(Object type) {
		return 4;
	}
    
	public int getResultCount(Object type) {
		String typestr = type.toString();
		// Count-type results are a single value; structures report the capped count.
		return typestr.equalsIgnoreCase("structures") ? getLimitedStructureCount() : 1;
	}
    
	public String getTypeString(Object type) {
		String typestr = type.toString().toLowerCase();
		if (typestr.equals("count"))
            return "Markush library size";
        return type.toString();
	}
    
	/**
	 * index is not used; a "structures" request returns the whole array.
	 */
	public Object getResult(Object type, int index) throws PluginException {
		String typestr = type.toString();
		if (typestr.equalsIgnoreCase("structures")) {
			return getStructures();
		} else if (typestr.equalsIgnoreCase("count")) {
			switch (countMode) {
                case LARGE:
                    return countEnumerations();
                case MAGNITUDE:
                    return new Integer(countEnumerationsMagnitude());
                case STRING:
                    return getLibrarySizeString();
                default:
                    return new Long(getStructureCount());
			}
		}
		throw new PluginException("Unknown type: " + type);
	}
    
	public Object getResult(Object type, String arg) throws PluginException {
		// Treats arg as an "atoms" list, so it re-reads the calculation molecule and reruns the
		// count before answering.
		setAtomIndexes(arg);
		setMolecule(getCalcMolecule());
		run();
		return getResult(type, 0);
	}
    
	public String getResultAsString(Object type, int index, Object result) throws PluginException {
		// Molecules become SMARTS text; an array gives one SMARTS string per line.
		if (result instanceof Molecule)
            return ((Molecule)result).toFormat("smarts");
        if (result instanceof Molecule[]) {
            Molecule[] mols = (Molecule[])(Molecule[])result;
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < mols.length; i++) {
                if (i > 0) {
                    buffer.append('\n');
                }
                buffer.append(mols[i].toFormat("smarts"));
            }
            return new String(buffer);
        }
        if (result instanceof Number)
            return result.toString();
        if (result instanceof String)
            return (String)result;
        throw new PluginException("Result should be a molecule or integer object\ninstead of: " + result);
	}
    
	public String getRemark() {
		if (calctype == COUNT) {
            return null;
        } else {
		    // No remark in count-only mode; otherwise the warning appears only when both counts
		    // are -1.
		    return getStructureCount()      == -1 &&
		           getLimitedStructureCount() == -1 ? WARNING : null;
        }
	}
    
	/**
	 * Not available in RANDOM mode, where the count is only the requested number.
	 */
	public String getLibrarySizeString() throws PluginException {
		if (calctype == RANDOM) {
            return null;
        }
        final long count = getStructureCount();
        final int  m = countEnumerationsMagnitude();
        final String approx = "~ 10^" + m;
        // Overflow gives only the "~ 10^m" text; otherwise the magnitude is appended when m
        // exceeds 5, e.g. count 1234567 with m = 7 gives "1234567 (~ 10^7)", while count 42 with m
        // = 2 gives "42".
        return (count == -1) ? approx :
                String.valueOf(count) + (m > 5 ? " (" + approx + ")" : "");
    }
        
	public Molecule getResultMolecule() throws PluginException {
		Molecule mol = getDisplayMolecule();
        // "~ " is put in front when the counter reports an approximate count.
        final String libSize = (isApproximateCount() ? "~ " : "") + getLibrarySizeString();
        // The property name tells whether the size covers only the selected atoms.
        if (hasSelectedAtoms) {
            mol.setProperty("Markush library size for selected generic features", libSize);
        } else {
		    mol.setProperty("Markush library size", libSize);
        }
		return mol;
	}

	public void standardize(Molecule mol) {}
}
