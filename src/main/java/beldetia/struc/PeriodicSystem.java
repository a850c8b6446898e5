/*
 * Loads chemical element data from a zipped, tab-separated resource when the class initializes,
 * and loads isotope data from a binary resource, gzipped or not, the first time an isotope
 * accessor runs. Both are kept in parallel static arrays indexed by atomic number minus one.
 * Accessors take a 1-based atomic number z and sometimes a mass number m, check z against the
 * element count, and return 0, 0.0, an empty string or a default radius when it is out of range.
 * Symbol lookup uses two letter-indexed tables built after the element rows are read. The
 * classification methods derive the periodic table row and column from z alone.
 */
package beldetia.struc;

import beldetia.common.util.BasicEnvironment;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

public class PeriodicSystem {

	private static final String ELEMENT_FILE = "/beldetia/elements.zip";
	private static final String ISOTOPE_FILE = "/beldetia/isotopes.data";
	/**
	 * Compared with the first int of the isotope resource; any other value aborts the isotope
	 * load.
	 */
	private static final int ISOTOPE_FILE_HEADER = -87949311;

	// --------------------------------------------------------- //
	// elements

	private static String[] ELEMENT_NAME;
	private static String[] ELEMENT_SYMBOL;
	private static double[] ELEMENT_MASS;
	/**
	 * Digits after the decimal point in the element's mass text; e.g. "1.008" gives 5-1-1 = 3.
	 */
	private static int[] ELEMENT_MASS_PRECISION;

	private static double[] ATOMIC_RADIUS;
	private static double[] COVALENT_RADIUS_SINGLE;
	private static double[] COVALENT_RADIUS_DOUBLE;
	private static double[] COVALENT_RADIUS_TRIPLE;
	private static double[] VANDERWAALS_RADIUS;

	/**
	 * One-letter symbols, indexed by letter-'A'; slots without an element hold -1.
	 */
	private static int[] ATOMIC_NUMBER_1;
	/**
	 * Two-letter symbols at index (first-'A')*26 + (second-'a'); e.g. "Cl" lands at 2*26+11 = 63.
	 * Unused slots hold -1.
	 */
	private static int[] ATOMIC_NUMBER_2;


	static {
		// Runs once at class initialization. A failure inside is caught and printed there, which
		// can leave the element arrays null or partly filled.
		readElements();
	}

	
	private static void readElements() {
		int e = 0;
		
        InputStream resource = BasicEnvironment.getResourceAsStream(PeriodicSystem.class, ELEMENT_FILE);
        ZipInputStream zipresource = new ZipInputStream(resource);
        try {
        	// Only the first zip entry is read, so the element table must be stored in it.
        	zipresource.getNextEntry();
        	BufferedReader reader = new BufferedReader(new InputStreamReader(zipresource));

    		try {
	            String line;
	            StringTokenizer tokenizer;
	
				line = reader.readLine();
	            if (line == null) {
	            	throw new FileNotFoundException();
	            }
	            // The first line holds the element count, which sizes every element array; the
	            // line after it is read and discarded.
	            int elements = Integer.parseInt(line.trim());
	            reader.readLine();
	
				ELEMENT_NAME = new String[elements];
				ELEMENT_SYMBOL = new String[elements];
				ELEMENT_MASS = new double[elements];
				ELEMENT_MASS_PRECISION = new int[elements];
				ATOMIC_RADIUS = new double[elements];
				VANDERWAALS_RADIUS = new double[elements];
				COVALENT_RADIUS_SINGLE = new double[elements];
				COVALENT_RADIUS_DOUBLE = new double[elements];
				COVALENT_RADIUS_TRIPLE = new double[elements];
	
	            for (int i = 0; i < elements; i++) {
					line = reader.readLine();
		            if (line == null) {
		            	throw new EOFException();
		            }
		            
	                tokenizer = new StringTokenizer(line, "\t");

					// Each row starts with its 1-based atomic number, which picks the slot. The
					// tab-separated columns that follow are symbol, name, mass, atomic radius, van
					// der Waals radius, and then the single, double and triple covalent radii.
					e = Integer.parseInt(tokenizer.nextToken())-1;
					ELEMENT_SYMBOL[e] = tokenizer.nextToken();
					ELEMENT_NAME[e] = tokenizer.nextToken();

					String token = tokenizer.nextToken().trim();
					ELEMENT_MASS_PRECISION[e] = token.length()-token.indexOf('.')-1;
					ELEMENT_MASS[e] = Double.valueOf(token);

					ATOMIC_RADIUS[e] = Double.valueOf(tokenizer.nextToken());   
					VANDERWAALS_RADIUS[e] = Double.valueOf(tokenizer.nextToken());   
					
					COVALENT_RADIUS_SINGLE[e] = Double.valueOf(tokenizer.nextToken());   
					COVALENT_RADIUS_DOUBLE[e] = Double.valueOf(tokenizer.nextToken());   
					COVALENT_RADIUS_TRIPLE[e] = Double.valueOf(tokenizer.nextToken());   
				}

				// Both symbol tables start filled with -1, so a lookup of an unknown symbol
				// returns -1.
				ATOMIC_NUMBER_1 = new int['Z'-'A'+1];
				for (int i = 0; i < ATOMIC_NUMBER_1.length; i++)
	            	ATOMIC_NUMBER_1[i] = -1;

				ATOMIC_NUMBER_2 = new int[(('z'-'a')+1)*(('Z'-'A'+1))];
				for (int i = 0; i < ATOMIC_NUMBER_2.length; i++)
	            	ATOMIC_NUMBER_2[i] = -1;

	            // The stored value is index+1, the atomic number. The tables are filled only after
	            // every row is parsed, so no symbol is missed.
	            for (int i = 0; i < ELEMENT_SYMBOL.length; i++) {
		            int c1 = ELEMENT_SYMBOL[i].charAt(0)-'A';
		            if (ELEMENT_SYMBOL[i].length() == 1)
		            	ATOMIC_NUMBER_1[c1] = i+1;
		            
		            if (ELEMENT_SYMBOL[i].length() == 2)
		            	ATOMIC_NUMBER_2[(c1*(('z'-'a')+1))+ELEMENT_SYMBOL[i].charAt(1)-'a'] = i+1;
	            }
	            
	            // deuterium and tritium symbols map to hydrogen
	            ATOMIC_NUMBER_1['D'-'A'] = 1;
	            ATOMIC_NUMBER_1['T'-'A'] = 1;
	
        	} finally {
        		reader.close();
        	}
        } catch(Exception ex) {
        	// Parse and I/O errors are printed, not rethrown, so class initialization still
        	// completes.
        	ex.printStackTrace();
        }
	}


	// --------------------------------------------------------- //
	// Isotopes

	private static class IsotopeDataHolder {
		static double[] ISOTOPE_MASS;
		static int[] ISOTOPE_MASS_PRECISION;
		static int[] ISOTOPE_NEUTRON; // number of neutrons
		static double[] ISOTOPE_ABUNDANCE;
	
		/**
		 * ISOTOPE_POSITION and ISOTOPE_COUNT give each element's contiguous slice of the isotope
		 * arrays, as the first index and the length.
		 */
		static int[] ISOTOPE_COUNT;
		static int[] ISOTOPE_POSITION;
		/**
		 * Per element, the index of the isotope whose abundance is exactly 100.0, or -1 if there
		 * is none.
		 */
		static int[] MOST_FREQUENT_NATURAL_ISOTOPE;
				
	    static {
			// This is a holder class, so this read runs only when one of its fields is first
			// touched. By then the outer class has already loaded the elements.
			readIsotopes();
	    }
	    
	    
		static void readIsotopes() {
			// getElementCount reads ELEMENT_SYMBOL, so this depends on readElements having
			// succeeded.
			int elements = getElementCount();
			int e = 0;
	        InputStream resource = BasicEnvironment.getResourceAsStream(PeriodicSystem.class, ISOTOPE_FILE);
	        // The mark is set before GZIPInputStream reads the header, so a non-gzip stream can be
	        // rewound. Where marking is unsupported, the resource is opened again instead.
	        if (resource.markSupported())
	        	resource.mark(4);
	        try {
		        InputStream gzin = null;
		        try {
		        	gzin = new GZIPInputStream(resource);
		        } catch(IOException ex) {
		        	// file is probably not compressed
		        	if (resource.markSupported())
		        		resource.reset();
		        	else
		        		resource = BasicEnvironment.getResourceAsStream(PeriodicSystem.class, ISOTOPE_FILE);
		        	gzin = resource;
		        }
		        
		        DataInputStream in = new DataInputStream(gzin);
		    
		    	try {
			        if (in.readInt() != ISOTOPE_FILE_HEADER)
			        	throw new IOException("Malformed isotopes.data file. You might need to recreate isotopes.data file, and/or clean the client side Java cache.");
			        
			        // The isotope count is read as an unsigned 16-bit value, from 0 to 65535.
			        int isotopes = in.readShort() & 0xffff;
		            ISOTOPE_MASS = new double[isotopes];
		            ISOTOPE_MASS_PRECISION = new int[isotopes];
		            ISOTOPE_NEUTRON = new int[isotopes];
		            ISOTOPE_ABUNDANCE = new double[isotopes];
		            
		            ISOTOPE_COUNT = new int[elements];
		            ISOTOPE_POSITION = new int[elements];
		            MOST_FREQUENT_NATURAL_ISOTOPE = new int[elements];
		            
		            for (int i=0;i<elements; i++)
		            	MOST_FREQUENT_NATURAL_ISOTOPE[i] = -1;
		            
		            int atno = 0;
		            int neutrons = 0;
		            for (int i=0;i<isotopes; i++) {
			            // Records are delta-encoded. Flag bit 0 moves to the next element (atno+1)
			            // and is followed by an explicit neutron byte; otherwise the neutron count
			            // is the previous one plus one. So each element's isotopes are
			            // consecutive, and elements start from 1.
			            byte flags = in.readByte();
			            if ((flags & 1) != 0) {
			            	atno++;
			            	neutrons = (in.readByte() & 0xff);
			            } else {
			            	neutrons++;
			            }
	
			            int imass = in.readInt();
			            // Example: atno 6, neutrons 6 and imass 250000000 give 12 + 0.125 - 0.125
			            // = 12.0.
			            double mass = atno+neutrons+imass/2000000000.0-0.125;
			            
			            double abundance = 0.0;
			            // Flag bit 1 marks a stored abundance, scaled by 1e7; e.g. 1000000000
			            // reads as 100.0. Without the bit the abundance is 0.0.
			            if ((flags & 2) != 0) {
			            	int iabundance = in.readInt();
			            	abundance = iabundance/10000000.0;
			            }
			            
			            e = atno-1;
			            // The first isotope seen for an element fixes where its slice starts.
			            if (ISOTOPE_COUNT[e] == 0)
			            	ISOTOPE_POSITION[e] = i;
			            
			            ISOTOPE_COUNT[e]++;
	
			            ISOTOPE_NEUTRON[i] = neutrons;
			            // Flag bits 2 to 5 hold the mass precision, 0 to 15.
			            ISOTOPE_MASS_PRECISION[i] = (flags>>2) & 15;
			            ISOTOPE_MASS[i] = mass;
			            ISOTOPE_ABUNDANCE[i] = abundance;
			            
			            if (ISOTOPE_ABUNDANCE[i] == 100.0)
			            	MOST_FREQUENT_NATURAL_ISOTOPE[e] = i;
		            }
		    	} finally {
		    		in.close();
		    	}
	        } catch (Exception ex) {
	        	// Failures are printed and swallowed; the isotope arrays may stay null.
	        	ex.printStackTrace();
	        }
		    
		}
	}
	// --------------------------------------------------------- //
    

	static int indexOfIsotope(int z, int m) {
        // Scans the element's slice linearly, matching the mass number z+neutrons against m; e.g.
        // z 6 and m 13 match the entry with 7 neutrons. Returns -1 for an invalid z or when
        // nothing matches.
        if (z > 0 && z <= getElementCount())
            for (int i = 0; i < IsotopeDataHolder.ISOTOPE_COUNT[z-1]; i++)
            	if (z+IsotopeDataHolder.ISOTOPE_NEUTRON[IsotopeDataHolder.ISOTOPE_POSITION[z-1]+i] == m)
                    return IsotopeDataHolder.ISOTOPE_POSITION[z-1]+i;

        return -1;
    }

	public static int getElementCount() {
		return ELEMENT_SYMBOL.length;
	}


	public static int getIsotopeCount() {
		return IsotopeDataHolder.ISOTOPE_NEUTRON.length;
	}
	
	
	public static int getIsotopeCount(int z) {
		if (z > 0 && z <= getElementCount())
			return IsotopeDataHolder.ISOTOPE_COUNT[z-1];
		return 0;
	}


	public static int getIsotope(int z, int i) {
		if (z > 0 && z <= getElementCount() && i >= 0 && i < getIsotopeCount(z))
			return (z+IsotopeDataHolder.ISOTOPE_NEUTRON[IsotopeDataHolder.ISOTOPE_POSITION[z-1]+i]);
		return 0;
	}


	public static String getName(int z) {
		if (z > 0 && z <= getElementCount())
			return ELEMENT_NAME[z-1];
		return "";
	}
	
	public static String getSymbol(int z) {
		if (z > 0 && z <= getElementCount())
			return ELEMENT_SYMBOL[z-1];
		return "";
	}

	public static double getMass(int z) {
		return getMass(z, 0);
	}
	
	public static double getMass(int z, int m) {
		if (z > 0 && z <= getElementCount()) {
			// m 0 selects the element's mass. Any other m looks up that isotope and gives 0.0 if
			// it is absent.
			if (m == 0)
				return ELEMENT_MASS[z-1];
			else {
				int i = indexOfIsotope(z, m);
				return i != -1 ? IsotopeDataHolder.ISOTOPE_MASS[indexOfIsotope(z, m)] : 0.0;
			}
		}
		return 0.0;
	}

	public static int getMassPrecision(int z) {
		return getMassPrecision(z, 0);
	}

	public static int getMassPrecision(int z, int m) {
		if (z > 0 && z <= getElementCount()) {
			if (m == 0)
				return ELEMENT_MASS_PRECISION[z-1];
			else {
				int i = indexOfIsotope(z, m);
				return i != -1 ? IsotopeDataHolder.ISOTOPE_MASS_PRECISION[indexOfIsotope(z, m)] : 0;
			}
		}
		return 0;
	}

	public static double getAbundance(int z, int m) {
		int i = indexOfIsotope(z, m);
		// Returns 0.0 both for unknown isotopes and for isotopes stored without an abundance.
		return i != -1 ? IsotopeDataHolder.ISOTOPE_ABUNDANCE[i] : 0.0;
	}


	/**
	 * Get the most frequent naturally occurring isotope of the element. Returns
	 * 0 if none is known.
	 */
	public static int getMostFrequentNaturalIsotope(int z) {
		int i = -1;
		if (z > 0 && z <= getElementCount())
			i = IsotopeDataHolder.MOST_FREQUENT_NATURAL_ISOTOPE[z-1];

		// Turns the stored isotope index back into the mass number z+neutrons.
		return i != -1 ? z + IsotopeDataHolder.ISOTOPE_NEUTRON[i] : 0;
	}


	public static int getAtomicNumber(String symbol) {
		int atno = -1;
		
		// Letters of either case are folded to 0-25, so "cl", "CL" and "Cl" reach the same slot. A
		// length other than 1 or 2 returns -1.
		if (symbol.length() >= 1 && symbol.length() <= 2) {
			int c1 = symbol.charAt(0);

			if (c1 > 64 && c1 < 91)
				c1 -= (int)'A';
			else if (c1 > 96 && c1 < 123)
				c1 -= (int)'a';
			else
				return -1;
			
			// A single letter gives -1 unless it is a one-letter symbol, D or T.
			if (symbol.length() == 1)
				return ATOMIC_NUMBER_1[c1];
			
			
            int c2 = symbol.charAt(1);
            if (c2 > 64 && c2 < 91)
            	c2 -= (int)'A';
            else if (c2 > 96 && c2 < 123)
            	c2 -= (int)'a';
            else
                return -1;
			
            return ATOMIC_NUMBER_2[(c1*(('z'-'a')+1))+c2];
		}
		
		return atno;
	}
	
	public static double getAtomicRadius(int z) {
		double result = 0.0;
		
		if (z > 0 && z <= getElementCount())
			result = ATOMIC_RADIUS[z-1];

		// A stored 0.0 counts as missing, so both that and an invalid z return 1.5.
		return result != 0.0 ? result : 1.5;
	}
	
	public static double getCovalentRadius(int z) {
		return getCovalentRadius(z, 1);
	}
	
	public static double getCovalentRadius(int z, int t) {
		double result = 0.0;
		
		if (z > 0 && z <= getElementCount()) {
			// t 2 selects the double-bond radius and t 3 the triple-bond radius; any other value
			// selects the single-bond radius.
			switch(t) {		
			case 2:
				result = COVALENT_RADIUS_DOUBLE[z-1];
				break;
			case 3:
				result = COVALENT_RADIUS_TRIPLE[z-1];
				break;
			default:
				result = COVALENT_RADIUS_SINGLE[z-1];
				break;
			}			
		}
		
		return result != 0.0 ? result : 1.5;
	}

	public static double getVanDerWaalsRadius(int z) {
		double result = 0.0;
		
		if (z > 0 && z <= getElementCount())
			result = VANDERWAALS_RADIUS[z-1];
		
		// Same fallback rule as the atomic radius, but the default is 2.0.
		return result != 0.0 ? result : 2.0;
	}
	
	/**
	 * Returns the column of the element in the periodic table starting from 1 (column 18
	 * contains the most right column -- the group of noble gases. Lanthanide and actinide 
	 * elements are classified into column 3. 
	 * 
	 * @param z atomic number of the element
	 * @return the column. Column 0 indicates invalid atomic number.
	 */
	public static int getColumn(int z) {
		// The column is the offset within the row. Examples: z 26 (row 4) gives 26-18 = 8; z 5
		// (row 2) gives 5+8 = 13; z 64 falls in 57-70 and gives 3.
		switch (getRow(z)) {
		case 1:
			return (z == 1) ? 1 : 18;
		case 2:
			return (z >= 5) ? (z+8) : (z-2);
		case 3:
			return (z >= 13) ? z : (z-10);
		case 4:
			return z-18;
		case 5:
			return z-36;
		case 6:
			return (z >= 71) ? (z-68) : (z >= 57) ? 3 : (z-54);
		case 7:
			return (z >= 103) ? (z-100) : (z >= 89) ? 3 : (z-86);
		default:
			return 0;
		}
	}


	/**
	 * Returns the row of the element in the periodic table starting from
	 * 1. Lanthanide and actinide elements are classified to row 6 and row 7, respectively.
	 * 
	 * @param z Atomic number of the element
	 * @return the row. Row 0 indicates invalid atomic number.
	 */
	public static int getRow(int z) {
		// A z above the element count gives 0 even when it is 118 or less.
		return (z < 1 || z > getElementCount()) ? 0
				: (z <= 2) ? 1
				: (z <= 10) ? 2
				: (z <= 18) ? 3
				: (z <= 36) ? 4
				: (z <= 54) ? 5
				: (z <= 86) ? 6
				: (z <= 118) ? 7
				: 0;

	}
	

	public static boolean isMetal(int z) {
		// The thresholds are tested from the heaviest down, so each test covers the range above
		// the next lower bound. Any z below 3, including invalid values, returns false.
		if (z > 86) // Fr-
			return true;
		if (z > 84) // At-Rn
			return false;
		if (z > 54) // Cs-Po
			return true;
		if (z > 51) // Te-Xe
			return false;
		if (z > 36) // Rb-Sb
			return true;
		if (z > 32) // As-Kr
			return false;
		if (z > 18) // K-Ge
			return true;
		if (z > 13) // Si-Ar
			return false;
		if (z > 10) // Na-Al
			return true;
		if (z > 4)
			return false;
		if (z >= 3) // Li-Be
			return true;

		return false;
	}

	
	public static boolean isAlkaliMetal(int z) {
		if (z >= 6 && z <= 8)
			return false;
		// Hydrogen is in column 1 but is excluded here.
		return getColumn(z) == 1 && z != 1;
	}

	public static boolean isAlkalineEarthMetal(int z) {
		if (z >= 6 && z <= 8)
			return false;
		return getColumn(z) == 2;
	}


	public static boolean isOtherMetal(int z) {
		if (z >= 6 && z <= 8)
			return false;

		int row = getRow(z);
		int col = getColumn(z);

		// Accepts Al and Ga in column 13, In and Sn in row 5, and Tl through Bi in row 6; rows
		// after 6 return false.
		if (row < 3)
			return false;

		if (col < 13 || col > 15)
			return false;

		if (row <= 4 && col == 13) // Al-Ga
			return true;

		if (row == 5 && col != 15) // In-Sn
			return true;

		if (row == 6) // Tl-Bi
			return true;

		return false;
	}


	public static boolean isTransitionMetal(int z) {
		if (z >= 6 && z <= 8)
			return false;

		int row = getRow(z);
		int col = getColumn(z);

		// Keeps columns 3 to 12. Column 3 in rows 6 and 7 holds La-Lu and Ac-Lr, which are
		// excluded, so Sc and Y are the only column-3 elements accepted.
		if (col <= 2 || col >= 13)
			return false;

		// lanthanide and actinide elements are not counted as transition metals
		if ((row == 6 || row == 7) && col == 3)
			return false;

		return true;
	}


	public static boolean isLanthanideMetal(int z) {
		if (z >= 57 && z <= 71)
			return true;
		return false;
	}


	public static boolean isActinideMetal(int z) {
		if (z >= 89 && z <= 103)
			return true;
		return false;
	}


	public static boolean isMetalloid(int z) {
		if (z == 5 || z == 14 || z == 32 || z == 33 || z == 51 || z == 52 || z == 84)
			return true;
		return false;
	}


	public static boolean isHalogen(int z) {
		if (z == 9 || z == 17 || z == 35 || z == 53 || z == 85)
			return true;
		return false;
	}


	public static boolean isNobleGas(int z) {
		// Includes helium, which getColumn puts in column 18.
		if (getColumn(z) == 18)
			return true;
		return false;
	}

}
