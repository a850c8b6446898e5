/*
 * Static helpers that turn token arrays and attribute strings from an XML molecule document into
 * atoms, bonds, S-groups, graphics points and document settings, then resolve cross references
 * once everything is read. The per-atom array readers apply token k to atom k, so
 * readAtomIdentifiers must first create the atoms and fill the two id maps that later lookups use.
 * Bond data collects in parallel lists through readAtomRefs1, readAtomRefs2 and readOrder, and
 * processBondArrays turns it into bonds. References that may point forward (link-node outers,
 * parities, ligand orders, temporary graphics points, atom-set and electron-flow points) are
 * stored as strings first and resolved by later passes such as setLinkNodeOuters, setAtomParities
 * and endObjectReading. The class holds no mutable state; the caller carries the maps and lists
 * from call to call.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.common.util.IntVector;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.smiles.SmartsAtomQuerifier;
import beldetia.marvin.modules.ResidueInfo;
import beldetia.marvin.util.MolImportUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MEFlowBasePoint;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class PostProcessingUtil {

    /**
     * Order in which reaction component lists are counted when a document-wide molecule index is
     * mapped to a reaction component; findInRxn and countSubMolecules must both walk this same
     * order so their counts agree.
     */
    private static final int[] REACTION_LIST_IDS = { 
    	0, 2, 1 
    };

    /**
     * Builds one bond per entry of four parallel lists filled by readAtomRefs1, readAtomRefs2 and
     * readOrder, plus optional extra properties. Returns false without touching the molecule when
     * no bonds were read, and throws when the lists differ in length or a referenced atom id is
     * not in idAtomHash. On success it clears all four lists, so the caller can reuse them for the
     * next molecule.
     */
    public static boolean processBondArrays(Molecule mol, Map<String, MolAtom> idAtomHash, List<String> bondAtomRefs1Array, 
            List<String> bondAtomRefs2Array, IntVector bondFlagsArray, List<Object[]> bondXPropsArray) throws MolFormatException {
    	List<String> refs1 = bondAtomRefs1Array;
    	List<String> refs2 = bondAtomRefs2Array;
    	IntVector flagsv = bondFlagsArray;
    	List<Object[]> xpropsv = bondXPropsArray;
        int nb = refs1.size();
        if (nb == 0) {
            return false;
        }

        // readOrder adds one flags entry and one property slot per token, so a length mismatch
        // here means the order array and the two atom-reference arrays had different token counts.
        if (refs2.size() != nb || flagsv.size() != nb || xpropsv.size() != nb) {
            throw new MolFormatException("Bond arrays must have equal size");
        }

        Map<String, MolAtom> atomHash = idAtomHash;
        for (int i = 0; i < nb; i++) {
            String ref1 = refs1.get(i);
            String ref2 = refs2.get(i);
            MolAtom a1 = atomHash.get(ref1);
            MolAtom a2 = atomHash.get(ref2);
            if (a1 == null || a2 == null) {
                throw new MolFormatException("Atom " + (a1 == null ? ref1 : ref2) +
                                             " does not exist in bond definition " +
                                             ref1 + "-" + ref2);
            }
            int f = flagsv.get(i);
            Object[] xprops = xpropsv.get(i);
            // Slot 0 holds a query string; "0" or null means a plain bond built from the order
            // flags, anything else must start with "str:" or createQueryBond throws.
            String qprops = (String)xprops[0];
            MolBond b;
            if (qprops != null && !qprops.equals("0")) {
                b = createQueryBond(a1, a2, qprops);
            }
            else {
                b = new MolBond(a1, a2, f);
            }

            // a bond to an explicit hydrogen uses up one implicit hydrogen of the neighbour
            if (a1.getAtno() == 1) {
                int h2 = a2.getNonQueryImplicitHcount();
                if (h2 > 0) {
                    a2.setNonQueryImplicitHcount(h2 - 1);
                }
            }
            if (a2.getAtno() == 1) {
                int h1 = a1.getNonQueryImplicitHcount();
                if (h1 > 0) {
                    a1.setNonQueryImplicitHcount(h1 - 1);
                }
            }
            mol.add(b);
        }

        // Double-bond stereo is applied in a second pass, after all bonds exist, and relies on
        // bond i of the molecule being the one added at step i of the first loop, so the molecule
        // is expected to hold no bonds before this call.
        for (int i = 0; i < nb; i++) {
            Object[] xprops = xpropsv.get(i);
            if (xprops.length > 1) {
                String[] dbBondStereoProps = (String[])xprops[1];
                MolBond b = mol.getBond(i);
                int f = processDbStereo(b, dbBondStereoProps, atomHash);
                
                b.setFlags(f);
            }
        }

        refs1.clear();
        refs2.clear();
        flagsv.clear();
        xpropsv.clear();
        return true;
    }

    /**
     * The stereo array comes from getRefsArray plus readDbBondStereo: entries 0 to 3 are atom ids
     * and entry 4 is the letter. "C" selects 128 and "T" selects 64; any other letter leaves the
     * flags unchanged. Only the first and fourth atoms are passed to transformCT, and its result
     * replaces the bits under 0x1c0 while the rest of the flags are kept.
     */
    private static int processDbStereo(MolBond b, String[] dbBondStereoProps, Map<String,MolAtom> atomHash) {
        int f = b.getFlags();
        if (dbBondStereoProps != null) {
            String[] refs = dbBondStereoProps;
            int stereo = refs[4].equals("C") ? 128 :
                        (refs[4].equals("T") ? 64 : 0);
            if (stereo != 0) {
                MolAtom a1 = atomHash.get(refs[0]);
                MolAtom a4 = atomHash.get(refs[3]);
                int stereoFlag = b.transformCT(a1, a4, stereo);
                f = (f & ~0x1c0) | stereoFlag;
            }
        }
        return f;
    }

    /**
     * Each key names an S-group; for repeating-unit groups, a non-empty correspondence list pairs
     * its bonds with the group's bond list through addCrossingBonds. With no correspondence, a
     * bond list of exactly four bonds is split into head (first two) and tail (last two) crossing
     * bonds; any other size is ignored, as is a key missing from either map.
     */
    public static void processBondCorrespondence(Molecule mol, Map<String, Sgroup> atomSgroupRefHash, 
            Map<String, IntVector> bondListIdHash, Map<String, IntVector> correspondenceIdHash) {
        for (Iterator<String> it = atomSgroupRefHash.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            Sgroup sg = (Sgroup)atomSgroupRefHash.get(key);
            if (sg instanceof RepeatingUnitSgroup) {
                RepeatingUnitSgroup srusg = (RepeatingUnitSgroup)sg;
                IntVector crsList = (IntVector)correspondenceIdHash.get(key);
                IntVector bondList = (IntVector)bondListIdHash.get(key);
                if (crsList != null && bondList != null) {
                    if (crsList.size() != 0) {
                        srusg.addCrossingBonds(convert(crsList, mol), convert(bondList, mol));
                    }
                    else if (bondList.size() == 4) {
                        List<MolBond> l = convert(bondList, mol);
			MolBond[] head = new MolBond[2];
			head[0] = l.get(0);
			head[1] = l.get(1);
                        srusg.setHeadCrossingBonds(head);
			MolBond[] tail = new MolBond[2];
			tail[0] = l.get(2);
			tail[1] = l.get(3);
                        srusg.setTailCrossingBonds(tail);
                    }
                }
            }
        }
    }

    /**
     * The integers are zero-based bond indexes, as produced by readBondList, so they must be
     * resolved after all bonds have been added to the molecule.
     */
    private static List<MolBond> convert(IntVector bondList, Molecule mol) {
        List<MolBond> convertedList = new ArrayList<MolBond>();
        int nb = bondList.size();
        for (int i = 0; i < nb; i++) {
            int id = bondList.get(i);
            convertedList.add((MolBond)mol.getBond(id));
        }
        return convertedList;
    }

    private static MolBond createQueryBond(MolAtom a1, MolAtom a2, String qprops) throws MolFormatException {
        if (qprops.startsWith("str:")) {
            return new QueryBond(a1, a2, qprops.substring(4));
        }
        else {
            throw new MolFormatException("invalid mrvQueryProps \"" + qprops + "\"");
        }
    }

    /**
     * For atoms with atomic number 134, the whitespace-separated atom ids give the ligand order
     * starting at 1. Example: "a3 a7" sets a3 as ligand 1 and a7 as ligand 2. It must run after
     * bonds exist, because setLigandOrder works on the atom's ligands.
     */
    public static void processLigandOrderHash(Molecule mol, Map<MolAtom, String> ligandOrderHash, Map<String, MolAtom> idAtomHash) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == 134) {
                String refs = ligandOrderHash.get(atom);
                if (refs != null && refs.length() > 0) {
                    StringTokenizer st = new StringTokenizer(refs);
                    for (int j = 1; st.hasMoreTokens();) {
                        String atomId = st.nextToken();
                        MolAtom ligand = idAtomHash.get(atomId);
                        atom.setLigandOrder(j, ligand);
                        ++j;
                    }
                }
            }
        }
    }

    /**
     * Each value comes from getRefsArray plus readAtomParity: the first entries are ligand atom
     * ids and the last is the parity text. Ligand ids are turned into ligand indexes, and
     * paritySign gives the sign of that ordering; with three ligands the fourth slot is
     * Integer.MAX_VALUE. The signed parity 1 is stored as 2 and -1 as 1, anything else as 0.
     * Example: refs "a2 a3 a4 a5" with "1" and a sign of -1 give parity -1, so setParity receives
     * 1.
     */
    public static void setAtomParities(MoleculeGraph molg, Map<String, MolAtom> idAtomHash, Map<MolAtom, String[]> atomParityHash) {
        for (Iterator<MolAtom> keys = atomParityHash.keySet().iterator(); keys.hasNext(); ) {
            MolAtom a = keys.next();
            String[] refs = (String[])atomParityHash.get(a);
            int[] order = new int[refs.length-1];
            for (int i = 0; i < order.length; i++) {
                MolAtom aa = (MolAtom)idAtomHash.get(refs[i]);
                order[i] = a.getLigandIndex(aa);
            }
            String sparity = refs[order.length];
            int parity = 0;
            if (sparity.equals("1")) {
                parity = 1;
            }
            else if (sparity.equals("-1")) {
                parity = -1;
            }
            int sign = 0;
            if (order.length == 3) {
                sign = MolAtom.paritySign(order[0], order[1], order[2], Integer.MAX_VALUE);
            }
            else if (order.length == 4) {
                sign = MolAtom.paritySign(order[0], order[1], order[2], order[3]);
            }
            parity *= sign;
            int i = molg.indexOf(a);
            molg.setParity(i, (parity == 1 ? 2 :
                                             (parity == -1 ? 1 :
                                                             0)));
        }
    }

    /**
     * Resolves the id strings held in each BicycloStereoIndexDescriptor into atoms and attaches
     * the resulting descriptor array to the key atom; it must run after all atoms are registered
     * in idAtomHash.
     */
    public static void setBicycloStereoDescriptors(Molecule mol, Map<String, MolAtom> idAtomHash, 
                          HashMap<MolAtom, ArrayList<BicycloStereoIndexDescriptor>> bicycloStereoHash) {
        for (Iterator<MolAtom> keys = bicycloStereoHash.keySet().iterator(); keys.hasNext(); ) {
            MolAtom a = keys.next();
            ArrayList<BicycloStereoIndexDescriptor> indexDescriptors = (ArrayList<BicycloStereoIndexDescriptor>)bicycloStereoHash.get(a);
            if (indexDescriptors != null) {
                BicycloStereoDescriptor[] descriptors = new BicycloStereoDescriptor[indexDescriptors.size()];
                for (int i = 0; i < descriptors.length; i++) {
                    BicycloStereoIndexDescriptor indexDescriptor = indexDescriptors.get(i);
                    MolAtom connectionAtom = (MolAtom)idAtomHash.get(indexDescriptor.connectionAtom);
                    MolAtom[] highBridge = (MolAtom[])getBridgeAtoms(idAtomHash, indexDescriptor.highBridge);
                    MolAtom[] lowBridge = (MolAtom[])getBridgeAtoms(idAtomHash, indexDescriptor.lowBridge);
                    descriptors[i] = new BicycloStereoDescriptor(connectionAtom, indexDescriptor.stereoValue, highBridge, lowBridge);
                }
                a.setBicycloStereo(descriptors);
            }
        }
    }

    /**
     * The bridge arrays come from getRefsArray, whose last slot is reserved, so only the first
     * length-1 ids are resolved. Example: an array of four slots yields three bridge atoms.
     */
    private static MolAtom[] getBridgeAtoms(Map<String, MolAtom> idAtomHash, String[] bridgeIndexes) {
        MolAtom[] highBridge = new MolAtom[bridgeIndexes.length - 1];
        for (int i = 0; i < bridgeIndexes.length - 1; i++) {
            highBridge[i] = idAtomHash.get(bridgeIndexes[i]);
        }
        return highBridge;
    }

    /**
     * When no atom received an explicit hydrogen count, the whole molecule is checked at once;
     * otherwise atoms listed by readHydrogenCounts are skipped so their read counts are not
     * recomputed.
     */
    public static void valenceCheck(Molecule mol, Set<MolAtom> atomsWithHcount) {
        if (atomsWithHcount.size() == 0) {
            mol.valenceCheck();
        }
        else {
            int n = mol.getAtomCount();
            for (int i = 0; i < n; i++) {
                MolAtom a = mol.getAtom(i);
                if (!atomsWithHcount.contains(a)) {
                    a.valenceCheck();
                }
            }
        }
    }

    /**
     * Second pass for storeLinkNodeOuters: the atom ids saved as query properties are turned into
     * ligand indexes, then the properties are cleared. The second outer is looked at only when the
     * first was a reference. It needs bonds in place, since getLigandIndex depends on them.
     */
    public static void setLinkNodeOuters(Molecule mol, Map<String, MolAtom> ahash, boolean linkNodeRefNeedsUpdating) {
        //if any LINKNODE atom had references instead then atom indices, they have to be updated
        if (linkNodeRefNeedsUpdating) { 
            int ac = mol.getAtomCount();
            for (int i = 0; i < ac; i++) {
                MolAtom atom = mol.getAtom(i);
                Object aRef = atom.getQProp("LINKNODE_OUTER0");
                if (aRef != null) {
                    MolAtom aa = ahash.get(aRef);
                    int outer0 = atom.getLigandIndex(aa);
                    atom.setLinkNodeOuterAtom(0, outer0);
                    atom.setQProp("LINKNODE_OUTER0", null);
                    aRef = atom.getQProp("LINKNODE_OUTER1");
                    if (aRef != null) {
                        aa = ahash.get(aRef);
                        int outer1 = atom.getLigandIndex(aa);
                        atom.setLinkNodeOuterAtom(1, outer1);
                        atom.setQProp("LINKNODE_OUTER1", null);
                    }
                }
            }
        }
    }

    /**
     * Parameter i chooses the dimension: 2 raises it to at least 2, 3 forces 3, and other values
     * leave it. Parameter j chooses the axis: 0 is x, 1 is y, anything else z. Token k is applied
     * to atom k. Example: dimension 0, i 2, j 1 and "1.5 2.0" set y of atoms 0 and 1 and return 2.
     */
    public static int readCoordinates(Molecule mol, int dimension, int i, int j, String array) {
        int newDimension = dimension;
        if (i == 0x2) {
            if (dimension < 2) {
                newDimension = 2;
            }
        }
        else if (i == 0x3) {
            newDimension = 3;
        }

        StringTokenizer st = new StringTokenizer(array);
        for (int k = 0; st.hasMoreTokens(); k++) {
            String s = st.nextToken();
            MolAtom a = mol.getAtom(k);
            try {
                double v = Double.valueOf(s).doubleValue();
                if (j == 0) {
                    a.setX(v);
                }
                else if (j == 0x1) {
                    a.setY(v);
                }
                else {
                    a.setZ(v);
                }
            }
            catch (NumberFormatException ex) {
                // unparsable coordinates are skipped
            }
        }
        return newDimension;
    }

    /**
     * The flag passed in is carried through so one true result from any atom keeps the caller's
     * later setLinkNodeOuters pass enabled.
     */
    public static boolean readMrvLinkNodeOutValues(Molecule mol, String array, boolean needsUpdating) {
        boolean linkNodeRefNeedsUpdating = needsUpdating;
        StringTokenizer st = new StringTokenizer(array);
        for (int i = 0; st.hasMoreTokens(); ++i) {
            String s = st.nextToken();
            linkNodeRefNeedsUpdating = storeLinkNodeOuters(mol.getAtom(i), s, linkNodeRefNeedsUpdating);
        }
        return linkNodeRefNeedsUpdating;
    }

    /**
     * Tokens use the "min-max" or "max" form parsed by setLinkNodeRep, one per atom in atom order.
     */
    public static void readMrvLinkNodeRepetitions(Molecule mol, String array) {
        StringTokenizer st = new StringTokenizer(array);
        for (int i = 0; st.hasMoreTokens(); ++i) {
            String s = st.nextToken();
            setLinkNodeRep(mol.getAtom(i), s);
        }
    }
    
    /**
     * Each token must be an integer; a non-number throws NumberFormatException here, unlike the
     * readers that skip bad tokens. The stored sequence is later used by assignExtraLabelColors.
     */
    public static void readMrvSetExtraLabelSeq(Molecule mol, String array) {
        StringTokenizer st = new StringTokenizer(array);
        for (int i = 0; st.hasMoreTokens(); ++i ) {
            String s = st.nextToken();
            int k = Integer.parseInt(s);
            mol.getAtom(i).setExtraLabelSetSeq(k);
        }
    }

    /**
     * Same integer-per-atom rule as readMrvSetExtraLabelSeq, storing the set sequence instead.
     */
    public static void readMrvSetSeq(Molecule mol, String array) {
        StringTokenizer st = new StringTokenizer(array);
        for (int i = 0; st.hasMoreTokens(); ++i ) {
            String s = st.nextToken();
            int k = Integer.parseInt(s);
            mol.getAtom(i).setSetSeq(k);
        }
    }

    /**
     * Token "0" leaves an atom unchanged; any other token turns it into a pseudo atom, see
     * setPseudoAtomName.
     */
    public static void readMrvPseudos(Molecule mol, String array) {
        StringTokenizer st = new StringTokenizer(array);
        for (int i = 0; st.hasMoreTokens(); ++i) {
            String s = st.nextToken();
            setPseudoAtomName(mol.getAtom(i), s);
        }
    }

    public static void readMrvExtraLabels(Molecule mol, String array) {
        StringTokenizer st = new StringTokenizer(array);
        for (int i = 0; st.hasMoreTokens(); ++i) {
            String s = st.nextToken();
            setAtomExtraLabel(mol.getAtom(i), s);
        }    
    }

    /**
     * Each token passes through getUnescapedProperty, so "0" skips the atom and "." sets an empty
     * alias.
     */
    public static void readMrvAliasValuels(Molecule mol, String array) {
        StringTokenizer st = new StringTokenizer(array);
        for (int i = 0; st.hasMoreTokens(); ++i) {
            String s = st.nextToken();
            setAtomAlias(mol.getAtom(i), s);
        }
    }

    /**
     * Each token holds one atom's list, query string and property settings in the form parsed by
     * setAtomQueryProps; a malformed token aborts the read with MolFormatException.
     */
    public static void readMrvQueryProps(Molecule mol, String array) throws MolFormatException {
        StringTokenizer st = new StringTokenizer(array);
        for (int i = 0; st.hasMoreTokens(); ++i) {
            String s = st.nextToken();
            setAtomQueryProps(mol.getAtom(i), s);
        }
    }

    /**
     * Tokens must be integers; a non-number throws NumberFormatException from Integer.valueOf.
     */
    public static void readLonePairs(Molecule mol, String array) {
        StringTokenizer st = new StringTokenizer(array);
        for (int i = 0; st.hasMoreTokens(); ++i) {
            String s = st.nextToken();
            mol.getAtom(i).setElectronProp(Integer.valueOf(s).intValue());
        }
    }

    /**
     * Tokens are radical names or integers, translated by setAtomRadical.
     */
    public static void readRadicals(Molecule mol, String array) {
        StringTokenizer st = new StringTokenizer(array);
        for (int i = 0; st.hasMoreTokens(); ++i) {
            String s = st.nextToken();
           setAtomRadical(mol.getAtom(i), s);
        }
    }

    public static void readMrvSpecIsotopes(Molecule mol, String array) {
        StringTokenizer st = new StringTokenizer(array);
        for (int i = 0; st.hasMoreTokens(); ++i) {
            String s = st.nextToken();
            setSpecIsotopeSymbolPreferred(mol.getAtom(i), s);
        }
    }

    public static void readMrvStereoGroups(Molecule mol, String array) {
        StringTokenizer st = new StringTokenizer(array);
        for (int i = 0; st.hasMoreTokens(); ++i) {
            String s = st.nextToken();
            setAtomStereoGroup(mol.getAtom(i), s);
        }
    }

    public static void readReactionStereos(Molecule mol, String array) {
        StringTokenizer st = new StringTokenizer(array);
        for (int i = 0; st.hasMoreTokens(); ++i) {
            String s = st.nextToken();
            setAtomRxnStereo(mol.getAtom(i), s);
        }
    }

    /**
     * A token that is not an integer, such as "-", leaves that atom's map number as it was while
     * the following tokens still line up with their atoms.
     */
    public static void readMrvMappings(Molecule mol, String array) {
        StringTokenizer st = new StringTokenizer(array);
        for (int i = 0; st.hasMoreTokens(); ++i) {
            String s = st.nextToken();
            int map;
            try {
                map = Integer.parseInt(s);
                mol.getAtom(i).setAtomMap(map);
            }
            catch (NumberFormatException ex) {
                // non-integer values are ignored
            }
        }
    }

    /**
     * Residue atom names are looked up by the atom's residue type, so residue types must be read
     * before this call.
     */
    public static void readResidueAtomNames(Molecule mol, String array) {
        StringTokenizer st = new StringTokenizer(array);
        for (int i = 0; st.hasMoreTokens(); ++i) {
            String s = st.nextToken();
            MolAtom a = mol.getAtom(i);
            setResidueAtomId(a, s);
        }
    }
    
    /**
     * The shared map numbers residue ids in order of first appearance; see setResidueSeq.
     */
    public static void readResidueIdentifiers(Molecule mol, Map<String, Integer> atomResidueIdHash, String array) {
        StringTokenizer st = new StringTokenizer(array);
        Map<String, Integer> h = atomResidueIdHash;
        for (int i = 0; st.hasMoreTokens(); ++i) {
            String s = st.nextToken();
            setResidueSeq(mol.getAtom(i), s, h);
        }
    }

    public static void readResidueTypes(Molecule mol, String array) {
        StringTokenizer st = new StringTokenizer(array);
        for (int i = 0; st.hasMoreTokens(); ++i) {
            String s = st.nextToken();
            setResidueType(mol.getAtom(i), s);
        }  
    }

    /**
     * "-" and non-integer tokens leave the valence property unchanged for that atom.
     */
    public static void readMrvValences(Molecule mol, String array) {
        StringTokenizer st = new StringTokenizer(array);
        for (int i = 0; st.hasMoreTokens(); ++i) {
            String s = st.nextToken();
            if (!s.equals("-")) {
                try {
                    int v = Integer.parseInt(s);
                    MolAtom a = mol.getAtom(i);
                    a.setValenceProp(v);
                }
                catch (NumberFormatException ex) {}
            }
        }
    }

    /**
     * The token is the total hydrogen count; the explicit hydrogens already bonded are subtracted
     * to get the implicit count. Example: "3" on an atom with 1 explicit H sets 2 implicit. Each
     * set atom is recorded so valenceCheck leaves its count alone, which means bonds must already
     * exist when this runs.
     */
    public static void readHydrogenCounts(Molecule mol, Set<MolAtom> atomsWithHcount, String array) {
        StringTokenizer st = new StringTokenizer(array);
        for (int i = 0; st.hasMoreTokens(); ++i) {
            String s = st.nextToken();
            try {
                int h = Integer.parseInt(s);
                MolAtom a = mol.getAtom(i);
                int hx = a.getExplicitHcount();
                a.setImplicitHcount(h - hx);
                atomsWithHcount.add(a);
            }
            catch (NumberFormatException ex) {}
        }
    }

    public static void initCharges(Molecule mol) {
        //in case formalCharges array does not exist, we assume that 
        //atom charges are missing or all zero
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            a.setCharge(0);
        }    
    }

    /**
     * A leading "+" is removed before parsing, so "+2" and "2" both set charge 2; unparsable
     * tokens leave that atom's charge as it was, which is zero after initCharges.
     */
    public static void readFormalCharges(Molecule mol, String array) {
        StringTokenizer st = new StringTokenizer(array);
        for (int i = 0; st.hasMoreTokens(); ++i) {
            String s = st.nextToken();
            try {
                if (s.startsWith("+")) {
                    s = s.substring(1);
                }
                int chg = Integer.parseInt(s);
                mol.getAtom(i).setCharge(chg);
            }
            catch (NumberFormatException ex) {}
        }
    }

    public static void readIsotopes(Molecule mol, String array) {
        StringTokenizer st = new StringTokenizer(array);
        for (int i = 0; st.hasMoreTokens(); ++i) {
            String s = st.nextToken();
            try {
                int iso = Integer.parseInt(s);
                mol.getAtom(i).setMassno(iso);
            }
            catch (NumberFormatException ex) {}
        }
    }

    /**
     * Each token must be an integer; a non-number throws NumberFormatException from
     * Integer.valueOf.
     */
    public static void readAttachmentOrders(Molecule mol, String array) {
        StringTokenizer st = new StringTokenizer(array);
        for (int i = 0; st.hasMoreTokens(); ++i) {
            String s = st.nextToken();
            int order = Integer.valueOf(s);
            mol.getAtom(i).setRgroupAttachmentPointOrder(order);
        }
    }

    public static void readAttachmentPoints(Molecule mol, String array) throws MolFormatException {
        StringTokenizer st = new StringTokenizer(array);
        for (int i = 0; st.hasMoreTokens(); ++i) {
            String s = st.nextToken();
            setAtomAttach(mol.getAtom(i), s, mol);
        }
    }

    /**
     * isRgroup, from readRgroupReferences, tells setAtomSgroupRef which atoms belong to an R-group
     * so it does not treat them as contracted superatom placeholders; a null array treats every
     * atom as not belonging. Because setAtomSgroupRef may replace atom i, this should run after
     * the other per-atom arrays for the same atoms.
     */
    public static void readSgroupReferences(Molecule mol, Sgroup psg, Map<MolAtom, String> atomIdHash,
            Map<String, MolAtom> idAtomHash, Map<String, Sgroup> atomSgroupRefHash, boolean[] isRgroup, String array) {
        StringTokenizer st = new StringTokenizer(array);
        for (int i = 0; st.hasMoreTokens(); ++i) {
            String s = st.nextToken();
            setAtomSgroupRef(mol, i, s, psg, (isRgroup != null && isRgroup[i] == true), atomIdHash, idAtomHash, atomSgroupRefHash);
        }
    }

    /**
     * Returns one flag per atom, true where the token is a positive R-group number; zero gives
     * false and a negative or non-integer token throws.
     */
    public static boolean[] readRgroupReferences(Molecule mol, String array) throws MolFormatException {
        boolean[] isRgroup = new boolean[mol.getAtomCount()]; // stores that atom is belonging to R group or not 
	    // (effects setting atom new molecule parent, in setAtomSgroupRef())
        StringTokenizer st = new StringTokenizer(array);
        for (int i = 0; st.hasMoreTokens(); ++i) {
            String s = st.nextToken();
            isRgroup[i] = setAtomRgroupRef(mol.getAtom(i), s);
        }
        return isRgroup;
    }

    public static void readElementTypes(Molecule mol, String array) {
        StringTokenizer st = new StringTokenizer(array);
        for (int i = 0; st.hasMoreTokens(); ++i) {
            String sym = st.nextToken();
            setElementType(mol.getAtom(i), sym);
        }
    }

    /**
     * Any token other than "true" clears the selection, so every atom covered by a token ends with
     * a defined state.
     */
    public static void readIsSelected(Molecule mol, String array) {
        StringTokenizer st = new StringTokenizer(array);
        for (int i = 0; st.hasMoreTokens(); ++i) {
            String s = st.nextToken();
            if (s.equals("true")) {
                mol.getAtom(i).setSelected(true);
            }
            else {
                mol.getAtom(i).setSelected(false);
            }
        } 
    }

    /**
     * Creates or reuses atom i with atomic number 6 for each id token, until readElementTypes sets
     * the real element, and registers the atom under its id in both directions. Returns the number
     * of ids read.
     */
    public static int readAtomIdentifiers(Molecule mol, Map<MolAtom, String> atomIdHash,
                Map<String, MolAtom> idAtomHash, String array) {
        StringTokenizer st = new StringTokenizer(array);
        int i = 0;
        Map<String, MolAtom> h = idAtomHash;
        Map<MolAtom, String> h2 = atomIdHash;
        
        for (; st.hasMoreTokens(); ++i) {
            String id = st.nextToken();
            final MolAtom a = mol.reuseAtom(6, i);
            h.put(id, a); 
            h2.put(a, id);
        }
        int na = i;
        return na;
    }

    /**
     * A hyphen after the first character marks a range: "2-5" sets min 2 and max 5, while "4" sets
     * min 1 and max 4. A non-integer part throws NumberFormatException.
     */
    public static void setLinkNodeRep(MolAtom a, String s) {
        int k = s.indexOf('-');
        int min = 1;
        int max = 1;
        if (k > 0) {
            min = Integer.parseInt(s.substring(0, k));
            max = Integer.parseInt(s.substring(k+1));
        }
        else {
            max = Integer.parseInt(s);
        }
        a.setMinRepetitions(min);
        a.setMaxRepetitions(max);
    }
    
    /**
     * "0" means no pseudo name and leaves the atom as it is; "." gives an empty name and other
     * values are unescaped.
     */
    public static void setPseudoAtomName(MolAtom a, String v) {
        if (v.equals("0")) {
            return;
        }
        a.setAtno(136);
        v = v.equals(".") ? "" : EncodingUtil.unescape(v);
        a.setAliasstr(v);
    }
    
    public static void setAtomAlias(MolAtom a, String v) {
        v = getUnescapedProperty(a, v);
        if (v != null) {
            a.setAliasstr(v);
        }
    }    

    public static void setAtomExtraLabel(MolAtom a, String v) {
        v = getUnescapedProperty(a, v);
        if (v != null) {
            a.setExtraLabel(v);
        }
    }

    /**
     * Returns null for "0", meaning no value. For atoms with atomic number 131, a value wrapped in
     * single quotes is unquoted first: "'x y'" becomes the unescaped "x y". A quoted value of
     * length 2 or less is unescaped as written.
     */
    private static String getUnescapedProperty(MolAtom a, String v) {
        if (v.equals("0")) {
            return null;
        }
        
        if (a.getAtno() == 131 &&
                v.length() > 2 && v.startsWith("'") && v.endsWith("'")) {
            v = EncodingUtil.unescape(v.substring(1, v.length() - 1));
        }
        else {            
            v = v.equals(".") ? "" : EncodingUtil.unescape(v);
        }
        return v;
    }
    
    /**
     * A value starts with an optional element list ("L," or "L!" followed by symbols, ended by ':'
     * or the end of the string) or "A:" or "Q:", may contain "str:" followed by a query string to
     * the end, and then ';'-separated properties of a name followed by an integer. Example:
     * "L,C,N:H1;v3" gives the list C,N, query property H=1 and valence 3.
     */
    static void setAtomQueryProps(MolAtom a, String v) throws MolFormatException {
        if (v.equals("0")) {
            return;
        }

        int listEndIndex = 0;
        // listEndIndex marks the character before the property part: the colon after a list, or
        // index 1 for "A:" and "Q:", so the properties start at listEndIndex+1.
        if (v.startsWith("L!") || v.startsWith("L,")) {
            listEndIndex = v.indexOf(':');
            if (listEndIndex < 0) {
                listEndIndex = v.length();
            }
            readAtomList(a, v.charAt(1), v.substring(2, listEndIndex));
        }
        else if (v.startsWith("A:")) {
            listEndIndex = 1;
            a.setAtno(131);
        }
        else if (v.startsWith("Q:")) {
            listEndIndex = 1;
            a.setAtno(132);
        }

        // The query string is split off before the properties are read, so text after "str:" is
        // never parsed as a ';' property.
        int strIndex = v.indexOf("str:");
        if (strIndex >= 0) {
            SmartsAtomQuerifier.setQuerystr(a, v.substring(strIndex + 4));
            v = v.substring(0, strIndex);
        }

        // Nothing follows the prefix, for example "L,C,N" with no colon, so there are no
        // properties to read.
        if (listEndIndex == v.length()) {
            return;
        }
        
        if (listEndIndex > 0) {
            v = v.substring(listEndIndex + 1);
        }
        
        StringTokenizer st = new StringTokenizer(v, ";");
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            int digiti;
            // The property name is the text before the first digit, sign or '*'. Example: "rb2"
            // splits into "rb" and 2.
            for (digiti = 0; digiti < s.length(); ++digiti) {
                char c = s.charAt(digiti);
                if (c == '*' || c == '-' || c == '+' ||
                    c >= '0' && c <= '9') {
                    break;
                }
            }
            String prop = s.substring(0 , digiti);
            int i;
            // "s-1" and "rb-1" are stored as 0 and "s*" and "rb*" as -2, rather than their literal
            // numbers.
            if (s.equals("s-1") || s.equals("rb-1")) {
                i = 0;
            }      
            else if (s.equals("s*") || s.equals("rb*")) {
                i = -2;
            }
            else {
                try {
                    i = Integer.parseInt(s.substring(digiti));
                }
                catch (NumberFormatException ex) {
                    throw new MolFormatException("SMARTS or MDL property does not have an integer argument");
                }
            }
            if (prop.equals("v")) {
                a.setValenceProp(i);
            }
            else {
                a.setQProp(prop, i);
            }
        }
    }

    /**
     * The separator character also selects the list type: ',' gives atomic number 128 and any
     * other gives 129. Each symbol must resolve to an element number from 1 to 109 or the read
     * fails.
     */
    private static void readAtomList(MolAtom a, char sep, String v) throws MolFormatException {
        StringTokenizer st = new StringTokenizer(v, String.valueOf(sep));
        a.setAtno(sep == ',' ? 128 : 129);
        IntVector olist = new IntVector();
        while (st.hasMoreElements()) {
            String s = st.nextToken();
            int atno = MolAtom.numOf(s);
            if (atno < 1 || atno > 109) {
                throw new MolFormatException("unknown element in list: " + s);
            }
            olist.add(atno);
        }
        int[] list = olist.toArray();
        a.setList(list);
    }

    /**
     * Named radical states map to fixed codes; "divalent3" and "triplet" give the same code, 10.
     * Other text is parsed as the code itself, and an unparsable value sets 0.
     */
    static void setAtomRadical(MolAtom a, String s) {
        if (s.equals("monovalent")) {
            a.setRadical(1);
        }
        else if (s.equals("divalent")) {
            a.setRadical(2);
        }
        else if (s.equals("divalent1")) {
            a.setRadical(6);
        }
        else if (s.equals("divalent3")) {
            a.setRadical(10);
        }
        else if (s.equals("triplet")) {
            a.setRadical(10);
        }
        else if (s.equals("trivalent")) {
            a.setRadical(3);
        }
        else if (s.equals("trivalent2")) {
            a.setRadical(7);
        }
        else if (s.equals("trivalent4")) {
            a.setRadical(11);
        }
        else {
            int r = 0; 
            try {
                r = Integer.parseInt(s);
            }
            catch (NumberFormatException ex) {
            }
            a.setRadical(r);
        }
    }

    public static void setSpecIsotopeSymbolPreferred(MolAtom a, String s) {
        a.setSpecIsotopeSymbolPreferred(s.equals("1"));
    }

    /**
     * When the name is not a known residue, a name of the form "UNK" plus digits yields that
     * number. Example: "UNK12" gives type 12; a plain "UNK" goes straight to setResidueType.
     */
    static void setResidueType(MolAtom a, String s) {
        int r = Molecule.residueTypeOf(s);
        if (r == 0 && s.startsWith("UNK") && s.length() != 3) {
            try {
                String sr = s.substring(3);
                r = Integer.parseInt(sr);
            }
            catch (NumberFormatException ex) {
            }
        }
        a.setResidueType(r);
    }

    /**
     * Residue ids are numbered by first appearance in the shared map. Example: "A12", "B3", "A12"
     * become 1, 2, 1. "0" means no residue and does not enter the map.
     */
    static void setResidueSeq(MolAtom a, String s, Map<String, Integer> hash) {
        if (s.equals("0")) {
            a.setResidueSeq(0);
        }
        else {
            Integer k = hash.get(s);
            if (k == null) {
                k = new Integer(hash.size()+1);
                hash.put(s, k);
            }
            a.setResidueSeq(k);
        }
    }

    /**
     * The name is looked up within the atom's residue type; when that yields 0, a numeric name is
     * used as the id and any other name leaves 0.
     */
    static void setResidueAtomId(MolAtom a, String s) {
        final int r = a.getResidueType();
        int id = ResidueInfo.getAtomId(r, s);
        if (id == 0) {
            try {
                id = Integer.parseInt(s);
            }
            catch (NumberFormatException ex) {
            }
        }
        a.setResidueAtomId(id);
    }

    /**
     * "Inv" gives 1, "Ret" gives 2 and anything else 0.
     */
    static void setAtomRxnStereo(MolAtom a, String s) {
        int k = 0;
        if (s.equals("Inv")) {
            k = 1;
        }
        else if (s.equals("Ret")) {
            k = 2;
        }
        a.setReactionStereo(k);
    }

    /**
     * "abs" gives type 1; "andN" gives type 3 and "orN" type 2, each with group number N when the
     * suffix parses. Example: "or2" sets type 2, number 2. Other text gives type 0.
     */
    static void setAtomStereoGroup(MolAtom a, String s) {
        if (s.equals("abs")) {
            a.setStereoGroupType(1);
        }
        else if (s.startsWith("and")) {
            a.setStereoGroupType(3);
            try {
                int k = Integer.parseInt(s.substring(3));
                a.setStereoGroupNumber(k);
            }
            catch (NumberFormatException ex) {
            }
        }
        else if (s.startsWith("or")) {
            a.setStereoGroupType(2);
            try {
                int k = Integer.parseInt(s.substring(2));
                a.setStereoGroupNumber(k);
            }
            catch (NumberFormatException ex) {
            }
        }
        else {
            a.setStereoGroupType(0);
        }
    }

    /**
     * Returns true only for a positive number, which also sets the atom's R-group; 0 returns false
     * and leaves the atom, while negative or non-integer text throws.
     */
    static boolean setAtomRgroupRef(MolAtom a, String s) throws MolFormatException {
        int r = 0;
        try {
            r = Integer.parseInt(s);
        }
        catch (NumberFormatException ex) {
            throw new MolFormatException("invalid rgroupRef");
        }
        if (r > 0) {
            a.setRgroup(r);
            return true;
        }
        else if (r < 0) {
            throw new MolFormatException("negative rgroupRef values are not allowed");
        }
        return false;
    }
    
    /**
     * The token names an S-group. The first time a name is seen, a group is created: a superatom
     * group for atomic number 134 atoms, whose expanded flag is the opposite of contracted,
     * otherwise a type 12 group. Returns the atom now at index i, which may be a new superatom.
     */
    static MolAtom setAtomSgroupRef(MoleculeGraph mol, int i, String s, Sgroup psg, boolean isRgroup, 
            Map<MolAtom, String> atomIdHash, Map<String, MolAtom> idAtomHash, Map<String, Sgroup> atomSgroupRefHash) {
        if (s.equals("0")) { // "0" denotes no reference
            return mol.getAtom(i);
        }
        MolAtom a = mol.getAtom(i);
        // Atoms with atomic number 134 that are not R-group members stand for the superatom of a
        // contracted group.
        boolean contracted = (!isRgroup && a.getAtno() == 134);
        Map<String, Sgroup> h = atomSgroupRefHash;
        Sgroup sg = h.get(s);
        Molecule pmol = (psg != null ? psg.getParentMolecule()
                : (mol instanceof Molecule ? (Molecule)mol : null));
        if (sg == null) {
            if (a.getAtno() == 134) {
                h.put(s, sg = new SuperatomSgroup(pmol, !contracted));
            }
            else {
                h.put(s, sg = new Sgroup(pmol, 12));
            }
        }
        
        // The placeholder at index i is swapped for the group's superatom, and both id maps are
        // rewritten so later references to the old id reach the superatom.
        if (contracted && sg.getType() == 0) {
            // the atom is replaced by the superatom of the contracted group
            SgroupAtom sa = ((SuperatomSgroup)sg).getSuperAtom();
            MolAtom old = mol.getAtom(i);
            String sid = atomIdHash.get(old);
            atomIdHash.remove(old);
            mol.setAtom(i, sa);
            atomIdHash.put(sa, sid);
            idAtomHash.put(sid, sa);
            return sa;
        }
        // Only atoms present in the parent molecule are added to the group.
        if (pmol.indexOf(a) > -1) {
            pmol.setSgroupParent(a, sg, true);
        }

        return a;
    }

    /**
     * "both" gives attachment value 3; otherwise a value from 0 to 3 is required. Any nonzero
     * value is tied to the smallest S-group containing the atom, and 0 clears it.
     */
    static void setAtomAttach(MolAtom a, String s, MoleculeGraph mol) throws MolFormatException {
        if (s.equals("both")) {
            a.setAttach(3, getSgroup(a, mol));
        }
        else {
            int r = 0;
            try {
                r = Integer.parseInt(s);
            }
            catch (NumberFormatException ex) {
                throw new MolFormatException("invalid attachmentPoint value");
            }
            if (r < 0 || r > 3) {
                throw new MolFormatException("invalid attachmentPoint value " + r);
            }
            a.setAttach(r, r > 0 ? getSgroup(a, mol) : null);
        }
    }

    private static Sgroup getSgroup(MolAtom a, MoleculeGraph mol) {
        if (mol instanceof Molecule) {
            return ((Molecule)mol).findSmallestSgroupContaining(a);
        }
        return null;
    }

    /**
     * "X" gives 137 and "R" gives 134. A digit string such as "2" that is not an element symbol
     * gives 138 and also stores 2 as the R-group attachment order. Any other unknown symbol sets
     * the atomic number numOf returned.
     */
    static void setElementType(MolAtom a, String sym) {
        if (sym.equals("X")) {
            a.setAtno(137);
        }
        else if (sym.equals("R")) {
            a.setAtno(134);
        }
        else {
            int atno = MolAtom.numOf(sym);
            if ( atno == 0 && sym.length() > 0 && Character.isDigit(sym.charAt(0)) ) {
                try {
                    final int value = Integer.parseInt(sym);
                    atno = 138;
                    a.setRgroupAttachmentPointOrder(value);
                } catch (NumberFormatException ignored) { }
            }
            a.setAtno(atno);
        }
    }

    /**
     * Value forms: "3,5" sets both outer indexes; "a4,5" stores "a4" for setLinkNodeOuters and
     * leaves the first index at -1 until then; "7" sets only the first; "-" leaves both at -1.
     * Returns true when any reference was stored, otherwise the flag passed in. A numeric part
     * that does not parse throws NumberFormatException.
     */
    static boolean storeLinkNodeOuters(MolAtom atom, String value, boolean needsUpdating) {
        boolean linkNodeRefNeedsUpdating = needsUpdating;
        int k = value.indexOf(',');
        //-1 denotes undefined value (possible if value="-")
        int out1 = -1;
        int out2 = -1;
        if (k > 0) {
            String value1 = value.substring(0, k);
            if (value1.startsWith("a")) {
                //value is an atom reference and not an atom index so it will be updated after atoms are all read
                atom.setQProp("LINKNODE_OUTER0", value1);
                linkNodeRefNeedsUpdating = true;
            }
            else {
                out1 = Integer.parseInt(value1);
            }
            String value2 = value.substring(k+1);
            if (value2.startsWith("a")) {
                //value is an atom reference and not an atom index so it will be updated after atoms are all read
                atom.setQProp("LINKNODE_OUTER1", value2);
                linkNodeRefNeedsUpdating = true;
            }
            else {
                out2 = Integer.parseInt(value2);
            }
        }
        else if (!value.equals("-")) {  //if only one out ref exists
            out1 = Integer.parseInt(value);
        }    
        atom.setLinkNodeOuterAtom(0, out1);
        atom.setLinkNodeOuterAtom(1, out2);
        return linkNodeRefNeedsUpdating;
    }

    /**
     * The atom index is the current size of idAtomHash, so atoms created this way get consecutive
     * indexes as long as every id was registered through this method or readAtomIdentifiers.
     */
    public static MolAtom createAtom(Molecule mol, Map<MolAtom, String> atomIdHash, Map<String, MolAtom> idAtomHash, String sid) {
        MolAtom a = idAtomHash.get(sid);
        if (a == null) {
            int i = idAtomHash.size();
            a = mol.reuseAtom(6, i);
            idAtomHash.put(sid, a);
            atomIdHash.put(a, sid);
        }
        return a;
    }

    /**
     * Returns null for null or unparsable text; a leading "+" is removed first, so "+3" gives 3.
     */
    protected static Integer getTagPropertyAsInteger(String s) {
        if (s != null) {
            try {
                if (s.startsWith("+")) {
                    s = s.substring(1); 
                }
                return Integer.valueOf(s);
            }
            catch (NumberFormatException ex) { }
        }
        return null;
    }

    static BicycloStereoIndexDescriptor readAtomBicycloStereo(String connectionAtom, String[] lowBridge, String[] highBridge, String value) throws MolFormatException {
        BicycloStereoIndexDescriptor descriptor = new BicycloStereoIndexDescriptor();
        descriptor.connectionAtom = connectionAtom;
        descriptor.lowBridge = lowBridge;
        descriptor.highBridge = highBridge;
        descriptor.stereoValue = getBicycloStereoValue(value);
        return descriptor;
    }

    /**
     * Double quotes are removed before matching, so "\"lower\"" and "lower" both give 5; any other
     * word throws.
     */
    private static int getBicycloStereoValue(String tagProperty) throws MolFormatException {
        String value = tagProperty.replaceAll("\"", "");
        if (value.equals("either")) {
            return 6;
        } 
        else if (value.equals("lower")) {
            return 5;
        } 
        else if (value.equals("higher")) {
            return 4;
        } 
        else {
            throw new MolFormatException("unknown tag : " + tagProperty);
        }
    }

    /**
     * Allocates one slot more than there are tokens, left null here, for readAtomParity or
     * readDbBondStereo to fill with the parity or stereo value. Example: "a1 a2 a3 a4" gives a
     * five-slot array.
     */
    static String[] getRefsArray(String refs) {
        StringTokenizer st = new StringTokenizer(refs);
        String[] refsArray = new String[st.countTokens() + 1];
        for (int i = 0; i < refsArray.length - 1; i++) {
            refsArray[i] = st.nextToken();
        }
        return refsArray;
    }

    /**
     * Puts the parity text into the reserved last slot and queues the array for setAtomParities; a
     * null parity text throws.
     */
    static void readAtomParity(String[] ligands, String s, MolAtom a, Map<MolAtom, String[]> atomParityHash) throws MolFormatException {
        if (s != null) {
            ligands[ligands.length - 1] = s;
        }
        else {
            throw new MolFormatException("empty <atomParity> element");
        }
        Map<MolAtom, String[]> phash = atomParityHash;
        phash.put(a, ligands);
    }

    /**
     * Puts the stereo letter into the last slot, where processDbStereo reads it as index 4 of a
     * five-slot array.
     */
    static String[] readDbBondStereo(String[] reference, String s) throws MolFormatException {
	    if (s != null) {
	        reference[reference.length - 1] = s;
	    }
	    else {
	        throw new MolFormatException("empty <bondStereo> element");
	    }
        return reference;
    }

    /**
     * Only data types with the "xsd:" prefix are stored; the rest of the type name picks the
     * conversion in getValue.
     */
    static void readAtomProperties(String key, String value, String dataType, MolAtom a) {
        if (dataType.startsWith("xsd:")) {
            dataType = dataType.substring(4);
            a.putProperty(key, getValue(value, dataType));
        }
    }

    /**
     * Returns null for the "unkown" type with value "null" and for type names it does not list.
     * Numeric types throw NumberFormatException on bad text, while boolean text other than "true"
     * in any case gives false.
     */
    private static Object getValue(String value, String dataType) {
        if (dataType.equals("unkown")) {
            if (value.equals("null")) {
                return null;
            }
        }
        else if (dataType.equals("string")) {
            return value;
        }
        else if (dataType.equals("integer")) {
            return Integer.valueOf(value);
        }
        else if (dataType.equals("boolean")) {
            return Boolean.valueOf(value);
        }
        else if (dataType.equals("double")) {
            return Double.valueOf(value);
        }
        else if (dataType.equals("float")) {
            return Float.valueOf(value);
        }
        return null;

    }

    /**
     * "W" and "H" replace the two bits under 0x30 with 0x10 or 0x20. "C" and "T" set 0x80 or 0x40
     * and clear only the other of the two, leaving 0x100. Other letters return flags unchanged,
     * and null throws.
     */
    static int setStereoValue(int flags, String s) throws MolFormatException {
        if (s != null) {
            if (s.equals("W")) {
                flags = (flags & ~0x30) | 0x10;
            }
            else if (s.equals("H")) {
                flags = (flags & ~0x30) | 0x20;
            }
            else if (s.equals("C")) {
                flags = (flags & ~0x40) | 0x80;
            }
            else if (s.equals("T")) {
                flags = (flags & ~0x80) | 0x40;
            }
        }
        else {
            throw new MolFormatException("empty <bondStereo> element");
        }
        return flags;
    }

	/**
	 * For MDL stereo codes, the converted value is applied to the wedge field (0x30) or the
	 * cis/trans field (0x1c0), whichever fully contains it. Example: code 1 gives 16, which fits
	 * 0x30. A value of 0 fits the first test and clears the wedge bits. BeldeTia lists replace the
	 * whole 0x3f0 range.
	 */
	static int readStereoValue(int flags, String conv, String val) {
		if (conv.equalsIgnoreCase("mdl")) {
			try {
				int v = Integer.parseInt(val);
				v = convertMDLStereoToFlags(v);
				if (v == (v & 0x30)) {
					flags = (flags & ~0x30) | v;
				}
				else if (v == (v & 0x1c0)) {
					flags = (flags & ~0x1c0) | v;
				}
			}
			catch (NumberFormatException ex) { }
		}
		else if (conv.equalsIgnoreCase("BeldeTia")) {
			int v = convertBeldetiaStereo2ToFlags(val);
			flags = (flags & ~0x3f0) | v;
		}
		return flags;
	}

	/**
	 * Example: code 3 gives 192, which is 0x80|0x40 and so lands in the 0x1c0 field in
	 * readStereoValue; codes not listed give 0.
	 */
	private static int convertMDLStereoToFlags(int stereo) {
		if (stereo == 0x1) {
			return 16;
		}
		else if (stereo == 0x6) {
			return 32;
		}
		else if (stereo == 0x4) {
			return 48;
		}
		else if (stereo == 0x3) {
			return 192;
		}
		return 0;
	}

	/**
	 * Comma-separated words are ORed together. Example: "C,CARE" gives 0x80|0x200 = 0x280. Unknown
	 * words add nothing.
	 */
	private static int convertBeldetiaStereo2ToFlags(String val) {
		int f = 0;
		StringTokenizer st = new StringTokenizer(val, ",");
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			if (s.equals("C")) {
				f |= 0x80;
			}
			else if (s.equals("T")) {
				f |= 0x40;
			}
			else if (s.equals("CTUnspec")) {
				f |= 0x100;
			}
			else if (s.equals("CARE")) {
				f |= 0x200;
			}
		}
		return f;
	}

	/**
	 * Adds one flags entry and one single-slot property array per token so the lists stay the same
	 * length as the atom-reference lists for processBondArrays. Returns false when the attribute
	 * is absent.
	 */
	static boolean readOrder(String array, IntVector bondFlagsArray, List<Object[]> bondXPropsArray) throws MolFormatException {
		if (array != null) {
	        StringTokenizer st = new StringTokenizer(array);
	        for (IntVector h = bondFlagsArray; st.hasMoreTokens(); ) {
	            String ord = st.nextToken();
	            h.add(readBondOrder(ord, 0));
	            bondXPropsArray.add(new Object[1]);
	        }
	        return true;
		}
        return false;
	}

	/**
	 * One atom id per bond in bond order; must yield as many tokens as readAtomRefs1 and
	 * readOrder.
	 */
	static boolean readAtomRefs2(String array, List<String> bondAtomRefs2Array) {
		if (array != null) {
	        StringTokenizer st = new StringTokenizer(array);
	        for (List<String> h = bondAtomRefs2Array; st.hasMoreTokens();) {
	            String ref2 = st.nextToken();
	            h.add(ref2);
	        }
	        return true;
		}
		return false;
	}

	static boolean readAtomRefs1(String array, List<String> bondAtomRefs1Array) {
		if (array != null) {
	        StringTokenizer st = new StringTokenizer(array);
	        for (List<String> h = bondAtomRefs1Array; st.hasMoreTokens();) {
	            String ref1 = st.nextToken();
	            h.add(ref1);
	        }
			return true;
		}
		return false;
	}

	/**
	 * Only the low four bits (mask 0xf) are replaced. Example: flags 0x13 with "D" give 0x12. An
	 * integer token is ORed in as it is, so a value above 15 would also touch higher bits.
	 */
	static int readBondOrder(String val, int flags) throws MolFormatException {
        int flags0 = flags & ~0xf;
        if (val.equals("S")) {
            return flags0 | 1;
        }
        else if (val.equals("D")) {
            return flags0 | 2;
        }
        else if (val.equals("T")) {
            return flags0 | 3;
        }
        else if (val.equals("A")) {
            return flags0 | 4;
        }
        else if (val.equals("COORD")) {
            return flags0 | 9;
        }
        else {
    		try {
    			int v = Integer.parseInt(val);
    			return flags0 | v;
    		}
    		catch (NumberFormatException ex) {
    			throw new MolFormatException("order must be S, D, T, A, COORD or an integer");
            }
        }
	}

	/**
	 * Uses the same low four bits as readBondOrder, so it overrides the order read earlier;
	 * "cxn:coord" gives 9, as "COORD" does there.
	 */
	static int readBondConvention(String val, int flags) throws MolFormatException {
	    int flags0 = flags & ~0xf;
	    if (val.equals("cxn:coord")) {
            return flags0 | 9;
        }
        else {
		    try {
		        int v = Integer.parseInt(val);
			    return flags0 | v;
		    }
		    catch (NumberFormatException ex) {
			    throw new MolFormatException("convention must be cxn:coord");
            }
        }
	}

	/**
	 * Query types also replace the low four bits; "Any" clears them to 0.
	 */
	static int readBondQueryType(String val, int flags) throws MolFormatException {
		int flags0 = flags & ~0xf;
		if (val.equals("SD")) {
			return flags0 | 5;
		}
		else if (val.equals("SA")) {
			return flags0 | 6;
		}
		else if (val.equals("DA")) {
			return flags0 | 7;
		}
		else if (val.equals("Any")) {
			return flags0 | 0;
		}
		else {
			try {
				int v = Integer.parseInt(val);
				return flags0 | v;
			}
			catch (NumberFormatException ex) {
				throw new MolFormatException("unknown query type \"" + val + "\", " +
				"must be SD, SA, DA, Any or an integer");
			}
		}
	}

	/**
	 * Replaces the two bits under 0xc00: "ring" gives 0x400 and "chain" gives 0x800; other words
	 * throw.
	 */
	static int readBondTopology(String val, int flags) throws MolFormatException {
	    int flags0 = flags & ~0xc00;
	    if (val.equals("ring")) {
		    return flags0 | 0x400;
		}
		else if (val.equals("chain")) {
		    return flags0 | 0x800;
		}
		throw new MolFormatException("unknown topology \"" + val + "\", must be \"ring\" or \"chain\"");
	}

	/**
	 * Bits are ORed without clearing earlier ones. Example: rcValue "4" adds 0x2000. Values not
	 * listed leave flags unchanged, and non-integer text throws NumberFormatException from
	 * Integer.parseInt.
	 */
	static int readReactingCenterProperty(String rcValue, int flags) {
		int rcFlags = Integer.parseInt(rcValue);
	    switch (rcFlags) {
			case -1:
			case 15:
			    flags |= 0x5000;
			    break;
			case 0:
			    flags |= 0x7000;
			    break;
			case 1:
			    flags |= 0x1000;
			    break;
			case 2:
	    		flags |= 0x6000;
				break;
			case 4:
				flags |= 0x2000;
				break;
			case 8:
				flags |= 0x3000;
				break;
			case 12:
				flags |= 0x4000;
				break;
			default:
				break;
		}
	    return flags;
    }

	/**
	 * Replaces the placeholder group sg with a new multicenter group over the listed atoms. The
	 * atoms are detached from sg, sg is ungrouped, and the atoms are attached to the new group. It
	 * takes sg's charge location and central atom, and is registered under id and as a child of
	 * psg. When psg is an expanded group, its parent molecule receives the new group.
	 */
	static void readMulticenterSgroup(String atomRefs, String center, Sgroup sg, String id, Sgroup psg, Map<String,Sgroup> sghash, Map<String,MolAtom> idAtomHash, Map<String,MolAtom> idAtomHash0, Molecule parentMol) throws MolFormatException {
		Molecule mol = parentMol;
        if (psg != null && psg instanceof Expandable && ((Expandable)psg).isExpanded()) {
            mol = psg.getParentMolecule();
        }
        SelectionMolecule smol = new SelectionMolecule();
        readSelectionMol(atomRefs, smol, idAtomHash, idAtomHash0);
        MulticenterSgroup csg = new MulticenterSgroup(mol);
        csg.setChargeLocation(sg.getChargeLocation()); // set charge location to new sgroup
        MolAtom[] patoms = smol.getAtomArray();
        for (int i = 0; i < patoms.length; i++) {
            mol.setSgroupParent(patoms[i], sg, false);
        }
        mol.ungroupSgroup(sg);
        for (int i = 0; i < patoms.length; i++) {
            mol.setSgroupParent(patoms[i], csg, true);
        }
        csg.setCentralAtom(readCentralAtom(center, idAtomHash, idAtomHash0));
        sghash.put(id, csg);
        if (psg != null) {
            psg.addChildSgroup(csg);
        }
	}

	/**
	 * Returns null when no central atom is given; an id found in neither map throws.
	 */
	private static MolAtom readCentralAtom(String elem, Map<String,MolAtom> idAtomHash, Map<String,MolAtom> idAtomHash0) throws MolFormatException {
        MolAtom a = null;
        if (elem != null) {
            a = (MolAtom)idAtomHash.get(elem);
            if (a == null) {
                a = (MolAtom)idAtomHash0.get(elem);
                if (a == null) {
                    throw new MolFormatException("unknown atom ID \"" + elem + "\"");
                }
            }
        }
        return a;
    }

	/**
	 * Bond ids have one leading character and a one-based number. Example: "b3 b7" gives
	 * zero-based indexes 2 and 6. A suffix that does not parse throws.
	 */
	static IntVector readBondList(String elem) throws MolFormatException {
        IntVector blist = new IntVector();
        if (elem != null) {
            StringTokenizer st = new StringTokenizer(elem);
            for (; st.hasMoreTokens(); ) {
                String sid = st.nextToken();
                int id = -1;
                try {
                    id = Integer.parseInt(sid.substring(1));
                }
                catch (NumberFormatException ex) {
                    throw new MolFormatException("unknown bond ID \"" + sid + "\"");
                }
                blist.add(id - 1);
            }
        }
        return blist;
    }
    
    /**
     * The selection is emptied first. Each id is looked up in idAtomHash and then in idAtomHash0,
     * and an id found in neither throws. Returns false when no reference string was given, leaving
     * the selection empty.
     */
    static boolean readSelectionMol(String elem, SelectionMolecule smol, Map<String,MolAtom> idAtomHash, Map<String,MolAtom> idAtomHash0) throws MolFormatException {
        smol.removeAll();
        if (elem != null) {
            StringTokenizer st = new StringTokenizer(elem);
            for (; st.hasMoreTokens(); ) {
                String sid = st.nextToken();
                MolAtom a = (MolAtom)idAtomHash.get(sid);
                if (a == null) {
                    a = (MolAtom)idAtomHash0.get(sid);
                    if (a == null) {
                        throw new MolFormatException("unknown atom ID \"" + sid + "\"");
                    }
                }
                smol.add(a);
            }
            return true;
        }
        else {
            return false;
        }
    }

	/**
	 * The four copolymer names share type 5 and are told apart by getSubTypeFromName; both
	 * spellings of the modification name give 7. Returns -1 for other names.
	 */
	static int getPolymerFromName(String name) {
		if (name.equals("AnyPolymerSgroup")) {
			return 11;
		}
		else if (name.equals("AlternatingCopolymerSgroup") ||
				name.equals("BlockCopolymerSgroup") ||
				name.equals("RandomCopolymerSgroup") ||
				name.equals("CopolymerSgroup")) {
			return 5;
		}
		else if (name.equals("CrosslinkSgroup")) {
			return 6;
		}
		else if (name.equals("GraftSgroup")) {
			return 15;
		}
		else if (name.equals("ModificationSgrop") ||
				name.equals("ModificationSgroup")) {
			return 7;
		}
		else if (name.equals("SruSgroup")) {
			return 2;
		}
		else {
			return -1; 
		}
	}

	static String getMolID(String id, String molId) {
		return (id != null ? id : molId);
	}

	/**
	 * Title and charge location are applied only when present; only "onAtoms" (1) and "onBracket"
	 * (2) change the charge location. Returns the title unchanged.
	 */
	static String readGeneralSgroupAttributes(String title, String chargeLocation, Sgroup sg) {
		if (title != null) {
		    sg.setSubscript(title);
		}
		if (chargeLocation != null) {
		    if (chargeLocation.equals("onAtoms")) {
		        sg.setChargeLocation(1);
			}
		    else if (chargeLocation.equals("onBracket")) {
		        sg.setChargeLocation(2);
			}
		}
		return title;
	}

	/**
	 * Maps a role name to a new group of the matching type. Polymer names not listed here fall
	 * back to getPolymerFromName, and unknown roles throw.
	 */
	static Sgroup createSgroup(String role, Molecule parentMol) throws MolFormatException {
		Sgroup sg = null;
		if (role.equals("SuperatomSgroup")) {
		    sg = new SuperatomSgroup(parentMol);
		}
		else if (role.equals("MultipleSgroup")) {
		    sg = new Sgroup(parentMol, 1);
		}
		else if (role.equals("DataSgroup")) {
		    sg = new Sgroup(parentMol, 10);
		}
		else if (role.equals("ComponentSgroup")) {
		    sg = new Sgroup(parentMol, 13);
		}
		else if (role.equals("MixtureSgroup")) {
		    sg = new Sgroup(parentMol, 8);
		}
		else if (role.equals("FormulationSgroup")) {
		    sg = new Sgroup(parentMol, 9);
		}
		else if (role.equals("SruSgroup")) {
		    sg = new Sgroup(parentMol, 2);
		}
		else if (role.equals("MulticenterSgroup")) {
		    sg = new Sgroup(parentMol, 14);
		}
		else if (role.equals("GenericSgroup")) {
		    sg = new Sgroup(parentMol, 12);
		}
		else if (role.equals("MerSgroup")) {
		    sg = new Sgroup(parentMol, 4);
		}
		else if (role.equals("MonomerSgroup")) {
		    sg = new Sgroup(parentMol, 3);
		}
		else if (getPolymerFromName(role) > -1) { 
		    sg = new Sgroup(parentMol, getPolymerFromName(role));
		}
		else {
			throw new MolFormatException("Invalid Sgroup type");
		}
		return sg;
	}

	/**
	 * Accepts the same role names createSgroup handles plus the generic "Sgroup" role; a null id
	 * rejects any role.
	 */
	static boolean isAcceptableRole(String id, String role) {
		return id != null &&
					(role.equals("Sgroup") ||
					role.equals("SuperatomSgroup") ||
					role.equals("MultipleSgroup") ||
					role.equals("DataSgroup") ||
					role.equals("ComponentSgroup") ||
					role.equals("MixtureSgroup") ||
					role.equals("FormulationSgroup") ||
					role.equals("SruSgroup") ||
					role.equals("MulticenterSgroup") ||
					role.equals("GenericSgroup") ||
					role.equals("MerSgroup") ||
					role.equals("MonomerSgroup") ||
					getPolymerFromName(role) > -1);
	}

	/**
	 * A group already registered under id, for instance one setAtomSgroupRef created as type 12,
	 * is reused. When the role asks for a superatom group and the registered group is not one, it
	 * is replaced through replaceSgroup so atom memberships move to the new group.
	 */
	static Sgroup createSgroup(Sgroup psg, Map<String, Sgroup> sghash, String role, String id, Molecule parentMol) throws MolFormatException {
		Sgroup sg = null;
		sg = sghash.get(id);
        if (sg == null) {
            sg = createSgroup(role, parentMol);
        }
        else if (role.equals("SuperatomSgroup") && !(sg instanceof SuperatomSgroup)) {
            SuperatomSgroup ssg = new SuperatomSgroup(sg.getParentMolecule());
            replaceSgroup(sg, sg.getParentMolecule(), id, psg, sghash, ssg);
            sg = ssg;
        }
		return sg;
	}

	/**
	 * When csg is a different object, the atoms still in the parent molecule are detached from sg,
	 * sg is ungrouped and its subscript is copied to csg. The atoms are then attached to csg and
	 * the id is remapped to it.
	 */
	static void replaceSgroup(Sgroup sg, Molecule parentMol, String id, Sgroup psg, Map<String, Sgroup> sghash, SuperatomSgroup csg) throws MolFormatException {
		MolAtom[] patoms = sg.getAtomArray();
		sg.getSgroupGraph();
        if (csg != sg) {
            for (int i = 0; i < patoms.length; i++) {
                if (parentMol.indexOf(patoms[i]) > -1) {
                    parentMol.setSgroupParent(patoms[i], sg, false);
                }
            }
            parentMol.ungroupSgroup(sg);
            csg.setSubscript(sg.getSubscript());
        }
        
        for (int i = 0; i < patoms.length; i++) {
            if (parentMol.indexOf(patoms[i]) > -1) {
                parentMol.setSgroupParent(patoms[i], csg, true);
            }
        }
        sghash.put(id, csg);
	}

	/**
	 * The placeholder group's atoms are moved to a new multiple group, and the selected atoms are
	 * marked as the repeating unit. Without a title, the multiplier is the ratio of group atoms to
	 * unit atoms. Example: 12 atoms with a 4-atom unit give 3. The group is registered under id
	 * and as a child of psg.
	 */
	static MultipleSgroup readMultipleSgroup(Map<String, Sgroup> sghash, Sgroup sg, String title, Molecule parentMol, String id, Sgroup psg, SelectionMolecule smol) {
		MolAtom[] atoms = sg.getAtomArray();
	    MolAtom[] patoms = smol.getAtomArray();
	    for (int i = 0; i < atoms.length; i++) {
			parentMol.setSgroupParent(atoms[i], sg, false);
        }
        parentMol.ungroupSgroup(sg);
        MultipleSgroup mulsg = new MultipleSgroup(parentMol, title == null);
        if (title != null) {
            mulsg.setSubscript(title);
        }
        else {
            mulsg.setMultiplier(atoms.length / patoms.length);
        }
        for (int i = 0; i < atoms.length; i++) {
            parentMol.setSgroupParent(atoms[i], mulsg, true);
        }
        for (int i = 0; i < patoms.length; i++) {
            mulsg.setRepeatingUnitAtom(patoms[i], true);
        }
        sghash.put(id, mulsg);
        if (psg != null) {
            psg.addChildSgroup(mulsg);
        }
        return mulsg;
	}

    /**
     * The "id" attribute, in any case, registers the object in objHash under its value instead of
     * being set. Other attributes go through setAttribute, and an IllegalArgumentException from it
     * is rethrown as MolFormatException. For polylines the points are set last, and a name text
     * box keeps the auto-resize setting it had before setPoints.
     */
    static void initGraphicsObject(Map<String, String> attrHash, MObject o, Map<String, MObject> objHash, MPoint[] points) throws MolFormatException {
		Map<String, MObject> h = objHash;
        Iterator<String> it = attrHash.keySet().iterator();
        try {
            while (it.hasNext()) {
                String key = it.next();
                String val = attrHash.get(key);
                if (key.equalsIgnoreCase("id")) {
                    if (h != null) {
                        h.put(val, o);
                    }
                }
                else {
                    o.setAttribute(key, val);
                }
            }
        }
        catch (IllegalArgumentException ex) {
            throw new MolFormatException(ex.getMessage());
        }
        
        if (o instanceof MPolyline) {
            boolean oldResizingBehavior = false;
            if (o instanceof MNameTextBox) {
                oldResizingBehavior = ((MNameTextBox)o).isAutoResize();
            }
            
            ((MPolyline)o).setPoints(points);

            if (o instanceof MNameTextBox) {
                ((MNameTextBox)o).setAutoResize(oldResizingBehavior);
            }
        }
    }

    static MPoint[] toArray(List<MPoint> points) {
        MPoint[] p = new MPoint[points.size()];
        points.toArray(p);
        return p;
    }

    /**
     * Returns null for a null string. Any token that is not a number throws, so a partly valid
     * array is never returned.
     */
    static double[] getTagPropertyAsDoubleArray(String s) throws MolFormatException {
        if (s != null) {
            StringTokenizer st = new StringTokenizer(s);
            int n = st.countTokens();
            try {
                double[] x = new double[n];
                for (int i = 0; i < n; i++) {
                    x[i] = Double.valueOf(st.nextToken()).doubleValue();
                }
                return x;
            }
            catch (NumberFormatException ex) {
                throw new MolFormatException("invalid number in floating point array");
            }
        }
        return null;
    }

    /**
     * Missing coordinates stay 0. All three parse in one try block, so a bad x also leaves y and z
     * at 0. The point is added only when add is true.
     */
    static void readMPoint(boolean add, List<MPoint> points, String sx, String sy, String sz) {
        double x = 0; 
        double y = 0;
        double z = 0;
        try {
            if (sx != null) {
                x = Double.valueOf(sx).doubleValue();
            }
            if (sy != null) {
                y = Double.valueOf(sy).doubleValue();
            }
            if (sz != null) {
                z = Double.valueOf(sz).doubleValue();
            }
        }
        catch (NumberFormatException ex) { }
        if (add) {
            points.add(new MPoint(x, y, z));
        }
    }

    /**
     * A temporary point that keeps the rectangle id and a position (-1 if unparsable);
     * initRectanglePoints later swaps it for a point tied to the rectangle.
     */
    static void readMRectanglePoint(boolean add, List<MPoint> points, String spos, String ref) {
        int pos = -1;
        try {
            pos = Integer.parseInt(spos);
        }
        catch (NumberFormatException ex) { }
        if (add) {
            points.add(new MTempRectanglePoint(ref, pos));
        }
    }

    /**
     * Like readMRectanglePoint, but the position defaults to 0 and the reference names a polyline.
     */
    static void readMMidPoint(boolean add, List<MPoint> points, String spos, String ref) {
        int pos = 0;
        if (spos != null) {
            try {
                pos = Integer.parseInt(spos);
            }
            catch (NumberFormatException ex) {}
        }
        if (add) {
            points.add(new MTempMidPoint(ref, pos));
        }
    }

    /**
     * The list holds alternating entries, the base point and then its atom reference, which
     * setEFlowBasePoints reads two at a time. A null list is created, and the possibly new list is
     * returned for the caller to keep.
     */
    static List<Object> readMEFlowBasePoint(List<Object> eflowBasePointVector, boolean add, List<MPoint> points, String atomRef) {
        MEFlowBasePoint basep = new MEFlowBasePoint();
        if (eflowBasePointVector == null) {
            eflowBasePointVector = new ArrayList<Object>();
        }
        eflowBasePointVector.add(basep);
        eflowBasePointVector.add(atomRef);
        if (add) {
            points.add(basep);
        }
        return eflowBasePointVector;
    }

    /**
     * Uses the same alternating point and reference layout as readMEFlowBasePoint; here the
     * reference is a space-separated list resolved by setAtomSetPoints.
     */
    static List<Object> readMAtomSetPoint(List<Object> atomSetPointVector, boolean add, List<MPoint> points, String atomRefs, double[] weights) throws MolFormatException {
        MAtomSetPoint p = new MAtomSetPoint();
        p.setWeights(weights);
        if (add) {
            points.add(p);
        }
        if (atomSetPointVector == null) {
            atomSetPointVector = new ArrayList<Object>();
        }
        atomSetPointVector.add(p);
        atomSetPointVector.add(atomRefs);
        return atomSetPointVector;
    }

	/**
	 * The atoms of smol0 and of all child groups are merged into the group's graph. Each child
	 * atom still in the parent molecule is then attached to its child group and also to this
	 * group, unless the child is a contracted superatom group.
	 */
	static void readSuperatomSgroup(Sgroup sg, Molecule parentMol, Molecule smol0) {
		SelectionMolecule smol = sg.getSgroupGraph();
        smol.fuse(smol0);
        for (int i = 0; i < sg.getChildSgroupCount(); i++) {
            addAtomsRecursively(smol, sg.getChildSgroup(i));
        }
        sg.setSgroupGraph(smol);
        for (int i = 0; i < sg.getChildSgroupCount(); i++) {
            final Sgroup child = sg.getChildSgroup(i);
		    MolAtom[] patoms = child.getSgroupGraph().getAtomArray();
            for (int j = 0; j < patoms.length; j++) {
                if (parentMol.contains(patoms[j])) {
                    parentMol.setSgroupParent(patoms[j], child, true);
                    if (!(child instanceof SuperatomSgroup) || ((SuperatomSgroup)child).isExpanded()) {
                        parentMol.setSgroupParent(patoms[j], sg, true);
                    }
                }
            }
        }
	}

    /**
     * An expanded group adds its own atoms. A collapsed superatom group adds only its superatom,
     * and a collapsed multiple group adds only its repeating unit. Children are visited unless the
     * source is a contracted superatom group. Atoms already in the target are not added again.
     */
    private static void addAtomsRecursively(SelectionMolecule target, Sgroup src) {
        if (src instanceof Expandable) {
            if (((Expandable)src).isExpanded()) {
                for (int i = 0; i < src.getAtomCount(); i++) {
                    if (target.indexOf(src.getAtom(i)) == -1) {
                        target.add(src.getAtom(i));
                    }
                }
            }
            else if (src instanceof SuperatomSgroup) {
                MolAtom a = ((SuperatomSgroup)src).getSuperAtom();
                if (target.indexOf(a) == -1) {
                    target.add(a);
                }
            }
            else if (src instanceof MultipleSgroup) {
                MultipleSgroup msg = (MultipleSgroup)src;
                for (int i = 0; i < msg.getRepeatingUnitAtomCount(); i++) {
                    MolAtom a = msg.getRepeatingUnitAtom(i);
                    if (target.indexOf(a) == -1) {
                        target.add(a);
                    }
                }
            }
        }
        else {
            for (int i = 0; i < src.getAtomCount(); i++) {
                if (target.indexOf(src.getAtom(i)) == -1) {
                    target.add(src.getAtom(i));
                }
            }
        }
        if (!(src instanceof SuperatomSgroup) || !((SuperatomSgroup)src).isContracted()) {
            for (int i = 0; i < src.getChildSgroupCount(); i++) {
                addAtomsRecursively(target, src.getChildSgroup(i));
            }
        }
    }

    /**
     * The atoms come from atomRefs, or from sg when no references are given. The new data group is
     * placed in the first atom's parent molecule (parentMolecule when there are no atoms), and the
     * atoms are moved from sg to it.
     */
    static DataSgroup createDataSgroup(Molecule parentMolecule, String atomRefs, Map<String, MolAtom> idAtomHash0, Map<String, MolAtom> idAtomHash, Sgroup sg) throws MolFormatException {
    	boolean selectionMolRead;
    	SelectionMolecule smol = new SelectionMolecule();
        selectionMolRead = readSelectionMol(atomRefs, smol, idAtomHash, idAtomHash0);
        MolAtom[] atoms;
        if (selectionMolRead) {
            atoms = smol.getAtomArray();
        }
        else {
            atoms = sg.getAtomArray();
        }
        Molecule parentMol = (atoms.length == 0  ? parentMolecule : (Molecule)atoms[0].getParent());
        DataSgroup dsg = new DataSgroup(parentMol);
        parentMol.addSgroup(dsg, true);
        for (int i = 0; i < atoms.length; i++) {
            parentMol.setSgroupParent(atoms[i], sg, false);
        }
        parentMol.ungroupSgroup(sg);
        for (int i = 0; i < atoms.length; i++) {
            parentMol.setSgroupParent(atoms[i], dsg, true);
        }
        return dsg;
    }

    /**
     * For the listed roles, a new group of the required type replaces sg when sg's type differs.
     * In that case the atoms are detached from sg, sg is ungrouped and its subscript is copied.
     * Other roles keep sg. The resulting group is attached to psg, receives the atoms and charge
     * location, and is registered under id.
     */
    static Sgroup createSimpleSgroup(Map<String, MolAtom> idAtomHash0, Map<String, MolAtom> idAtomHash, String atomRefs, String role, Sgroup sg, Molecule parentMol, String id, Sgroup psg, Map<String, Sgroup> sghash) throws MolFormatException {
    	SelectionMolecule smol = new SelectionMolecule();
        readSelectionMol(atomRefs, smol, idAtomHash, idAtomHash0);
        Sgroup csg = sg;
        if (role.equals("ComponentSgroup")) {
            if (csg.getType() != 13) {
                csg = new Sgroup(parentMol, 13);
            }
        }
        else if (role.equals("MixtureSgroup")) {
            if (csg.getType() != 8) {
                csg = new Sgroup(parentMol, 8);
            }
        }
        else if (role.equals("FormulationSgroup")) {
            if (csg.getType() != 9) {
                csg = new Sgroup(parentMol, 9);
            }
        }
        else if (role.equals("GenericSgroup")) {
            if (csg.getType() != 12) {
                csg = new Sgroup(parentMol, 12);
            }
        }
        else if (role.equals("MerSgroup")) {
            if (csg.getType() != 4) {
                csg = new Sgroup(parentMol, 4);
            }
        }
        else if (role.equals("MonomerSgroup")) {
            if (csg.getType() != 3) {
                csg = new Sgroup(parentMol, 3);
            }
        }
        MolAtom[] patoms = smol.getAtomArray();
        if (csg != sg) {
            for (int i = 0; i < patoms.length; i++) {
                parentMol.setSgroupParent(patoms[i], sg, false);
            }
            parentMol.ungroupSgroup(sg);
            csg.setSubscript(sg.getSubscript());
        }
        if (psg != null) {
            psg.addChildSgroup(csg);
        }
        for (int i = 0; i < patoms.length; i++) {
            parentMol.setSgroupParent(patoms[i], csg, true);
        }
        csg.setChargeLocation(sg.getChargeLocation()); // set charge location to new sgroup
		
        sghash.put(id, csg);
        return csg;
    }

    /**
     * The polymer type and copolymer subtype both come from the role name; subscript and charge
     * location are copied from sg.
     */
    static RepeatingUnitSgroup createRUSgroup(Molecule parentMol, String role, Sgroup sg, SelectionMolecule smol) {
        RepeatingUnitSgroup csg = new RepeatingUnitSgroup(parentMol, getPolymerFromName(role));
        csg.setSubType(getSubTypeFromName(role));
        MolAtom[] patoms = smol.getAtomArray();
        setParentSgroup(patoms, csg, sg);
        csg.setSubscript(sg.getSubscript());
        csg.setChargeLocation(sg.getChargeLocation());
        return csg;
    }

	/**
	 * Only the three named copolymer kinds have a subtype; other names give 0.
	 */
	private static int getSubTypeFromName(String name) {
		if (name.equals("AlternatingCopolymerSgroup")) {
			return 1;
		}
        else if (name.equals("BlockCopolymerSgroup")) {
	        return 3;
		}
		else if (name.equals("RandomCopolymerSgroup")) {
			return 2;
		}
		else {
			return 0;
		}
	}

	/**
	 * Nothing is moved when the atom list is empty or the first atom's parent is not a Molecule;
	 * the first atom's parent is used for all atoms.
	 */
	private static void setParentSgroup(MolAtom[] patoms, RepeatingUnitSgroup csg, Sgroup sg) {
		if (patoms.length != 0 && patoms[0].getParent() instanceof Molecule) {
		    Molecule parentMol = (Molecule)patoms[0].getParent();
		    for (int i = 0; i < patoms.length; i++) {
                parentMol.setSgroupParent(patoms[i], sg, false);
            }
            parentMol.ungroupSgroup(sg);
            for (int i = 0; i < patoms.length; i++) {
                parentMol.setSgroupParent(patoms[i], csg, true);
            }
        }
	}

    /**
     * Case-insensitive; unknown or missing values leave the connectivity unchanged.
     */
    static void readConnectivity(String connect, RepeatingUnitSgroup csg) {
        if (connect != null) {
            if (connect.equalsIgnoreCase("hh")) {
                csg.setConnectivity(1);
            }
            else if (connect.equalsIgnoreCase("ht")) {
                csg.setConnectivity(2);
            }
            else if (connect.equalsIgnoreCase("eu")) {
                csg.setConnectivity(0);
            }
        }
    }

	/**
	 * A default arrow is created only when none exists yet, before the dimension is set.
	 */
	static void setRxnAttributes(RxnMolecule rxn, int dimension) {
	    if (rxn.getReactionArrow(false) == null) {
            rxn.setReactionArrow0();
        }
        rxn.setDim(dimension);
	}

	/**
	 * An R-group molecule whose root is not a reaction gets a new reaction root that copies the
	 * old root's properties. Any other molecule type throws.
	 */
	static RxnMolecule initRxnMolecule(Molecule mol) throws MolFormatException {
		RxnMolecule rxn = null;
	    if (mol instanceof RxnMolecule) {
	        rxn = (RxnMolecule)mol;
        }
        else if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
	        Molecule m = rgmol.getRoot();
	        if (m instanceof RxnMolecule) {
	            rxn = (RxnMolecule)m;
            }
            else {
                rxn = new RxnMolecule();
                MolImportUtil.addProperties(rxn.properties(), rgmol.getRoot().properties());
                rgmol.setRoot(rxn);
            }
        }
        if (rxn == null) {
            throw new MolFormatException("cannot read reaction into non-reaction molecule object");
        }
		return rxn;
	}

	/**
	 * R-group attachments are converted only when S-group attachment points are not used. The
	 * other attachments are then converted over the union of all graphs, extra-label colors are
	 * assigned, and coordinate-dependent properties are refreshed last.
	 */
	static void postProcessDocument(MDocument doc, boolean useSgroupAPO) {
        Molecule mol = (Molecule)doc.getMainMoleculeGraph();
    
        mol.setGUIContracted(false);
        if (!useSgroupAPO) {
            MolImportUtil.convertRgroupAttachments(mol);
        }
        MolImportUtil.convertAttachments(mol.getGraphUnion());
        assignExtraLabelColors(doc,mol);
        mol.revalidateCoordDependentProps();
	}

    /**
     * A negative color means the label set has no color, and the atom's color is left as it is.
     */
    private static void assignExtraLabelColors(MDocument doc, Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            int seq = a.getExtraLabelSetSeq();
            long rgb = doc.getExtraLabelSetRGBs(seq);
			if (rgb < 0) {
                rgb = 0; // black
			}
            else {
                a.setExtraLabelColor(rgb);
            }
        }
    }

    /**
     * Atom-set and electron-flow references are resolved before the temporary points are swapped,
     * and object validity is checked last, on the finished objects.
     */
    static void endObjectReading(MDocument doc, Map<String, MObject> objHash, List<Object> atomSetPointVector, List<Object> eflowBasePointVector) throws MolFormatException {
        if (atomSetPointVector != null) {
            setAtomSetPoints(doc, atomSetPointVector);
        }
        if (eflowBasePointVector != null) {
            setEFlowBasePoints(doc, eflowBasePointVector);
        }
        initRectanglePoints(doc, objHash);
        for (int i = 0; i < doc.getObjectCount(); i++) {
            if (!doc.getObject(i).checkValidity(doc, null)) {
                doc.removeObject(i);
            }
        }
    }
    
    /**
     * Each reference has the form "m2.a5", meaning molecule 2 and atom 5, both one-based; a
     * reference that does not resolve to an atom throws.
     */
    private static void setAtomSetPoints(MDocument doc, List<Object> atomSetPointVector) throws MolFormatException {
        for (int i = 0; i < atomSetPointVector.size(); i += 2) {
            MAtomSetPoint p = (MAtomSetPoint)atomSetPointVector.get(i);
            String atomRefs = (String)atomSetPointVector.get(i+1);
            StringTokenizer st = new StringTokenizer(atomRefs);
            int n = st.countTokens();
            MolAtom[] atoms = new MolAtom[n];
            for (int j = 0; j < n; j++) {
                String s = st.nextToken();
                StringTokenizer st2 = new StringTokenizer(s, ".");
                String sm = st2.nextToken();
                String sa = st2.nextToken();
                if ((atoms[j] = findAtom(doc, sm, sa)) == null) {
                    throw new MolFormatException("cannot find atom \"" + s + "\"");
                }
            }
            p.setAtoms(atoms);
        }
    }

    /**
     * The base point is matched to the electron-flow arrow whose first point is that same object,
     * and is connected from the atom to the arrow's second point. No matching arrow throws.
     */
    private static void setEFlowBasePoints(MDocument doc, List<Object> eflowBasePointVector) throws MolFormatException {
        for (int i = 0; i < eflowBasePointVector.size(); i += 2) {
            MEFlowBasePoint p = (MEFlowBasePoint)eflowBasePointVector.get(i);
            String atomRef = (String)eflowBasePointVector.get(i+1);
            StringTokenizer st = new StringTokenizer(atomRef, ".");
            String sm = st.nextToken();
            String sa = st.nextToken();
            MolAtom atom;
            if ((atom = findAtom(doc, sm, sa)) == null) {
                throw new MolFormatException("cannot find atom \"" + atomRef + "\"");
            }
            boolean found = false;
            for (int j = 0; j < doc.getObjectCount(); j++) {
                MObject o = doc.getObject(j);
                if (o instanceof MEFlow) {
                    MEFlow ef = (MEFlow)o;
                    if (ef.getPointRef(0, null) == p) {
                        p.setStartEnd(atom, ef.getPointRef(1, null));
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                throw new MolFormatException("cannot find containing electron flow arrow for " + p);
            }
        }
    }

    /**
     * Both numbers are one-based. Example: "m1" with "a3" gives molecule index 0 and atom index 2.
     * Values below 1 throw, and a non-numeric suffix throws NumberFormatException.
     */
    private static MolAtom findAtom(MDocument doc, String sm, String sa) throws MolFormatException {
        if (!sm.startsWith("m")) {
            throw new MolFormatException("molecule reference " + sm +
                                         " does not start with character `m'");
        }
        if (!sa.startsWith("a")) {
            throw new MolFormatException("atom reference " + sa +
                                         " does not start with character `a'");
        }
        int im = Integer.parseInt(sm.substring(1));
        int ia = Integer.parseInt(sa.substring(1));
        if (im < 1 || ia < 1) {
           throw new MolFormatException("molecule or atom number less than 1");
        }
        --im;
        --ia;
        MoleculeGraph m = findMol(doc, im);
        return m.getAtom(ia);
    }

    /**
     * Molecules are counted across the document's chemical structures in object order. A reaction
     * adds its components in REACTION_LIST_IDS order; an R-group molecule adds its root (or the
     * root reaction's components) and then each group member. Example: a plain molecule followed
     * by an R-group molecule with one root and two members gives indexes 0, then 1, 2, 3. Returns
     * null when the index is past the end.
     */
    static MoleculeGraph findMol(MDocument doc, int im) {
        int count = 0;
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject mo = doc.getObject(i);
            if (mo instanceof MChemicalStruct) {
                MChemicalStruct mcs = (MChemicalStruct)mo;
                MoleculeGraph m = mcs.getMoleculeGraph();
                if (m instanceof RxnMolecule) {
                    RxnMolecule rxn = (RxnMolecule)m;
                    Molecule mm = findInRxn(count, rxn, im);
                    if (mm != null) {
                        return mm; 
                    }
                    count += countSubMolecules(rxn);
                }
                else if (m instanceof RgMolecule) {
                    RgMolecule rgmol = (RgMolecule)m;
                    Molecule root = rgmol.getRoot();
                    if (root instanceof RxnMolecule) {
                        RxnMolecule rxn = (RxnMolecule)root;
                        Molecule mm = findInRxn(count, rxn, im);
                        if (mm != null) {
                            return mm;
                        }
                        count += countSubMolecules(rxn);
                    }
                    else {
                        if (count == im) {
                            return root;
                        }
                        count++;
                    }
                    for (int j = 0; j < rgmol.getRgroupCount(); j++) {
                        for (int k = 0; k < rgmol.getRgroupMemberCount(j); k++) {
                            if (count == im) {
                                return rgmol.getRgroupMember(j, k);
                            }
                            count++;
                        }
                    }
                }
                else {
                    if (count == im) {
                        return m;
                    }
                    count++;
                }
            }
        }
        return null;
    }
    
    /**
     * Example: count 3, list sizes 2, 1, 1 in table order and im 4: the first list covers indexes
     * 3 and 4, so component 1 of that list is returned.
     */
    private static Molecule findInRxn(int count, RxnMolecule rxn, int im) {
        for (int i = 0; i < REACTION_LIST_IDS.length; ++i) {
            int f = REACTION_LIST_IDS[i];
            int n = rxn.getComponentCount(f);
            if (count + n > im) {
                return rxn.getComponent(f, im - count);
            }
            count += n;
        }
        return null;
    }

    private static int countSubMolecules(RxnMolecule rxn) {
        int count = 0;
        for (int i = 0; i < REACTION_LIST_IDS.length; ++i) {
            int f = REACTION_LIST_IDS[i];
            count += rxn.getComponentCount(f);
        }
        return count;
    }

    /**
     * Each temporary point is swapped for a sticky point tied to the polyline or rectangle
     * registered in objHash under its reference; points are set back only when something changed.
     */
    private static void initRectanglePoints(MDocument doc, Map<String, MObject> objHash) {
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MPolyline) {
                MPolyline pl = (MPolyline)o;
                MPoint[] points = pl.getPoints();
                boolean changed = false;
                for (int j = 0; j < points.length; j++) {
                    if (points[j] instanceof MTempMidPoint) {
                        MTempMidPoint p = (MTempMidPoint)points[j];
                        String ref = p.lineRef;
                        MPolyline l = (MPolyline)objHash.get(ref);
                        int pos = p.getPositionInPolyline();
                        points[j] = new MMidPoint.Sticky(l, pos);
                        changed = true;
                    }
                    else if (points[j] instanceof MTempRectanglePoint) {
                        MTempRectanglePoint p = (MTempRectanglePoint)points[j];
                        String ref = p.rectRef;
                        MRectangle r = (MRectangle)objHash.get(ref);
                        int pos = p.getPositionInRect();
                        points[j] = new MRectanglePoint.Sticky(r, pos);
                        changed = true;
                    }
                }
                if (changed) {
                    pl.setPoints(points);
                }
            }
        }
    }

    /**
     * The R-group number keeps only its low 15 bits. "then R" goes into bits 16 and up with 0x8000
     * marking it present, and "rest H" sets the sign bit. Example: r1 1, thenR 2 and rest H on
     * give 0x80028001. The range is stored only when given.
     */
    static void setRlogic(RgMolecule m, int r1, String thenRstr, String restHstr, String range) throws MolFormatException {
        r1 = r1 & 0x7fff;
        int r2 = -1;
        if (thenRstr != null) {
            try {
                r2 = Integer.parseInt(thenRstr);
            }
            catch (NumberFormatException ex) {
                throw new MolFormatException("invalid thenR value");
            }
        }
        int restH = 0;
        if (restHstr != null && (restHstr.equalsIgnoreCase("on") || restHstr.equals("1") || restHstr.equalsIgnoreCase("true"))) {
            restH = Integer.MIN_VALUE;
        }
        int f = r1 | restH;
        if (r2 >= 0) {
            f |= 0x8000 | (r2 & 0x7fff) << 16;
        }
        int i = m.findRgroupIndex(r1);
        m.setRlogic(i, f);
        if (range != null){
            m.setRlogicRange(i, range);
        }
    }

    /**
     * Tokens have the form "seq:#hex", "seq:D" or "seq:N". Row 0 holds the sequence, row 1 the
     * mode (1 for a color, 0 for D, 2 for N), and rows 2 and up the colors. Example:
     * "1:#ff0000,2:D" gives row 0 {1,2}, row 1 {1,0}, and row 2 entry 0 = 0xff0000. Returns null
     * for a null value.
     */
    static int[][] readSetRGB(String val, String propname, int nRGBs) throws MolFormatException {
        if (val == null) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(val, ", \t\n\r");
        int n = st.countTokens();
        int[][] rgb = new int[2+nRGBs][n];
        for (int i = 0; i < n; i++) {
            String s = st.nextToken();
            int k = s.indexOf(':');
            if (k < 0) {
                throw new MolFormatException("MDocument property \"" + propname + "\" is in bad format");
            }
            rgb[0][i] = Integer.parseInt(s.substring(0, k));
            s = s.substring(k+1);
            if (s.charAt(0) == '#') {
                rgb[1][i] = 1;
                String cstr = s.substring(1);
                if (nRGBs == 1) {
                    rgb[2][i] = Integer.parseInt(cstr, 16);
                }
                else {
                    // several colors separated by "|#"
                    int len = cstr.length();
                    // Each slice ends at the next "|#"; k1 skips those two characters. Example:
                    // "ff0000|#00ff00" with nRGBs 2 fills row 2 with 0xff0000 and row 3 with
                    // 0x00ff00.
                    for (int j = 0, k1 = 0, k2; j < nRGBs && k1 < len; k1 = k2+2, j++) {
                        k2 = cstr.indexOf("|#", k1);
                        if (k2 == -1) {
                            k2 = len;
                        }
                        rgb[2+j][i] = Integer.parseInt(cstr.substring(k1, k2), 16);
                    }
                }
            }
            else if (s.equals("D")) {
                rgb[1][i] = 0;
            }
            else if (s.equals("N")){
                rgb[1][i] = 2;
            }
            else {
                throw new MolFormatException("MDocument property \"" + propname +
                                             "\" is in bad format," +
                                             " hexadecimal number expected");
            }
        }
        return rgb;
    }

    /**
     * Unlike readSetRGB, spaces do not split tokens, so a font description after "seq:" may
     * contain them. Returns null for a null value.
     */
    static Map<Integer,MFont> readSetFont(String val, String propname) throws MolFormatException {
        if (val == null) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(val, ",\t\n\r");
        int n = st.countTokens();
        Map<Integer,MFont> fh = new HashMap<Integer,MFont>();
        for (int i = 0; i < n; i++) {
            String s = st.nextToken();
            int k = s.indexOf(':');
            if (k < 0) {
                throw new MolFormatException("MDocument property \"" + propname + "\" is in bad format");
            }
            int setNo = Integer.parseInt(s.substring(0, k));
            MFont f = new MFont(s.substring(k+1));
            fh.put(new Integer(setNo), f);
        }
        return fh;
    }

    /**
     * Wraps a parse failure in MolFormatException that names the property.
     */
    static double readDoubleValue(String val, String property) throws MolFormatException {
        double doubleVal = (double)0;
        try {
            doubleVal = Double.parseDouble(val);
        }
        catch (NumberFormatException ex) {
            throw new MolFormatException("MDocument property \"" + property +
                                         "\" is in bad format," +
                                         " double expected.");
        }
        return doubleVal;
    }

    /**
     * Tokens have the form "seq:thickness"; a missing colon throws, and non-numeric parts throw
     * NumberFormatException.
     */
    static Map<Integer,Double> readSetLT(String val, String propname) throws MolFormatException {
        if (val == null) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(val, ", \t\n\r");
        int n = st.countTokens();
        Map<Integer,Double> lth = new HashMap<Integer, Double>();
        for (int i = 0; i < n; i++) {
            String s = st.nextToken();
            int k = s.indexOf(':');
            if (k < 0) {
                throw new MolFormatException("MDocument property \"" + propname + "\" is in bad format");
            }
            int setNo = Integer.parseInt(s.substring(0, k));
            lth.put(new Integer(setNo), Double.valueOf(s.substring(k+1)));
        }
        return lth;
    }

    static void setBondSetThickness(MDocument doc, Map<Integer, Double> bondSetLT) {
        if (bondSetLT != null) {
            Iterator<Integer> it = bondSetLT.keySet().iterator();
            while (it.hasNext()) {
                Integer key = it.next();
                if (key != null) {
                    doc.setBondSetThickness(key, ((Double)bondSetLT.get(key)).doubleValue());
                }
            }
        }
    }

    /**
     * Mode 1 sets two colors from rows 2 and 3, so the array must have been read with nRGBs of at
     * least 2; every mode is also stored as the set's color mode.
     */
    static void setExtraLabelSetRGB(MDocument doc, int[][] extraLabelSetRGB) {
        if (extraLabelSetRGB != null) {
            for (int i = 0; i < extraLabelSetRGB[0].length; i++) {
                int seq = extraLabelSetRGB[0][i];
                int cmode = extraLabelSetRGB[1][i];
                if (cmode == 1) {
                    doc.setExtraLabelSetRGBs(seq, extraLabelSetRGB[2][i],extraLabelSetRGB[3][i]);
                    doc.setExtraLabelSetColorMode(seq, cmode);
                }
                else {
                    doc.setExtraLabelSetColorMode(seq, cmode);
                }
            }
        }
    }
    
    /**
     * Mode 1 sets the color from row 2; other modes are stored as the color mode.
     */
    static void setBondSetRGB(MDocument doc, int[][] bondSetRGB) {
        if (bondSetRGB != null) {
            for (int i = 0; i < bondSetRGB[0].length; i++) {
                int seq = bondSetRGB[0][i];
                int cmode = bondSetRGB[1][i];
                if (cmode == 1) {
                    doc.setBondSetRGB(seq, bondSetRGB[2][i]);
                }
                else {
                    doc.setBondSetColorMode(seq, cmode);
                }
            }
        }
    }

    static void setAtomSetFont(MDocument doc, Map<Integer, MFont> atomSetFont) {
        if (atomSetFont != null) {
            Iterator<Integer> it = atomSetFont.keySet().iterator();
            while (it.hasNext()) {
                Integer key = it.next();
                if (key != null) {
                    MFont mf = (MFont)atomSetFont.get(key);
                    doc.setAtomSetFont(key, mf);
                }
            }
        }
    }

    static void setAtomSetRGB(MDocument doc, int[][] atomSetRGB) {
        if (atomSetRGB != null) {
            for (int i = 0; i < atomSetRGB[0].length; i++) {
                int seq = atomSetRGB[0][i];
                int cmode = atomSetRGB[1][i];
                if (cmode == 1) {
                    doc.setAtomSetRGB(seq, atomSetRGB[2][i]);
                }
                else {
                    doc.setAtomSetColorMode(seq, cmode);
                }
            }
        }
    }
    
    /**
     * Non-integer or negative values throw; 0 is accepted. A null value leaves the settings
     * unchanged.
     */
    static void setRowCount(PageSettings pageSettings, String val) throws MolFormatException {
        if (val != null) {
            int count = 0;
            try {
                count = Integer.parseInt(val);
            }
            catch (NumberFormatException ex) {
                throw new MolFormatException("MDocument property \" multipageRowCount\" is in bad format," +
                                " integer expected.");
            }
            if (count < 0) {
                throw new MolFormatException("MDocument property \" multipageRowCount\" is in bad "
                                + "format, non-negative integer expected.");
            }
            
            pageSettings.setRowCount(count);
        }
    }

    static void setColumnCount(PageSettings pageSettings, String val) throws MolFormatException {
        if (val != null) {
            int count = 0;
            try {
                count = Integer.parseInt(val);
            }
            catch (NumberFormatException ex) {
                throw new MolFormatException("MDocument property \" multipageColumnCount\" is in bad format," +
                                " integer expected.");
            }
            if (count < 0) {
                throw new MolFormatException("MDocument property \" multipageColumnCount\" is in bad "
                                + "format, non-negative integer expected.");
            }
            
            pageSettings.setColumnCount(count);
        }
    }

    /**
     * The value is one-based and must be at least 1; it is stored zero-based, so "1" selects page
     * 0.
     */
    static void setSelectedPage(PageSettings pageSettings, String val) throws MolFormatException {
        if (val != null) {
            int pageNumber = 0;
            try {
                pageNumber = Integer.parseInt(val);
            }
            catch (NumberFormatException ex) {
                throw new MolFormatException("MDocument property \" multipageSelectedPage\" is in bad format," +
                                " integer expected.");
            }
            if (pageNumber <= 0) {
                throw new MolFormatException("MDocument property \" multipageSelectedPage\" is in bad "
                                + "format, positive integer expected.");
            }
            
            pageSettings.setSelectedPage(pageNumber - 1);
        }
    }

    /**
     * A missing value disables paging; otherwise only "true" or "false", in any case, are
     * accepted.
     */
    static void setPageEnabled(PageSettings pageSettings, String val) throws MolFormatException {
        if (val == null) {
            pageSettings.setEnabled(false);
        }
        else if (val.toLowerCase().equalsIgnoreCase("true")) {
            pageSettings.setEnabled(true);
        }
        else if (val.toLowerCase().equalsIgnoreCase("false")) {
            pageSettings.setEnabled(false);
        }
        else {
            throw new MolFormatException("MDocument property \" multipageEnabled\" is in bad "
                            + "format, boolean expected.");
        }
    }

    /**
     * A null value clears the selection; "true" selects, and other text leaves the current state.
     */
    static void setSelection(MolAtom a, String isSelected) {
        if (isSelected != null) {
            if (isSelected.equals("true")) {
                a.setSelected(true);
            }
        }
        else {
            a.setSelected(false);
        }
    }

}
