package beldetia.checkers;

import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StructureCheckerHelper{
    /**
     * Distance thresholds in the molecule's coordinate units; 1.232 and 1.848 are 0.8 and 1.2
     * times 1.54.
     */
    static public final double MINIMAL_ATOM_DISTANCE_LIMIT = 0.77;
    static public final double MINIMAL_DISTANCE_LIMIT = 1.2320000000000002;
    static public final double MAXIMAL_DISTANCE_LIMIT = 1.8479999999999999;
    private static final String DEFAULT_ABBREVGROUP_FILE = "/beldetia/marvin/templates/default.abbrevgroup";
    private static Map<String, Molecule> defaultAbbrevGroupMap = null;
	
    /**
     * Calculates the distance between two {@link MolAtom}s
     * 
     * @param atom1
     * @param atom2
     * @return distance between {@link MolAtom}s
     */
    public static double distance(MolAtom atom1, MolAtom atom2){

        // Euclidean distance in 3D, for example (0,0,0) to (3,4,0) gives 5.
        return Math.sqrt(
                (atom1.getX() - atom2.getX()) * (atom1.getX() - atom2.getX()) +
                (atom1.getY() - atom2.getY()) * (atom1.getY() - atom2.getY()) +
                (atom1.getZ() - atom2.getZ()) * (atom1.getZ() - atom2.getZ()));
    }
    
    /**
     * Returns neighbour bonds of a {@link MolBond} as {@link List} of
     * {@link MolBond}s. Ring bonds are optional,
     * depending on parameter value.
     * 
     * @param mol processed molecule
     * @param bond {@link MolBond} to find neighbours for
     * @param ignoreRingBonds if true, the result will not contain
     * ring bonds
     * @return {@link List} of neigbour {@link MolBond}s
     */
    public static List<MolBond> createNeighbourBonds(Molecule mol, MolBond bond, boolean ignoreRingBonds){
    
    	final List<MolBond> neighbourBonds = new ArrayList<MolBond>();
		
		// Bonds at both ends are collected, so the given bond itself is added twice unless ring
		// bonds are excluded and it is a ring bond; a bond shared by both end atoms may also
		// repeat.
		MolAtom atom = bond.getAtom1();
		
		for (int i = 0; i < atom.getBondCount(); i++) {
		    MolBond bond2 = atom.getBond(i);
		    if (!ignoreRingBonds || !mol.isRingBond(mol.indexOf(bond2))) {
		        neighbourBonds.add(bond2);
		    }
		}
		
		atom = bond.getAtom2();
		
		for (int i = 0; i < atom.getBondCount(); i++) {
		    MolBond bond2 = atom.getBond(i);
		    if (!ignoreRingBonds || !mol.isRingBond(mol.indexOf(bond2))) {
		        neighbourBonds.add(bond2);
		    }
		}
		
		return neighbourBonds;	    	
    }

    /**
     * Loaded lazily once and cached; synchronized so concurrent callers parse the resource only
     * once. If reading fails part way, the partly filled map stays cached and is returned by later
     * calls.
     */
    public static synchronized Map<String, Molecule> getDefaultAbbrevgroups() throws MolFormatException, IOException {
        if (defaultAbbrevGroupMap == null) {
            defaultAbbrevGroupMap = new HashMap<String, Molecule>();
            InputStream is = null;
            MolImporter importer = null;
            try {
                is = BasicEnvironment.getResourceAsStream(StructureCheckerHelper.class, DEFAULT_ABBREVGROUP_FILE);
                importer = new MolImporter(is);
                
                Molecule mol = null;
                while ((mol = importer.read()) != null) {
                    mol.contractSgroups();
                    mol.setGUIContracted(true);
                    defaultAbbrevGroupMap.put(mol.getName(), mol);
                    // Assumes that atom 0 of each abbreviation is an SgroupAtom after contraction;
                    // its left and right names are extra keys to the same molecule.
                    SgroupAtom sgroupAtom = (SgroupAtom)mol.getAtom(0);
                    if (sgroupAtom.getLeftName() != null && !mol.getName().equals(sgroupAtom.getLeftName())) {
                        defaultAbbrevGroupMap.put(sgroupAtom.getLeftName(), mol);
                    }
                    if (sgroupAtom.getRightName() != null && !mol.getName().equals(sgroupAtom.getRightName())) {
                        defaultAbbrevGroupMap.put(sgroupAtom.getRightName(), mol);
                    }
                }
                
            } finally {
                if (importer != null) {
                    importer.close();
                }
                if (is != null) {
                    is.close();
                }
            }
        }
        return defaultAbbrevGroupMap;
    }

    public static boolean isTerminal(MolBond molBond) {

        return molBond.getAtom1().isTerminalAtom() || molBond.getAtom2().isTerminalAtom();
    }

    /**
     * Decides whether there is an atom with parity information without
     * stereo grouping type information in molecule.
     * 
     * @param mol checked if absolute stereo relevant
     * @return true if molecule is absolute stereo relevant
     */
    public static boolean isAbsoluteStereoRelevant(final Molecule mol) {
        for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
            final int parity = mol.getParity(i);
            // odd or even parity
            if ((parity == 1 || parity == 2) && (mol.getAtom(i).getStereoGroupType() == 0)) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isChiral(final Molecule mol) {
        int ch = 0;
        
        for (int i = 0; i < mol.getAtomCount(); i++) {
            ch = mol.getChirality(i);
            // R or S chirality
            if (ch == 8 || ch == 16) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isAromatic(final int[] ringMembers, final Molecule mol){
        // Checks only consecutive pairs; the closing bond from the last member back to the first
        // is checked only if the array repeats the first atom at its end. A missing bond between
        // neighbours throws.
        for (int i = 0; i < ringMembers.length - 1; i++) {
            final MolBond bond = mol.getAtom(ringMembers[i]).getBondTo(mol.getAtom(ringMembers[i + 1]));
            if (bond.getType() != MolBond.AROMATIC) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decides whether no ring atom has more than three bonds, and every
     * ring atom with three bonds is bonded to the given atom.
     * 
     * @param ringMembers {@link Molecule} ring nodes.
     * @param mol structure
     * @param exceptAtom the atom a ring atom with three bonds must be bonded to
     * @return true if all ring atoms satisfy the condition.
     */
	public static boolean ringHasOnlyOneNeighbour(final int[] ringMembers, final Molecule mol, final MolAtom exceptAtom) {
		for (int i=0; i<ringMembers.length; i++) {
			final MolAtom atom = mol.getAtom(ringMembers[i]);
			if (atom.getBondCount()>3 || (atom.getBondCount() == 3 && atom.getBondTo(exceptAtom) == null)) {
				return false;
			}
		}
		return true;
	}

    /**
     * Caluclates cos alpha from scalar multiplication.
     */
    public static double calculateCosAFromScalarMul(MolBond b0, MolBond b1){

        double scalar = 0.0;
        
        // Both bond vectors are oriented away from their shared atom, so the result is the cosine
        // of the angle between them in 2D; for example perpendicular bonds give 0. Bonds without a
        // common atom give 0.
        if (b0.getAtom1() == b1.getAtom1()) {
            scalar = (b0.getAtom2().getX() - b0.getAtom1().getX()) * (b1.getAtom2().getX() - b1.getAtom1().getX()) +
            (b0.getAtom2().getY() - b0.getAtom1().getY()) * (b1.getAtom2().getY() - b1.getAtom1().getY());
        } else if (b0.getAtom2() == b1.getAtom1()) {
            scalar = (b0.getAtom1().getX() - b0.getAtom2().getX()) * (b1.getAtom2().getX() - b1.getAtom1().getX()) +
            (b0.getAtom1().getY() - b0.getAtom2().getY()) * (b1.getAtom2().getY() - b1.getAtom1().getY());
        } else if (b0.getAtom1() == b1.getAtom2()) {
            scalar = (b0.getAtom2().getX() - b0.getAtom1().getX()) * (b1.getAtom1().getX() - b1.getAtom2().getX()) +
            (b0.getAtom2().getY() - b0.getAtom1().getY()) * (b1.getAtom1().getY() - b1.getAtom2().getY());
        } else if (b0.getAtom2() == b1.getAtom2()) {
            scalar = (b0.getAtom1().getX() - b0.getAtom2().getX()) * (b1.getAtom1().getX() - b1.getAtom2().getX()) +
            (b0.getAtom1().getY() - b0.getAtom2().getY()) * (b1.getAtom1().getY() - b1.getAtom2().getY());
        } 

        // A zero-length bond gives division by zero, producing NaN or infinity.
        return scalar / b0.getLength() / b1.getLength();
    }

    /**
     * Determines whether a format string is for plain SMILES/SMARTS, 
     * i.e does not contain any options.
     * 
     * @param format
     * @return true if format has the ending "smiles" or "smarts" 
     */
    public static boolean isDaylightFormatWithoutOptions(final String format){
    	// Matches any format ending in those words, so a format with options such as "smiles:u"
    	// returns false.
    	return (format != null && (format.endsWith("smiles") || format.endsWith("smarts")));
    }
}
