/*
 * Reads the trailing '|'-delimited extension block of a CXSMILES string and applies its features
 * to a molecule the base SMILES importer has already built. readExtendedFeatures walks the block
 * one character at a time. A feature letter sets an integer status, and each following number is
 * read as an atom index, bond index, group number or count according to that status. Indices
 * written in reactant, agent, product order are remapped to the molecule's own order. postProcess
 * runs at every exit of the block: it sets the dimension, builds multicenter groups deferred for
 * R-group molecules, and recomputes parities when the coordinates are 2D.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.calculations.stereo.BicycloStereoRecognizer;
import beldetia.common.util.IntVector;
import beldetia.formats.MolFormatException;
import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Extended SMILES format is recognized by an additional '|' separated
 * field at the end of SMILES. This field contains character pairs that
 * specify the extended features of the SMILES string.
 *
 */
public class CxsmilesImport extends SmilesImport
{
    /**
     * Bit marks kept per bond in bondFlags, recording that a 'c' or a 't' entry has already been
     * applied to that bond.
     */
    static final int FCXCIS   = 0x01;
    static final int FCXTRANS = 0x02;

    // reaction component flags
    static final int REACTANTS = 0; // default case
    /**
     * Component codes passed to RxnMolecule.removeComponent and to the count helpers; the string
     * lists components as reactants, agents, products, so these codes are not in string order.
     */
    static final int AGENTS = 2;
    static final int PRODUCTS = 1;
    /**
     * Used with parseLinetoString when reading data groups: ':' ends a field and is consumed,
     * while ',' and '|' end it and stay unread for the caller.
     */
    private static final String stepCharDataSgroup = ":";
    private static final String separatorDataSgroup = ",|";

    /**
     * Maps each multicenter central atom to its member atoms; only filled for RgMolecule targets,
     * it outlives one readMol call, so readMol clears it and postProcess turns it into sgroups.
     */
    private HashMap<MolAtom, LinkedList<MolAtom>> multicenterSgroups = null;
	
	/**
	 * Set by the 's' option; when true, chirality follows the base SMILES rules instead of always
	 * being absolute.
	 */
	private boolean fixStereoFlag = false;

    public CxsmilesImport()
    {
		super();
    }

	/**
	 * Copies the stereo and query options and the base options, so nested R-group strings read by
	 * readRGroup are parsed the same way as the outer string.
	 */
	CxsmilesImport(CxsmilesImport cxsim) {
		this();
		fixStereoFlag = cxsim.fixStereoFlag;
		querySmarts = cxsim.querySmarts;
		super.copyOptions(cxsim);
	}

	/* the options of cxsmiles
		- 's'
	*/
	int setOptions(String opts, int i, List<String> fields)
	{
		// Base options are consumed first; an 's' is only recognised at the position the base
		// parser stopped at, and at most one character is taken here.
		i = super.setOptions(opts, i, fields);
		if (i >= opts.length())
			return i;
		char c = opts.charAt(i);
		if (c == 's')
		{
			fixStereoFlag = true;
			++i;
		}
		return i;
	}

	public boolean readMol(String smiles, Molecule mol) throws java.io.IOException
	{
		// The multicenter map is an instance field, so entries from a previous molecule are
		// dropped before the base parser reaches the extension block.
		if( multicenterSgroups != null )
			multicenterSgroups.clear();
		boolean ret = super.readMol(smiles, mol);
		mol.setInputFormat(querySmarts ? "cxsmarts" : "cxsmiles");
		return ret;
	}

	/*
	* Setting the chiral flag in smiles determines if smiles can define stereo atoms
	* or not. In case of Extended Smiles, smiles can always define stereo atoms,
	* unless the 's' option is set.
	*/
	boolean setChiralFlag (MoleculeGraph m)
	{
	    // Without the 's' option every CXSMILES molecule is marked absolute stereo and true is
	    // returned; with it the base class decides from the SMILES itself.
	    if (fixStereoFlag)
	        return super.setChiralFlag(m);
		m.setAbsStereo(true);
		return true;
	}

	/**
	 * @return The position of the '|' character.
	 */
	int readExtendedFeatures(int beginIndex, String line, Molecule m)
		throws java.io.IOException
	{
		// Set by any 'w' entry; when an up, down or wiggly bond is given explicitly, postProcess
		// skips recomputing parities from 2D coordinates.
		boolean up_down_restored = false;
		int dim = 0;
		// ac is the atom count before any lone-pair atoms are added, so index checks against it
		// refer only to atoms from the SMILES; cac is the index the next added lone-pair atom
		// gets.
		int ac = m.getAtomCount();
		int bc = m.getBondCount();
		int cac = ac;
		// Indexed by bond, holding FCXCIS and FCXTRANS marks so a bond listed under both 'c' and
		// 't' gets the combined value 192.
		int[] bondFlags = new int[bc];
		int grp = -1;
		int grpNr = -1;
		int radicalType = -1;
		MolAtom a, fromAtom = null;
		MulticenterSgroup msg = null;
		Molecule mcsg_p = null;
		MolAtom multicenterSgCenter = null;
		int bondType = 0;
		Molecule moljoin = null;
		int removed = 0;
		int last = line.length();
		MolAtom atom_BS = null;
		MolAtom conn_BS = null;
		int value_BS = 0;
		IntVector ring1 = null;
		IntVector ring2 = null;
		int rgIndex = -1;
		MolAtom ligandOrderCenter = null;
		IntVector ligandOrder = null;

		// For a reaction, or an R-group molecule whose root is a reaction, the per-role atom and
		// bond totals below feed the index remapping; for a plain molecule they are all zero and
		// remapping returns the index unchanged.
		RxnMolecule rxn = getRxnMolecule(m);
        int nR = getComponentNodeCount(rxn, REACTANTS);
        int nA = getComponentNodeCount(rxn, AGENTS);
        int nP = getComponentNodeCount(rxn, PRODUCTS);
        int eR = getComponentEdgeCount(rxn, REACTANTS);
        int eA = getComponentEdgeCount(rxn, AGENTS);
        int eP = getComponentEdgeCount(rxn, PRODUCTS);

		// status stays set after its feature letter, so every later digit run is read in that mode
		// until another letter or separator changes it.
		int status = -1; // unknown
		int i = 0;
		ExtendedFeatures:
		for (i = beginIndex; i < last; ++i)
		{
			int x = 0;
			char nextc;
			char c = line.charAt(i);
			// 'r' clears the absolute stereo flag set by setChiralFlag, making the stereo centres
			// relative.
			if (c == 'r')
			{
				m.setAbsStereo(false);
			}
			else if (c == 'a')
			{
				// Stereo groups: 'a' is followed directly by atom indices (group type 1, no group
				// number), while 'o' and '&' first read a group number (status 1) and then atom
				// indices (status 2).
				grp = 1;
				status = 2; // atom indices follow
			}
			else if (c == 'o')
			{
				grp = 2;
				status = 1; // group number follows
			}
			else if (c == '&')
			{
				grp = 3;
				status = 1; // group number follows
			}
			else if (c == 'w')
			{
				// 'wU' and 'wD' switch to up or down bond pairs (status 27 or 29), while a plain
				// 'w' reads wiggly bond pairs (status 3); each pair is a from-atom index followed
				// by a bond index.
				up_down_restored = true;
				if (i + 2 < last)
				{
					if (line.charAt(i + 1) == 'U')
					{
						status = 27;
						i += 2;
					}
					else if (line.charAt(i + 1) == 'D')
					{
						status = 29;
						i += 2;
					}
					else
						status = 3;
				}
			}
			else if (c == 'f')
				status = 5;
			else if (c == 'c')
				status = 7;
			else if(c == 't')
				status = 8;
			else if (c == 'u') // unknown stereo
				status = 9;
			else if (c == '@')
				status = i > 0 && line.charAt(i - 1) == '@'? 11: 10;
			else if (c == '^')
				status = 12;
			else if (c == 'L')
			{
				// Two-letter codes: 'LP' lone-pair atoms, 'LN' link nodes, 'LO' ligand order; any
				// other letter after 'L' leaves status unchanged.
				nextc = line.charAt(i + 1);
				if (nextc == 'P')
				{
					status = 14;
					i++;
				}
				else if (nextc == 'N')
				{
					status = 19;
					i++;
				}
				else if (nextc == 'O') {
					status = 37;
					i++;
				}
			}
			else if (c == 'l')
			{
				nextc = line.charAt(i + 1);
				if (nextc == 'p')
				{
					status = 24;
					i++;
				}
			}
			else if (c == 'm')
				status = 15;
			else if (c == 'C')
			{
				// Coordinate bonds: bondType 9 is written onto each listed bond, and the loop
				// below skips the rest of the letters while they match the longer spelling.
				status = 17;
				bondType = 9;
				// check the following characters to be sure about the pattern
				String str = "COORDINATE";
				for (int j = 1; j < str.length() && (c = line.charAt(i + 1)) == str.charAt(j); ++i, ++j);
			}
			else if( c == 'S' ) {
			    // status is reset so that digits read by readDataSgroup are not handled by an
			    // earlier feature; after the call i is stepped back so the outer loop sees the
			    // character where the group ended.
			    status = -1;
                if (last <= i + 3)
                    throw new MolFormatException( "Invalid string representation in DataSgroup" );
                char c1 = line.charAt(i + 1);
                char c2 = line.charAt(i + 2);
                char c3 = line.charAt(i + 3);
                if (!(c1 == 'g' && c2 == 'D' && c3 == ':'))
                    throw new MolFormatException( "Invalid string representation in DataSgroup" );
                i += 3;
                // the DataSgroup information is defined by the following syntax:
                // SgD:dataAtom1,dataAtom2,...,dataAtomN:fieldName:data:queryOperator:units:tag|
                ++i;
	            c = line.charAt(i);
				if (c >= '0' && c <= '9') {
				    i = readDataSgroup(line, i, m, nR, nP, nA);
				    c = line.charAt(i);
				}
				--i;
			}
			else if (c == 'A') {
				//RGroup Attachment point
				if (last <= i + 3)
                    throw new MolFormatException( "Invalid string representation in Attachment Point" );
                ++i;
                char c1 = line.charAt(i);
                ++i;
                char c2 = line.charAt(i);
                ++i;
                char c3 = line.charAt(i);
                if (c1 == 'P' && c2 == '_' && c3 >= '0' && c3 <= '9') {
                    grp = (c3-48);
                    status = 26;
                }
			} else if (c == 'T') {
				    // bicyclo stereo label
				    if (last <= i + 3) {
				        throw new MolFormatException( "Invalid string representation in Bicyclo Stereo information");
				    }
                    ++i;
                    char c1 = line.charAt(i);
                    ++i;
                    char c2 = line.charAt(i);
                    if (c1 == 'L' && c2 == 'B') {
                        value_BS = 5;
                    } else if (c1 =='H' && c2 == 'B') {
                        value_BS = 4;
                    } else if (c1 == 'E' && c2 == 'B') {
                        value_BS = 6;
                    }
                    status = 31;
            } else if (c == 'R') {
                // 'RG:' starts R-group definitions of the form _Rn={smiles}; the '_' and '{'
                // branches below are only reached while status is 35.
                if (!(m instanceof RgMolecule) && (last <= i + 3)) {
                    throw new MolFormatException( "Invalid string representation in RGMolecule information" );
                }
                ++i;
                if (line.charAt(i) != 'G') {
                    throw new MolFormatException( "Invalid string representation in RGMolecule information" );
                }
                ++i;
                if (line.charAt(i) != ':') {
                    throw new MolFormatException( "Invalid string representation in RGMolecule information" );
                }
                status = 35;
            } else if (status == 35 && c == '_') {
                if (last <= i + 2) {
                    throw new MolFormatException( "Invalid string representation in RGMolecule index information" );
                }
                ++i;
                if (line.charAt(i) != 'R') {
                    throw new MolFormatException( "Invalid string representation in RGMolecule index information" );
                }
                status = 36;
            } else if (status == 35 && c == '{') {
                // A definition body needs a preceding _Rn= index; the text between the braces is
                // parsed by a separate importer and added under that index.
                if (rgIndex < 0) {
                    throw new MolFormatException( "Invalid string representation in RGMolecule index information" );
                }
                final int endOfSubMolecule = line.indexOf('}', i+1);
                if (endOfSubMolecule < 0) {
                    throw new MolFormatException( "Invalid string representation in RGMolecule RGroup" );
                }
                Molecule nextRGroup = readRGroup(line.substring(i+1, endOfSubMolecule));
                ((RgMolecule)m).addRgroup(rgIndex, nextRGroup);
                i = endOfSubMolecule;
			} else if (c >= '0' && c <= '9') {
				// Reads the whole digit run into x; on exit i is back on the last digit and c
				// holds the character after the run, which the multicenter and link-node branches
				// check.
				for (; i < last; ++i)
				{
					c = line.charAt(i);
					if (c < '0' || c > '9')
					{
						--i;
						break;
					}
					else
						x = 10 * x + (c - '0');
				}
				// For 'o' and '&' the first number is the group number and every later number is a
				// member atom, because status stays 2 afterwards.
				if (status == 1) // +1 x is a group number
				{
					grpNr = x;
					status = 2;
				}
				else if (status == 2) // +1 x is an atom index
				{
					x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
					a = m.getAtom(x);
					if (a != null)
					{
						a.setStereoGroupType(grp);
						if (grp != 1)
							a.setStereoGroupNumber(grpNr);
					}
					else
						throw new MolFormatException("Extended Feature import error.\n" +
							"Could not set atom " + x +
							" to group" + grpNr + ". The atom doesn't exist.");
				}
				else if (status == 3) // +1 x is an atom index
				{
					x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
					fromAtom = m.getAtom(x);
					status = 4;
				}
				else if (status == 4) // set wiggly bond
				{
					// The bond is oriented so that its first atom is the from-atom before the
					// wiggly flags go in; status returns to 3, so the list continues as atom, bond
					// pairs.
					x = recalculateBondIndexIfReaction(x, eR, eP, eA);
					MolBond b = m.getBond(x);
					if (b != null && fromAtom != null)
					{
						b.setFlags(48, 48);
						if (b.getAtom1() != fromAtom)
							b.swap();
						fromAtom.setFlags(3, 3);
						status = 3;
					}
					else
						throw new MolFormatException("Extended Feature import error.\n" +
							"Could not set wiggly bond " + x + ". The bond, or the from atom " +
							"doesn't exist.");
				}
				else if (status == 27) // +1 x is an atom index
				{
					x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
					fromAtom = m.getAtom(x);
					status = 28;
				}
				else if (status == 28) // set up bond
				{
					x = recalculateBondIndexIfReaction(x, eR, eP, eA);
					MolBond b = m.getBond(x);
					if (b != null && fromAtom != null)
					{
						if (b.getAtom1() != fromAtom)
							b.swap();
						// Sets value 16 under mask 48 after orienting the bond from the given
						// atom; the DOWN branch below uses 32 with the same mask.
						b.setFlags(16, 48);
						status = 27;
					}
					else
						throw new MolFormatException("Extended Feature import error.\n" +
							"Could not set UP bond " + x + ". The bond, or the from atom " +
							"doesn't exist.");
				}
				else if (status == 29) // +1 x is an atom index
				{
					x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
					fromAtom = m.getAtom(x);
					status = 30;
				}
				else if (status == 30) // set down bond
				{
					x = recalculateBondIndexIfReaction(x, eR, eP, eA);
					MolBond b = m.getBond(x);
					if (b != null && fromAtom != null)
					{
						if (b.getAtom1() != fromAtom)
							b.swap();
						b.setFlags(32, 48);
						status = 29;
					}
					else
						throw new MolFormatException("Extended Feature import error.\n" +
							"Could not set DOWN bond " + x + ". The bond, or the from atom " +
							"doesn't exist.");
				}
				else if (status == 5) // +1 x is a component number
				{
					// Fragment grouping needs a reaction; on a plain molecule the rest of the
					// block is skipped and only postProcess runs.
					if (rxn == null)
						break ExtendedFeatures;
					// Each fused component is removed from the reaction, shifting later component
					// indices down by one. Example 'f:0.2,3.4': component 2 is fused into 0
					// (removed becomes 1), then 3-1=2 gets 4-1=3 fused in.
					x -= removed;
					moljoin = getFragment(rxn, x, false);
					status = 6;
				}
				else if (status == 6) // +1 x is a component number
				{
					x -= removed;
					Molecule mol = getFragment(rxn, x, true);
					moljoin.fuse(mol);
					++removed;
				}
				else if (status == 7) // +1 x is a bond index
				{
					x = recalculateBondIndexIfReaction(x, eR, eP, eA);
					MolBond b = m.getBond(x);
					if (b != null)
					{
						int ct = 0;
						// The reference atoms are the lowest-indexed neighbour of each bond end
						// other than the opposite end; the cis value 128 is expressed relative to
						// them and transformCT converts it for the bond. If 't' already marked
						// this bond, 192 is used instead.
						if (bondFlags[x] != FCXTRANS)
						{
							int[][] ctab = m.getCtab();
							int idx1 = Integer.MAX_VALUE, idx2 = m.indexOf(b.getAtom1()), idx3 = m.indexOf(b.getAtom2());
							int[] an = ctab[idx2];
							for (int j = 0; j < an.length; ++j)
							{
								int idx = an[j];
								if (idx != idx3 && idx < idx1)
									idx1 = idx;
							}
							// A bond end with no other neighbour has no reference atom, so cis
							// cannot be expressed and the entry is rejected.
							if (idx1 == Integer.MAX_VALUE)
								throw new MolFormatException("CIS bond cannot be set for bond " + x +
									" between atoms " + (m.indexOf(b.getAtom1()) + 1) + "," + (m.indexOf(b.getAtom2()) + 1));
							int idx4 = Integer.MAX_VALUE;
							an = ctab[idx3];
							for (int j = 0; j < an.length; ++j)
							{
								int idx = an[j];
								if (idx != idx2 && idx < idx4)
									idx4 = idx;
							}
							if (idx4 == Integer.MAX_VALUE)
								throw new MolFormatException("CIS bond cannot be set for bond " + x +
									" between atoms " + (m.indexOf(b.getAtom1()) + 1) + "," + (m.indexOf(b.getAtom2()) + 1));
							ct = 128;
							MolAtom a1 = m.getAtom(idx1);
							MolAtom a4 = m.getAtom(idx4);
							ct = b.transformCT(a1, a4, ct);
						}
						else
							ct = 192;
						bondFlags[x] |= FCXCIS;
						b.setFlags(ct, 448);
					}
				}
				else if (status == 8) // +1 x is a bond index
				{
					x = recalculateBondIndexIfReaction(x, eR, eP, eA);
					MolBond b = m.getBond(x);
					if (b != null)
					{
						int ct = 0;
						// Mirror of the cis case with value 64; a bond already marked by 'c' gets
						// 192.
						if (bondFlags[x] != FCXCIS)
						{
							int[][] ctab = m.getCtab();
							int idx1 = Integer.MAX_VALUE, idx2 = m.indexOf(b.getAtom1()), idx3 = m.indexOf(b.getAtom2());
							int[] an = ctab[idx2];
							for (int j = 0; j < an.length; ++j)
							{
								int idx = an[j];
								if (idx != idx3 && idx < idx1)
									idx1 = idx;
							}
							if (idx1 == Integer.MAX_VALUE)
								throw new MolFormatException("TRANS bond cannot be set for bond " + x +
									" between atoms " + (m.indexOf(b.getAtom1()) + 1) + "," + (m.indexOf(b.getAtom2()) + 1));
							an = ctab[idx3];
							int idx4 = Integer.MAX_VALUE;
							for (int j = 0; j < an.length; ++j)
							{
								int idx = an[j];
								if (idx != idx2 && idx < idx4)
									idx4 = idx;
							}
							if (idx4 == Integer.MAX_VALUE)
								throw new MolFormatException("TRANS bond cannot be set for bond " + x +
									" between atoms " + (m.indexOf(b.getAtom1()) + 1) + "," + (m.indexOf(b.getAtom2()) + 1));
							ct = 64;
							MolAtom a1 = m.getAtom(idx1);
							MolAtom a4 = m.getAtom(idx4);
							ct = b.transformCT(a1, a4, ct);
						}
						else
							ct = 192;
						bondFlags[x] |= FCXTRANS;
						b.setFlags(ct, 448);
					}
				}
				else if (status == 9) // +1 x is a bond index
				{
					x = recalculateBondIndexIfReaction(x, eR, eP, eA);
					MolBond b = m.getBond(x);
					if (b != null)
					{
						// 'u' adds 0x100 to the existing bond flags inside mask 448, keeping any
						// cis or trans value already set there.
						b.setFlags(b.getFlags() | 0x100,
								   448);
					}
				}
				else if (status == 10) // +1 x is an atom index
				{
					// '@' writes 1 and '@@' writes 2 into the atom's low two flag bits; the choice
					// was made when the feature letter was read, by looking at the previous
					// character.
					x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
					a = m.getAtom(x);
					if (a != null)
						a.setFlags(1, 3);
				}
				else if (status == 11) // +1 x is an atom index
				{
					x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
					a = m.getAtom(x);
					if (a != null)
						a.setFlags(2, 3);
				}
				else if (status == 12) // +1 x is a radical type
				{
					// Maps the number to a radical value, for example 3 gives 6 and 5 gives 3; any
					// number outside 1..5 is rejected. The next number is an atom index, and
					// because status stays 13, every following index gets the same radical.
					radicalType = (x == 1 ? 1 :
						(x == 2 ? 2 :
						(x == 3 ? 6 :
						(x == 4 ? 10 :
						(x == 5 ? 3 : 0)))));
					if (radicalType == 0)
						throw new MolFormatException("Radical type not supported.");
					status = 13;
				}
				else if (status == 13) // +1 x is an atom index
				{
					x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
					a = m.getAtom(x);
					if (a != null)
					{
						a.setRadical(radicalType);
						a.valenceCheck();
					}
					else
						throw new MolFormatException("Extended Feature import error.\n" +
							"Could not set atom " + x + " to radical" + radicalType +
							". The atom doesn't exist.");
				}
				else if (status == 14) // +1 x is an atom index
				{
					// The range check uses the index as written, against the atom count before
					// lone pairs were added; each lone pair becomes a new atom 130 at index cac,
					// bonded to the target atom.
					if (x >= 0 && x < ac)
					{
						x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
						a = m.getAtom(x);
						MolAtom lp = m.reuseAtom(130, cac++);
						MolBond b = new MolBond(a, lp, 1);
						m.add(b);
					}
					else
						throw new MolFormatException("Extended Feature import error.\n" +
							"Could not set the lone pair to the atom " + x);
				}
				else if (status == 15) // +1 x is an atom index
				{
					// Atom number 137 is written to the central atom. For RgMolecule the group is
					// only recorded here and built later in postProcess, since the members may sit
					// in other fragments; otherwise it is built directly on the centre's parent.
					if (x >= 0 && x < ac)
					{
						x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
						a = m.getAtom(x);
						a.setAtno(137);
						if (m instanceof RgMolecule) {
						    if (multicenterSgroups == null)
						        multicenterSgroups = new HashMap<MolAtom, LinkedList<MolAtom>>();
						    multicenterSgCenter = a;
						    multicenterSgroups.put(a, new LinkedList<MolAtom>());
						}
						else {
    						mcsg_p = (Molecule)a.getParent();
							msg = new MulticenterSgroup(mcsg_p);
							msg.setCentralAtom(a);
						}
						status = 16;
					}
					else
						throw new MolFormatException("Extended Feature import error.\n" +
							"Could not set MULTICENTER atom " + x);
				}
				else if (status == 16) // +1 x is an atom index
				{
					// c is the character after this index, so a ',' means the next number starts a
					// new multicenter group with its own centre.
					if (c == ',')
						status = 15;
					if (x >= 0 && x < ac)
					{
						x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
						a = m.getAtom(x);
						if (m instanceof RgMolecule) {
    						final LinkedList<MolAtom> keys = multicenterSgroups.get(multicenterSgCenter);
    						keys.add(a);
						} else {
						    mcsg_p.setSgroupParent(a, msg, true);
						}
					}
					else
						throw new MolFormatException("Extended Feature import error.\n" +
							"Could not set MULTICENTER atom " + x);
				}
				else if (status == 17) // +1 x is an atom index
				{
					if (x >= 0 && x < ac)
					{
						x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
						fromAtom = m.getAtom(x);
						status = 18;
					}
					else
						throw new MolFormatException("Extended Feature import error.\n" +
							"Could not set special bond to atom " + x);
				}
				else if (status == 18) // set special bond
				{
					x = recalculateBondIndexIfReaction(x, eR, eP, eA);
					MolBond b = m.getBond(x);
					if (b != null && fromAtom != null)
					{
						b.setType(bondType);
						if (b.getAtom1() != fromAtom)
							b.swap();
						status = 17;
					}
					else
						throw new MolFormatException("Extended Feature import error.\n" +
							"Could not set special bond " + x);
				}
				else if (status == 19) // +1 from atom
				{
					// Link nodes read atom, minimum, maximum and optionally '.'-separated alpha
					// and omega neighbour atoms; without them the outer atoms default to ligand
					// indices 0 and 1.
					if (x >= 0 && x < ac)
					{
						x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
						fromAtom = m.getAtom(x);
						status = 20;
					}
					else
						throw new MolFormatException("Extended Feature import error.\n" +
							"Could not set Link Node " + x);
				}
				else if (status == 20) // +1 minimum repetitions
				{
					if (x >= 0)
					{
						fromAtom.setMinRepetitions(x);
						status = 21;
					}
					else
						throw new MolFormatException("Extended Feature import error.\n" +
							"Link Node minimum repetition " + x);
				}
				else if (status == 21) // +1 maximum repetitions
				{
					if (x >= 0)
					{
						fromAtom.setMaxRepetitions(x);
						// i is on the last digit of the maximum, so the next character decides
						// whether outer-atom indices follow.
						if (line.charAt(i + 1) != '.') // no outer atom specification
						{
							fromAtom.setLinkNodeOuterAtom(0, 0); // alpha
							fromAtom.setLinkNodeOuterAtom(1, 1); // omega
							status = 19;
						}
						else
							status = 22;
					}
					else
						throw new MolFormatException("Extended Feature import error.\n" +
							"Link Node maximum repetition " + x);
				}
				else if (status == 22) // +1 alpha atom
				{
					if (x >= 0)
					{
						// Outer atoms are stored as positions in the link atom's ligand list, not
						// as molecule indices.
						int lidx = fromAtom.getLigandIndex(m.getAtom(x));
						fromAtom.setLinkNodeOuterAtom(0, lidx);
					}
					status = 23;
				}
				else if (status == 23) // +1 omega atom
				{
					if (x >= 0)
					{
						int lidx = fromAtom.getLigandIndex(m.getAtom(x));
						fromAtom.setLinkNodeOuterAtom(1, lidx);
					}
					status = 19;
				}
				else if (status == 24) { // +1 atom index
				    if (x >= 0 && x < ac) {
				        // Like the other atom entries, this index is remapped for reactions.
				        x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
				        fromAtom = m.getAtom(x);
				        status = 25;
				    } else {
				        throw new MolFormatException("Extended Feature import error.\n" +
							"Could not set implicit lone pair to the atom " + x);
				    }
				}
				else if (status == 25) { // +1 number of lone pair
				    // Implicit lone pairs come as atom, count pairs; a count of zero is rejected,
				    // and status returns to 24 for the next pair.
				    if (x > 0) {
				        fromAtom.setElectronProp(x);
				        status = 24;
				    } else {
				        throw new MolFormatException("Extended Feature import error.\n" +
							"Could not set implicit lone pair value to " + x);
				    }
				}
				else if (status == 26) // +1 attachment point
				{
					if (x >= 0 && x < ac)
					{
					    x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
						a = m.getAtom(x);
						// The radical is cleared on the atom before new attachment-point atoms
						// (atom number 138) are bonded to it.
						a.setRadical(0);
						if (grp == 1 || grp == 3) {
						    MolAtom ap = new MolAtom(138);
						    ap.setRgroupAttachmentPointOrder(1);
                            MolBond b = new MolBond(a, ap, 1);
                            m.add(ap);
                            m.add(b);
						}
						if (grp == 2 || grp == 3) {
						    MolAtom ap = new MolAtom(138);
						    ap.setRgroupAttachmentPointOrder(2);
                            MolBond b = new MolBond(a, ap, 1);
                            m.add(ap);
                            m.add(b);
						}
					}
					else
						throw new MolFormatException("Extended Feature import error.\n" +
							"Could not set attachment point to " + x);
				}
				else if (status == 31) {
				    if (x >= 0 && x < ac) {
				        x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
				        atom_BS = m.getAtom(x);
				        status = 32;
				    } else {
				        throw new MolFormatException("Extended Feature import error. Bicyclo stereo descriptor setting failure");
				    }
				}
				else if (status == 32) {
				    if (x >= 0 && x < ac) {
				        x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
				        conn_BS = m.getAtom(x);
				        status = 33;
				    } else {
				        throw new MolFormatException("Extended Feature import error. Bicyclo stereo descriptor setting failure");
				    }
				}
				else if (status == 33) {
				    // Atoms of the first ring list are collected until a ',' or ':' moves the
				    // state to 34, but only once at least one atom was read.
				    if (x >= 0 && x < ac) {
				        x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
				        if (ring1 == null)
				            ring1 = new IntVector();
				        ring1.add(x);
				    } else {
				        throw new MolFormatException("Extended Feature import error. Bicyclo stereo descriptor setting failure");
				    }
				}
				else if (status == 34) {
				    if (x >= 0 && x < ac) {
				        x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
				        if (ring2 == null)
				            ring2 = new IntVector();
				        ring2.add(x);
				    } else {
				        throw new MolFormatException("Extended Feature import error. Bicyclo stereo descriptor setting failure");
				    }
				} else if (status == 36) {
				    // The R-group index digits must be followed directly by '='; the '=' is
				    // consumed here and the state goes back to 35 to expect the '{' body.
				    ++i;
				    c = line.charAt(i);
				    if (c != '=') {
					    throw new MolFormatException( "Invalid string representation in RGMolecule index information: missing '='" );
				    }
				    rgIndex = x;
				    status = 35;
				} else if (status == 37) {
				    // skip ':'
				    ++i;
				    c = line.charAt(i);
				    if (c != ':') {
					    throw new MolFormatException( "Invalid string representation in ligand order: missing ':'" );
				    }
				    x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
				    ligandOrderCenter = m.getAtom(x);
				    ligandOrder = new IntVector();
				    status = 38;
				} else if (status == 38) {
				    x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
				    ligandOrder.add(x);
				}
			}
			else if (c == '$')
			{
				boolean value = false;
				StringBuffer strb = new StringBuffer();
				// '$_AV:' marks the entries as atom values, which become extra labels instead of
				// aliases. Entries are ';'-separated and matched to atoms by position, so empty
				// entries still count; a closing '$' resumes the feature loop.
				if (i + 4 < last && line.charAt(i + 1) == '_' &&
					line.charAt(i + 2) == 'A' && line.charAt(i + 3) == 'V' &&
					line.charAt(i + 4) == ':')
				{
					value = true;
					i += 4;
				}
				x = 0;
				for (++i; i < last;)
				{
					strb.setLength(0);
					i = parseLinetoString(line, i, strb, null, ";$|");
					if (strb.length() != 0)
					    setAliasString(m, nR, nA, nP, x, value, strb.toString());
					c = line.charAt(i);
					if (c == ';')
					{
						++x;
						++i;
						continue;
					}
					if (c == '$')
						break;
					if (c == '|')
					{
						// An alias list ending at '|' ends the whole extension block, so
						// post-processing runs here instead of at the end of the method.
						postProcess(m, dim, up_down_restored);
						return i;
					}
					throw new MolFormatException("Extended Feature import error. Definition end missing.");
				}
			}
			else if (c == '(')
			{
				// Coordinates are ';'-separated 'x,y,z' entries in atom order; an empty entry sets
				// the origin. A '|', space or tab before the closing ')' ends the block early,
				// running postProcess.
				x = 0;
				for (++i; i < last;)
				{
					c = line.charAt(i);
					if (c == ';')
					{
						++x;
						++i;
						continue;
					}
					if (c == ')')
						break;
					if (c == '|' || c == ' ' || c == '\t')
					{
						postProcess(m, dim, up_down_restored);
						return i;
					}
					int j, coordStart;
					for (coordStart = j = i; i < last && c != ')' && c != ';'; ++i, c = line.charAt(i));
					String crd = line.substring(coordStart, i);
					j = crd.length();
                    int xr = recalculateAtomIndexIfReaction(x, nR, nP, nA);
					a = m.getAtom(xr);
					if (j == 0)
						a.setXYZ(0, 0, 0);
					else
					{
						double[] val = new double[3];
						int cStart = coordStart;
						int n = 0;
						// Fields ending in the first two commas fill x and y; once both are set,
						// the rest of the entry becomes z, so '1.5,2' leaves z at 0.
						for (int k = coordStart; k < i; ++k)
						{
							c = line.charAt(k);
							if (n < 2 && c == ',')
							{
								String coord = line.substring(cStart, k);
								val[n++] = coord.length() == 0 ? 0.0 : Double.valueOf(coord).doubleValue();
								cStart = k + 1;
							}
							else if (n == 2)
							{
								String coord = line.substring(cStart, i);
								val[n++] = coord.length() == 0 ? 0.0 : Double.valueOf(coord).doubleValue();
							}
						}
						a.setXYZ(val[0], val[1], val[2]);
						// The dimension is 2 once some y is non-zero and 3 once some z is; for
						// example '(1,0,0;1,2,0)' gives 2, and a later non-zero z raises it to 3.
						if (dim == 0)
						{
							if (val[2] != 0)
								dim = 3;
							else if (val[1] != 0)
								dim = 2;
						}
						else if (dim == 2 && val[2] != 0)
							dim = 3;
					}
				}
				if (dim > 0 && rxn != null)
					rxn.setReactionArrow();
			}
			else if( c == '|' || c == ' ' || c == '\t') {
			    // A terminator flushes a bicyclo descriptor or ligand order that is still pending,
			    // since those lists have no closing mark of their own.
			    if (status == 34) {
				    BicycloStereoDescriptor d = 
				        createBicycloSD(atom_BS, conn_BS, value_BS, ring1, ring2, m);
				    atom_BS.setBicycloStereo(BicycloStereoRecognizer.addStereoDescriptor(
				            d, atom_BS.getBicycloStereo()));
				    atom_BS = null;
				    conn_BS = null;
				    ring1.clear();
				    ring2.clear();
			    } else if (status == 38) {
			        for (int j = 0; j < ligandOrder.size(); j++) {
			            ligandOrderCenter.setLigandOrder(j+1, m.getAtom(ligandOrder.get(j)));
			        }
			    }
				break ExtendedFeatures;
			}
			else if( c == ',' || c == ':' ) {
				// ',' and ':' end one entry of a multi-part feature: a new fragment group, the end
				// of the first bicyclo ring list, a finished descriptor, or a finished ligand
				// order.
				if( status == 6 )
					status = 5;
			    else if (status == 33) {
			        if (ring1 != null && ring1.size() != 0)
			            status = 34;
			    } else if (status == 34) {
			        BicycloStereoDescriptor d = 
				        createBicycloSD(atom_BS, conn_BS, value_BS, ring1, ring2, m);
				    atom_BS.setBicycloStereo(BicycloStereoRecognizer.addStereoDescriptor(
				            d, atom_BS.getBicycloStereo()));
				    atom_BS = null;
				    conn_BS = null;
				    ring1.clear();
				    ring2.clear();
				    status = 31;
			    } else if (status == 38) {
			        for (int j = 0; j < ligandOrder.size(); j++) {
			            ligandOrderCenter.setLigandOrder(j+1, m.getAtom(ligandOrder.get(j)));
			        }
			        status = 37;
			    }

		    } else if( c != '.' )
			    throw new MolFormatException(c + ": unknown BeldeTia Extended SMILES feature");
		}

		postProcess(m, dim, up_down_restored);
        return i;
	}
	
	private static final void setAliasString(
	    final Molecule m,
	    final int nR,
	    final int nA,
	    final int nP,
	    final int x, 
	    final boolean value,
	    final String alias
	) throws MolFormatException
	{
        int l = alias.length();
        // The alias index is remapped like other atom indices and must name an existing atom.
        final int xr = recalculateAtomIndexIfReaction(x, nR, nP, nA);
        if (xr >= m.getAtomCount()) {
            throw new MolFormatException("Extended Feature import error. \n"
                    + "Could not set alias string to the " + xr
                    + "th atom. No such atom.");
        }
        final MolAtom a = m.getAtom(xr);
        // Plain aliases with special forms: a '_p' suffix makes atom number 136 with the suffix
        // stripped, '_Rn' turns an atom of number 131 into 134 with R-group n, and '_APn' makes an
        // attachment point of order n. For example '_R12' gives R-group 12.
        if (!value && alias.charAt(l - 1) == 'p' && alias.charAt(l - 2) == '_') {
            a.setAtno(136);
            a.setAliasstr(alias.substring(0, l - 2));
        } else if (!value && alias.charAt(0) == '_' && alias.charAt(1) == 'R'){
            int rgidx = 0;
            for (int z = 2; z < l; ++z) {
                final char n = alias.charAt(z);
                if (n > '9' || n < '0') {
                    break;
                }
                rgidx = 10*rgidx + (n - 48);
            }
            if (a.getAtno() == 131) {
                String qstr = a.getQueryString();
                a.setAtno(134);
                a.setRgroup(rgidx);
                if (qstr != null && qstr.equals("[$([#1,*])]")) {
                    // the plain R group query string is dropped
                    a.setQueryString(null);
                }
            }
        } else if (!value && alias.charAt(0) == '_' && alias.charAt(1) == 'A' && alias.charAt(2) == 'P') {
            int order = 0;
            for (int z = 3; z < l; ++z) {
                final char n = alias.charAt(z);
                if (n > '9' || n < '0') {
                    break;
                }
                order = 10*order + (n - 48);
            }
            a.setQueryString(null);
            a.setAtno(138);
            a.setRgroupAttachmentPointOrder(order);
        } else {
            // atom values go to the extra label, other texts to the alias
            if (value)
                a.setExtraLabel(alias);
            else
                a.setAliasstr(alias);
            
        }
	}

    private Molecule readRGroup(String rgroupString) throws IOException {
        // The nested string is parsed by a new importer with copied options; when it yields an
        // R-group molecule only its root is returned.
        final CxsmilesImport importer = new CxsmilesImport(this);
        final Molecule result = importer.createMol();
        importer.readMol(rgroupString, result);
        return (result instanceof RgMolecule) ? ((RgMolecule)result).getRoot() : result;
    }
	
	private static BicycloStereoDescriptor createBicycloSD(
	        MolAtom atom_BS, 
	        MolAtom conn_BS, 
	        int value_BS, 
	        IntVector ring1, 
	        IntVector ring2, 
	        Molecule m) {
	    // Converts the collected ring index lists into atom arrays for the descriptor.
	    MolAtom[] bridge1 = new MolAtom[ring1.size()];
	    for (int j = 0; j < bridge1.length; j++)
	        bridge1[j] = m.getAtom(ring1.get(j));
	    MolAtom[] bridge2 = new MolAtom[ring2.size()];
	    for (int j = 0; j < bridge2.length; j++)
	        bridge2[j] = m.getAtom(ring2.get(j));
	    BicycloStereoDescriptor d = new BicycloStereoDescriptor(
				conn_BS, value_BS, bridge1, bridge2);
	    return d;
    }
	
	final static Molecule getFragment(RxnMolecule rxn, int x, boolean remove)
	{
		// The component index counts reactants first, then agents, then products; with remove set
		// the component is taken out of the reaction, shifting later indices.
		int r = rxn.getReactantCount();
		int a = rxn.getAgentCount();
		if (x < r)
			return remove? rxn.removeComponent(REACTANTS, x) : rxn.getReactant(x);
		if (x < r + a)
			return remove? rxn.removeComponent(AGENTS, x - r) : rxn.getAgent(x - r);
		return remove? rxn.removeComponent(PRODUCTS, x - r - a) : rxn.getProduct(x - r - a);
	}

	final boolean postProcess(Molecule m, int dim, boolean up_down_bond)
	{
 		// register dimension
 		m.setDim( dim );

 		// Deferred multicenter groups are built before bond flags and parities are adjusted.
 		processMulticenterSg(m);
 		// clear CT flags of double bonds that cannot be CT
		if (dim > 0)
		{
 			// With coordinates present, any double bond that canBeCT rejects for its two atoms has
 			// its cis/trans flags (mask 448) cleared.
 			for (int i = 0, bc = m.getBondCount(); i < bc; ++i)
			{
				MolBond b = m.getBond(i);
				if (b.getType() == 2) // double bond
					if (!m.canBeCT
					(
						m.indexOf(b.getAtom1()),
						m.indexOf(b.getAtom2())
					))
					{
						b.setFlags(0, 448);
					}
			}
		}
		// For 2D input without explicit up/down bonds, each atom's low three flag bits are passed
		// as parity to setParity, and the method returns true when setParity fails.
		if (!up_down_bond && dim == 2)
		{
			int ac = m.getAtomCount();
			int[] parity = new int[ac];
			for (int i = 0; i < ac; ++i)
				parity[i] = m.getAtom(i).getFlags() & 7;
  			return !m.setParity(parity);
  		}
  		return true;
	}

    private void processMulticenterSg(Molecule m) {
        if( m instanceof RgMolecule && multicenterSgroups != null) {
            final RgMolecule rgmol = (RgMolecule)m;
            RxnMolecule rxn = null;
            final Set<MolAtom> keys = multicenterSgroups.keySet();
            // Each member's whole fragment is merged into the centre's fragment, so the sgroup and
            // all its atoms share one parent; merging can empty reaction components, which are
            // removed afterwards.
            for( MolAtom sgCenter : keys ) {
                final Molecule parentCenter = (Molecule) sgCenter.getParent();
                final LinkedList<MolAtom> sgAtoms = multicenterSgroups.get(sgCenter);
                for( MolAtom a : sgAtoms ) {
                    final MoleculeGraph p = a.getParent();
                    moveAllAtoms(parentCenter, p);
                }
                final MulticenterSgroup msg = new MulticenterSgroup(parentCenter);
                msg.setCentralAtom(sgCenter);
                for( MolAtom a : sgAtoms ) {
                    msg.add(a);
                }
                parentCenter.addSgroup(msg, true);
            }
            final Molecule root = rgmol.getRoot();
            if (root instanceof RxnMolecule) {
                rxn = (RxnMolecule)root;
                rxn.removeEmptyComponents();
            }
        }
    }

    /**
     * Bonds are moved before atoms, skipping those already in the target; the arrays are read
     * before removeAll clears the source graph.
     */
    private static void moveAllAtoms(MoleculeGraph to, MoleculeGraph p) {
        if (to == p)
            return;
        final MolBond[] bonds = p.getBondArray();
        for( MolBond b : bonds ) {
            if( b.getParent() != to )
                to.add(b);
        }
        final MolAtom[] atoms = p.getAtomArray();
        for( MolAtom a : atoms ) {
            if( a.getParent() != to )
                to.add(a);
        }
        p.removeAll();
    }

    /**
     * Maps string order (reactants, agents, products) to the molecule's order (reactants,
     * products, agents). Example with 3 reactant, 2 product and 4 agent atoms: index 4 becomes 6,
     * and index 8 becomes 4.
     */
    final static int recalculateAtomIndexIfReaction(int idx, int nR, int nP, int nA)
    {
        if (idx < nR) {
            return idx;
        }
        if (idx < nA + nR) {
            return idx + nP;
        }
        return idx - nA;
    }

    /**
     * Same remapping as for atoms, but using bond totals per component.
     */
    final static int recalculateBondIndexIfReaction(int bidx, int eR, int eP, int eA)
    {
        if( bidx < eR ) {
            return bidx;
        }
        if( bidx < eA + eR ) {
            return bidx + eP;
        }
        return bidx - eA;
    }

     /**
      * Returns null when the molecule is neither a reaction nor an R-group molecule with a
      * reaction root.
      */
     final static RxnMolecule getRxnMolecule(Molecule m)
     {
        RxnMolecule rxn = null;
        if( m instanceof RxnMolecule )
        {
            rxn = (RxnMolecule)m;
        }
        else if( m instanceof RgMolecule )
        {
            Molecule r = ((RgMolecule)m).getRoot();
            if( r instanceof RxnMolecule )
            {
                rxn = (RxnMolecule) r;
            }
        }
        return rxn;
    }

    /**
     * Sums atom counts over all components of one role; zero when there is no reaction.
     */
    final static int getComponentNodeCount(RxnMolecule rxn, int component)
    {
        if( rxn == null ) {
            return 0;
        }
        int n = 0;
        if( component == REACTANTS )
        {
            for( int i = 0; i < rxn.getReactantCount(); ++i )
            {
                n += rxn.getReactant(i).getAtomCount();
            }
        }
        else if( component == PRODUCTS )
        {
            for( int i = 0; i < rxn.getProductCount(); ++i )
            {
                n +=  rxn.getProduct(i).getAtomCount();
            }
        }
        else if( component == AGENTS )
        {
            for( int i = 0; i < rxn.getAgentCount(); ++i ) {
                n += rxn.getAgent(i).getAtomCount();
            }
        }
        return n;
    }

    final static int getComponentEdgeCount(RxnMolecule rxn, int component)
    {
        if( rxn == null ) {
            return 0;
        }
        int n = 0;
        if( component == REACTANTS )
        {
            for( int i = 0; i < rxn.getReactantCount(); ++i )
            {
                n += rxn.getReactant(i).getBondCount();
            }
        }
        else if( component == PRODUCTS )
        {
            for( int i = 0; i < rxn.getProductCount(); ++i )
            {
                n +=  rxn.getProduct(i).getBondCount();
            }
        }
        else if( component == AGENTS )
        {
            for( int i = 0; i < rxn.getAgentCount(); ++i )
            {
                n += rxn.getAgent(i).getBondCount();
            }
        }
        return n;
    }
    
    final static int readDataSgroup(final String line, final int startIdx,
            final Molecule m, int nR, int nP, int nA) throws java.io.IOException {
        final DataSgroup sg = new DataSgroup(m);
        int cEnd;
        int cStart;
        char c = line.charAt(startIdx);
        int last = line.length();
        int i = 0;
        // Member atom indices are read up to the ':' before the field name. A '|' first returns at
        // once, leaving the group with members but no fields.
        for (i = startIdx; i < last; ++i)
        {
            c = line.charAt(i);
            if( !(c >= '0' && c <= '9') ) {
                if( c == ':' ) {
                    break;
                } else if (c == '|' ) {
                    return i;
                }
            }
            else {
                int x = 0;
                for (; i < last; ++i)
                {
                    c = line.charAt(i);
                    if (c < '0' || c > '9')
                    {
                        --i;
                        break;
                    }
                    else
                        x = 10 * x + (c - '0');
                }
                // recalculate the atom index for reaction components
                x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
                final MolAtom a = m.getAtom(x);
                sg.add(a);
                m.setSgroupParent(a, sg, true);
            }
        }
        // reading the DataSgroup fields
        ++i;
        StringBuffer strb = new StringBuffer();
        try {
            i = parseLinetoString(line, i, strb, stepCharDataSgroup, separatorDataSgroup);
        } catch (Exception e) {
            throw new MolFormatException("Invalid field name in DataSgroup");
        }
        sg.setFieldName(strb.toString());
        strb.setLength(0);
        try {
            i = parseLinetoString(line, i, strb, stepCharDataSgroup, separatorDataSgroup);
        } catch (Exception e) {
            throw new MolFormatException("Invalid data value in DataSgroup");
        }
        sg.setData(strb.toString());
        strb.setLength(0);
        try {
            i = parseLinetoString(line, i, strb, stepCharDataSgroup, separatorDataSgroup);
        } catch (Exception e) {
            throw new MolFormatException("Invalid query operator in DataSgroup");
        }
        sg.setQueryOp(strb.toString());
        strb.setLength(0);
        try {
            i = parseLinetoString(line, i, strb, stepCharDataSgroup, separatorDataSgroup);
        } catch (Exception e) {
            throw new MolFormatException("Invalid unit in DataSgroup");
        }
        sg.setUnits(strb.toString());
        strb.setLength(0);
        try {
            i = parseLinetoString(line, i, strb, stepCharDataSgroup, separatorDataSgroup);
        } catch (Exception e) {
            throw new MolFormatException("Invalid tag in DataSgroup");
        }
        // A tag is stored only when it is exactly one character long.
        if ( strb.length() == 1 ) {
            sg.setTag(strb.charAt(0));
        }
        c = line.charAt(i);
        // An optional '(…)' after the fields holds one or two numbers: a single -1 attaches the
        // data to the group, and two numbers set its absolute position. The returned index points
        // past the ')'.
        if( c == '(' ) { // x,y coordinates for DataSgroup
            ++i;
            for (cStart = i; i < last && c != ')'; ++i, c = line.charAt(i));
            ++i;
            cEnd = i;
            final double[] val = new double[2];
            int n = 0; //x or y coordinate
            for (i = cStart; i < cEnd; ++i) {
                c = line.charAt(i);
                if (c == ',' || i == cEnd-1) {
                    final String coord = line.substring(cStart, i);
                    val[n++] = coord.length() == 0 ? 0.0 : Double
                            .valueOf(coord).doubleValue();
                    cStart = i+1;
                }
            }
            // a single -1 attaches the data, two values are absolute coordinates
            if (n == 1 && val[0] == -1) {
                sg.setDataDetached(false);
            } else if (n == 2){
                sg.setAbsoluteXY(val[0], val[1]);
            }
        }
        return i;
    }

    final static int parseLinetoString(
        final String line, 
        int i, 
        final StringBuffer strb, 
        final String stepForwardChars, 
        final String separatorChars
    ) throws java.io.IOException
    {
        char c = 0;
        final int last = line.length();
        for( ; i < last; ++i ) {
            c = line.charAt(i);
            // A '&#digits;' numeric character reference is decoded into one char, for example
            // '&#44;' becomes ','; a '&' not followed by '#', or a reference not closed by ';',
            // throws.
            if (c == '&') { // HTML symbol
                ++i;
                c = line.charAt(i);
                if (c != '#')
                    throw new MolFormatException();
                ++i;
                c = line.charAt(i);
                if (c >= '0' &&  c <= '9') {
                    char x = 0;
                    for (; i < last; ++i) {
                        c = line.charAt(i);
                        if (c < '0' || c > '9') {
                            --i; // get back to last char on non-digit part
                            break;
                        } else {
                            x =  (char) (10 * x + (c - '0'));
                        }
                    }
                    strb.append(x);
                    ++i; // last on non-digit part => step to the next
                }
                c = line.charAt(i);
                if( c != ';' )
                    throw new MolFormatException();
            } else if (stepForwardChars != null
                    && stepForwardChars.indexOf(c) >= 0) {
                ++i; // terminated tag char is not added to string field
                break;
            } else if (separatorChars != null
                    && separatorChars.indexOf(c) >= 0) {
                break;
            } else {
                strb.append(c);
            }
        }
        // Returns the index of a separator left in place, the index after a consumed step
        // character, or the line length.
        return i;
    }
}
