package beldetia.marvin.calculations;

import beldetia.common.util.MProgressMonitor;
import beldetia.core.calculations.GraphInvariants;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.BitPattern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

public class StereoisomerPlugin extends CalculatorPlugin {

    private String warningmsg = "";
    private static String[] TYPE_RANGE = new String[]{"structure", "structures", "count"};

    /**
     * The types of the plugin.
     */
    private Object[] types = {"structure"};

    /**
     * Iterates over the calculated stereoisomers as documents.
     */
    private class ResultIterator implements Iterator {

        private int currentCount = 0;

        public boolean hasNext() {
            return currentCount < getStructureCount();
        }

        public Object next() {
            // Returns null once exhausted instead of throwing.
            return hasNext() ? getDocument(getStructure(currentCount++)) : null;
        }

        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("Element removal is not supported.");
        }
    }

    private Molecule mol = null;
    private Molecule[] stereoisomers = null; //calculated stereoisomers
    private int maxNumberOfStereoisomers = -1; //max number of calculated stereoisomers
    private boolean check3DStereo = false; //check the 3D stereoisomers with clean3d
    private boolean in3D = false; //return 3D stereoisomers in 2D stereoisomberism check
    public static final int TETRAHEDRAL = 1; //tetrahedral stereoisomers
    public static final int DOUBLE_BOND = 2; //double bond stereoisomers
    public static final int BOTH = 3;
    private int stereoisomerism = BOTH; //type of stereoisomerism (TETRAHEDRAL, DOUBLE_BOND or BOTH)
    private boolean protectTetrahedralStereo = false; //protect tetrahedral stereocenters
    private boolean protectDoubleBondStereo = false;  //protect double bond stereocenters
    private MProgressMonitor pm = null; //progress monitor
    private int progressValue = 0;
    private int maxProgressValue;

    public String getProductName() {
        return "Isomers Plugin Group";
    }

    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    public void setProgressMonitor(MProgressMonitor pmon) {
        pm = pmon;
    }

    /**
     * Parameters specific for the stereoisomer calculation.
     * "type" parameter determines the type of results. Possible values are
     * "structure", "structures", "count".
     */
    @Override
    public void setParameters(Properties params) throws PluginException {
        String chtypes = params.getProperty("type");
        if (chtypes != null) {
            StringTokenizer st = new StringTokenizer(chtypes, ",");
            types = new Object[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                // Each comma-separated token must be one of TYPE_RANGE.
                checkType(token, TYPE_RANGE);
                types[i++] = token;
            }
        }
        // Unrecognised values keep the previous stereoisomerism type.
        String stereoisomerismType = params.getProperty("stereoisomerism", "both");
        if (stereoisomerismType.equalsIgnoreCase("tetrahedral")) {
            setStereoisomerismType(TETRAHEDRAL);
        } else if (stereoisomerismType.equalsIgnoreCase("doublebond")) {
            setStereoisomerismType(DOUBLE_BOND);
        } else if (stereoisomerismType.equalsIgnoreCase("both")) {
            setStereoisomerismType(BOTH);
        }
        setProtectTetrahedralStereo("true".equalsIgnoreCase(
                params.getProperty("protecttetrahedralstereo", "false")));
        setProtectDoubleBondStereo("true".equalsIgnoreCase(
                params.getProperty("protectdoublebondstereo", "false")));
        // "generateall" overrides any maxstereoisomers value; otherwise the limit defaults to 1000
        // and a non-numeric value throws NumberFormatException.
        maxNumberOfStereoisomers = "true".equalsIgnoreCase(params.getProperty("generateall"))
                ? -1
                : Integer.valueOf(params.getProperty("maxstereoisomers", "1000")).intValue();
        // Both spellings of the key are accepted.
        check3DStereo = "true".equalsIgnoreCase(params.getProperty("verify3d")) ||
                "true".equalsIgnoreCase(params.getProperty("verify3D"));
        in3D = "true".equalsIgnoreCase(params.getProperty("in3d")) ||
                "true".equalsIgnoreCase(params.getProperty("in3D"));
    }
    
    /**
     * Tells whether or not the 2D molecules should be converted to 3D
     * @return true if 3D stereoisomers are requested, false otherwise
     */
    public boolean isIn3D() {
        return in3D;
    }

    /**
     * Sets whether or not to preserve tetrahedral stereocenters
     * @param protect to keep, true; otherwise false
     */
    public void setProtectTetrahedralStereo(boolean protect) {
        protectTetrahedralStereo = protect;
    }

    /**
     * Sets whether or not to preserve double bond stereo centers
     * @param protect to keep, true; otherwise false
     */
    public void setProtectDoubleBondStereo(boolean protect) {
        protectDoubleBondStereo = protect;
    }

    @Override
    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);

        if (mol.isReaction()) {
            throw new PluginException("Calculation result is not defined for reactions.");
        }
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation result is not " +
                    "defined for molecules with R-groups.");
        }
    }

    @Override
    protected void setInputMolecule(Molecule mol) throws PluginException {
        this.mol = mol;
    }

    /**
     * Calculates tetrahedral stereocenters and generates all possible stereoisomers.
     * @param mol the molecule for the tetrahedral stereocenters of which should be calculated
     * @return molecules corresponding to all possible stereoisomers of the input molecule
     */
    private Molecule[] calculateTetrahedralStereoisomers(Molecule mol) throws PluginException {

        ArrayList<Molecule> tetrahedralStereoisomersList = new ArrayList<Molecule>();
        int tetrahedralStereoisomerIdx;
        int maxTetrahedralStereoisomerCount = 0;

        int atomCount = mol.getAtomCount();
        int[] parityCenters = new int[atomCount]; //list of parity centers
        int parityCenterCount = 0;
        int[] atomParities = new int[atomCount]; //list of parities / atom
        for (int i = 0; i < atomParities.length; i++) {
            atomParities[i] = 0;
        }
        int atomIdx; //atom index
        int parity = 0; //tetrahedral parity

        Molecule prevTetrahedralStereoisomer = mol.cloneMolecule();
        Molecule tetrahedralStereoisomer = prevTetrahedralStereoisomer.cloneMolecule();

        //collect atoms with "either" parity
        int[] parityCentersWithEitherParity = new int[atomCount];
        int eitherParityCenterCount = 0;
        for (atomIdx = 0; atomIdx < atomCount; atomIdx++) {
            parity = tetrahedralStereoisomer.getParity(atomIdx);
            if (parity == 3) {
                parityCentersWithEitherParity[eitherParityCenterCount++] = atomIdx;
            } else {
                // With protection on, a defined parity is copied into atomParities and, since it
                // is not among the varied centers, is written back unchanged on every pass.
                if (protectTetrahedralStereo && parity != 0) {
                    atomParities[atomIdx] = parity;
                }
            }
        }

        //collect stereocenters (including stereocenters with "either" parity)
        for (atomIdx = 0; atomIdx < atomCount; atomIdx++) {
            MolAtom atom = mol.getAtom(atomIdx);
            // An atom with at most one implicit hydrogen and four neighbours in total gets a
            // placeholder parity here, so the scan below counts it as a center.
            if (atom.getImplicitHcount() <= 1 && (atom.getBondCount() + atom.getImplicitHcount()) == 4) {
                tetrahedralStereoisomer.setParity(atomIdx, 1);
            }
        }

        int[] allParityCenters = new int[atomCount];
        int allParityCenterCount = 0;
        for (atomIdx = 0; atomIdx < atomCount; atomIdx++) {
            parity = tetrahedralStereoisomer.getParity(atomIdx);
            if (parity != 0) {
                allParityCenters[allParityCenterCount++] = atomIdx;
            }
        }

        // Protection varies only the "either" (parity 3) atoms; otherwise every atom with parity
        // after the placeholder pass is varied.
        parityCenters = protectTetrahedralStereo 
                ? parityCentersWithEitherParity : allParityCenters;
        parityCenterCount = protectTetrahedralStereo 
                ? eitherParityCenterCount : allParityCenterCount;

        tetrahedralStereoisomer.clean(2, null);

        // One variant per combination of the selected centers, so 10 centers give 1024 passes; the
        // int cast saturates once there are more than 30.
        maxTetrahedralStereoisomerCount = (int) Math.pow(2.0, parityCenterCount);

        BitPattern bitp = new BitPattern(parityCenterCount);
        BitPattern diffbitp = new BitPattern(parityCenterCount);
        for (int i = 0; i < parityCenterCount; i++) {
            diffbitp.set(i);
        }

        HashSet<String> smilesSet = new HashSet<String>();
        Molecule[] tempTetrahedralStereoisomers;
        try {
            // Stops at whichever comes first: all combinations tried, the distinct-isomer limit
            // reached (-1 means no limit) or cancellation in the progress monitor.
            for (tetrahedralStereoisomerIdx = 0; tetrahedralStereoisomerIdx < maxTetrahedralStereoisomerCount &&
                    (maxNumberOfStereoisomers == -1 || smilesSet.size() < maxNumberOfStereoisomers) &&
                    controlProgress(); tetrahedralStereoisomerIdx++) {

                // Every variant starts from a clone of the previous one; setParity then applies
                // the whole parity array.
                tetrahedralStereoisomer = prevTetrahedralStereoisomer.cloneMolecule();
                for (int parityCenter = 0; parityCenter < parityCenterCount; parityCenter++) {

                    if (diffbitp.get(parityCenter)) {
                        if (bitp.get(parityCenter)) {
                            atomParities[parityCenters[parityCenter]] = 1;
                        } else {
                            atomParities[parityCenters[parityCenter]] = 2;
                        }
                    }
                }
                tetrahedralStereoisomer.setParity(atomParities, true);

                prevTetrahedralStereoisomer = tetrahedralStereoisomer.cloneMolecule();
                // The unique SMILES of each variant dedupes symmetric results; a variant is kept
                // only if its string was new.
                int sizeBeforeAdd = smilesSet.size();
                try {
                    // Atom maps are cleared first so that mapping numbers do not make otherwise
                    // identical isomers print as different strings.
                    clearAtomMaps(tetrahedralStereoisomer);
                    smilesSet.add(tetrahedralStereoisomer.toFormat("smiles:u"));
                } catch (IllegalArgumentException e) {
                    // Structures that unique SMILES cannot express fall back to unique CXSMARTS
                    // for the same dedup key.
                    smilesSet.add(tetrahedralStereoisomer.toFormat("cxsmarts:u"));
                }

                if (smilesSet.size() > sizeBeforeAdd) {
                    tetrahedralStereoisomer.clearCachedInfo(0);
                    tetrahedralStereoisomersList.add(tetrahedralStereoisomer);
                }

                // Each step's changed bits are the XOR of the old and new pattern, so only centers
                // whose bit flipped get a new parity; unchanged entries of atomParities carry over
                // from the previous pass.
                diffbitp = (BitPattern) bitp.clone();
                bitp.next();
                diffbitp.xor(bitp);
            }

            tempTetrahedralStereoisomers = new Molecule[tetrahedralStereoisomersList.size()];
            tetrahedralStereoisomersList.toArray(tempTetrahedralStereoisomers);
            return tempTetrahedralStereoisomers;
        } catch (OutOfMemoryError er) {
            tetrahedralStereoisomersList = null;
            tempTetrahedralStereoisomers = null;
            endProgress();
            throw new PluginException("Out of memory. Allocate more memory to JVM " +
                    "or lower the maximum number of stereoisomers to be generated.\n");
        }
    }

    /**
     * Calculates double bond stereocenters and generates all possible stereoisomers.
     * @param mol the molecule for the double bond stereocenters of which 
     * should be calculated.
     * @return molecules corresponding to all possible stereoisomers of the input molecule.
     */
    private Molecule[] calculateDoubleBondStereoisomers(Molecule mol) throws PluginException {

        ArrayList<Molecule> ctIsomersList = new ArrayList<Molecule>();

        Molecule prevCTIsomer;
        Molecule ctIsomer;
        MolAtom ctAtom1;
        MolAtom ctAtom4;
        int ctBondIdx;
        int ctBondCount;
        int bondIdx;
        int bondCount = mol.getBondCount();
        int[] ctBonds = new int[bondCount];
        ctBondCount = 0;

        //double bonds with unspecified or either geometry 
        int[] unspecOrEitherCTBonds = new int[bondCount];
        int unspecOrEitherCTBondCount = 0;

        int ctIsomerIdx;
        int maxCTIsomerCount = 0;

        // Crossed double bonds are set up on the input before it is cloned, so every isomer
        // inherits that state.
        CleanUtil.setCTCrossedBond(mol);
        prevCTIsomer = mol.cloneMolecule();
        ctIsomer = prevCTIsomer.cloneMolecule();
        // Dimension 0 makes the cis/trans flags set below, not coordinates, define each bond's
        // geometry.
        ctIsomer.setDim(0);

        int[] smallestRingSize = GraphInvariants.generateSmallestRingToIdx(ctIsomer);

        for (bondIdx = 0; bondIdx < bondCount; bondIdx++) {

            MolBond molBond = ctIsomer.getBond(bondIdx);
            if (molBond.getType() == 2) {
                int atom1Idx = ctIsomer.indexOf(molBond.getAtom1());
                int atom2Idx = ctIsomer.indexOf(molBond.getAtom2());
                boolean canBeCT = false; //bond can have cis/trans stereo

                //only not-part-of-ring bonds or big-ring bonds
                if ((canBeCT = ctIsomer.canBeCT(atom1Idx, atom2Idx)) &&
                        (smallestRingSize[atom1Idx] == 0 ||
                        smallestRingSize[atom2Idx] == 0 || (
                        smallestRingSize[atom1Idx] >= 8 && smallestRingSize[atom2Idx] >= 8))) {
                    ctBonds[ctBondCount++] = bondIdx;
                }

                if (canBeCT) {
                    ctAtom1 = molBond.getCTAtom1();
                    ctAtom4 = molBond.getCTAtom4();

                    if ((ctAtom1 != null) && (ctAtom4 != null)) {
                        //get double bond stereo flags
                        int stereo = ctIsomer.getStereo2(molBond, ctAtom1, ctAtom4, true);
                        // Flags other than 128 and 64 are taken as unspecified or either, and only
                        // those bonds are varied when double-bond stereo is protected.
                        if (stereo != 128 && stereo != 64) {
                            unspecOrEitherCTBonds[unspecOrEitherCTBondCount++] = bondIdx;
                        }
                    }
                }
            }
        }

        ctBonds = protectDoubleBondStereo ? unspecOrEitherCTBonds : ctBonds;
        ctBondCount = protectDoubleBondStereo 
                ? unspecOrEitherCTBondCount : ctBondCount;

        maxCTIsomerCount = (int) Math.pow(2.0, ctBondCount);

        BitPattern bitp = new BitPattern(ctBondCount);
        BitPattern diffbitp = new BitPattern(ctBondCount);
        for (int i = 0; i < ctBondCount; i++) {
            diffbitp.set(i);
        }

        HashSet<String> smilesSet = new HashSet<String>();
        Molecule[] tempCTIsomers;
        try {
            for (ctIsomerIdx = 0; ctIsomerIdx < maxCTIsomerCount &&
                    (maxNumberOfStereoisomers == -1 || smilesSet.size() < maxNumberOfStereoisomers) &&
                    controlProgress(); ctIsomerIdx++) {

                for (ctBondIdx = 0; ctBondIdx < ctBondCount; ctBondIdx++) {
                    ctAtom1 = ctIsomer.getBond(ctBonds[ctBondIdx]).getCTAtom1();
                    ctAtom4 = ctIsomer.getBond(ctBonds[ctBondIdx]).getCTAtom4();

                    if (diffbitp.get(ctBondIdx)) {
                        if (bitp.get(ctBondIdx)) {
                            ctIsomer.getBond(ctBonds[ctBondIdx]).setStereo2Flags(
                                    ctAtom1, ctAtom4, 128);
                        } else {
                            ctIsomer.getBond(ctBonds[ctBondIdx]).setStereo2Flags(
                                    ctAtom1, ctAtom4, 64);
                        }
                    }
                }

                // The snapshot is taken before cleaning; when the isomer is kept, ctIsomer is
                // replaced by this uncleaned snapshot so the next pass never edits a stored
                // result.
                prevCTIsomer = ctIsomer.cloneMolecule();
                int sizeBeforeAdd = smilesSet.size();
                try{
                    clearAtomMaps(ctIsomer);
                    smilesSet.add(ctIsomer.toFormat("smiles:u"));
                }catch(IllegalArgumentException e){
                     smilesSet.add(ctIsomer.toFormat("cxsmarts:u"));
                }

                if (smilesSet.size() > sizeBeforeAdd) {
                    // The 2D clean runs only on kept isomers, after the dedup check.
                    ctIsomer.clean(2, null); //2D clean of the new isomer
                    ctIsomer.clearCachedInfo(0);
                    ctIsomersList.add(ctIsomer);
                    ctIsomer = prevCTIsomer.cloneMolecule();
                }

                diffbitp = (BitPattern) bitp.clone();
                bitp.next();
                diffbitp.xor(bitp);
            }

            tempCTIsomers = new Molecule[ctIsomersList.size()];
            ctIsomersList.toArray(tempCTIsomers);
            return tempCTIsomers;
        } catch (OutOfMemoryError er) {
            ctIsomersList = null;
            tempCTIsomers = null;
            endProgress();
            throw new PluginException("Out of memory. Allocate more memory to JVM " +
                    "or lower the maximum number of stereoisomers to be generated.\n");
        }
    }

    /**
     * Calculates double bond and tetrahedral stereocenters and generates
     * all possible stereoisomers.
     * @param mol the input molecule for which the stereoisomers should be generated.
     * @return molecules corresponding to all possible stereoisomers of the input molecule
     */
    private Molecule[] calculateBothStereoisomers(Molecule mol) throws PluginException {
        // Each double-bond isomer is expanded by its own tetrahedral isomers, so both limits apply
        // per call and the total can exceed maxNumberOfStereoisomers.
        Molecule[] ctIsomers = calculateDoubleBondStereoisomers(mol);
        Molecule[] tetra = null;
        ArrayList<Molecule> molsList = new ArrayList<Molecule>();

        for (int doublebIdx = 0; doublebIdx < ctIsomers.length; doublebIdx++) {
            tetra = calculateTetrahedralStereoisomers(ctIsomers[doublebIdx]);
            for (int tetraIdx = 0; tetraIdx < tetra.length; tetraIdx++) {
                molsList.add(tetra[tetraIdx]);
            }
        }
        Molecule[] rmols = new Molecule[molsList.size()];
        molsList.toArray(rmols);
        return rmols;
    }

    /**
     * checks 3D stereo structures with Marvin clean 3D method. Only valid structures be in the result.
     * (no structures with energy = CLEAN3D_FAILED value)
     * @param mols array of 3D structures
     * @param in3D if true, the cleaned 3D structures are returned, otherwise the original ones
     * @return array of valid 3D structures
     */
    private Molecule[] check3DStructures(Molecule[] mols, boolean in3D) throws PluginException {
        //check 3D structures
        int n = mols.length;
        ArrayList<Molecule> molsList = new ArrayList<Molecule>();
        Molecule molClone = null;//use for energy calculation, beacause clean3D does modify the clean object
        // A second dialog replaces the monitor only when one was supplied and more than one
        // molecule is checked.
        if (n > 1 && pm != null) {// if there are molecules to process
            pm = new MDialogProgressMonitor(null, "Checking 3D structures...", 2);
            pm.initProgressMonitor(String.valueOf(n) + " molecules to check", 0, n);
        }
        try {
            boolean canceled = false;
            for (int i = 0; i < n && !canceled; i++) {
                molClone = mols[i].cloneMolecule();
                if (pm != null) {
                    pm.setProgressValue(i);
                    if (pm.isCanceled()) {
                        canceled = true;
                    }
                }
                // A false return from clean is treated as cancellation and ends the loop after
                // this molecule.
                canceled = !molClone.clean(3, "S{fine}E", (pm != null ? pm.getChild() : null));
                // The check runs on a clone because cleaning changes it; a molecule whose Energy
                // property is CLEAN3D_FAILED is dropped.
                if (!((String) molClone.getProperty("Energy")).equals("CLEAN3D_FAILED")) {
                    if (in3D) {
                        molsList.add(molClone);
                    } else {
                        molsList.add(mols[i]);
                    }
                }
            }
        } finally {
            if (pm != null) {
                pm.setProgressValue(n);
            }
        }
        Molecule[] rmols = new Molecule[molsList.size()];
        molsList.toArray(rmols);
        return rmols;
    }

    /**
     * Initialises progress monitor at the start of stereoisomer calculation.
     * The maxProgressValue is the maximal number of limits of stereoisomers if
     * maxNumberOfStereoisomers is set by the user, maxPredictedStereoisomers otherwise.
     * @param n defines the maximal number of progress value that is needed
     * to calculate all possible stereoisomers.
     */
    private void initProgressMonitor(int n) {
        // A supplied monitor is replaced by a new dialog; without a monitor no progress is shown.
        if (pm != null){
            pm = new MDialogProgressMonitor(null, "Stereoisomers");
            maxProgressValue = n;
            pm.initProgressMonitor("Generating stereoisomers...", 0, n);

        }
    }

    /**
     * Sets and controls progress value.
     * @return false if process was cancelled, true otherwise.
     */
    private boolean controlProgress() {
        if (pm != null) {
            if (pm.isCanceled()) {
                return false;
            } else {
                // Each call advances progress by one, so the value counts loop passes, not kept
                // isomers.
                pm.setProgressValue(progressValue++);
            }
        }
        return true;
    }

    /**
     * Sets the progress monitor to its maximum value at the end of
     * stereoisomer calculation and resets the progress value.
     */
    private boolean endProgress() {
        if (pm != null) {
            pm.setProgressValue(maxProgressValue);
        }
        // Resetting here lets a later run start from zero again.
        progressValue = 0;
        return true;
    }

    /**
     * Resets the progress value to zero that must happen before every
     * calculations to make possible to use the 'run' method multiple times.
     */
    private void resetProgressValue() {
        progressValue = 0;
    }

    private static void clearAtomMaps(Molecule m) {
        for (MolAtom a : m.getAtomArray()) {
            a.setAtomMap(0);
        }
    }

    /**
     * Checks if the specified atom of the input molecule has a parity.
     */
    public boolean isChiralCenter(int atomIdx) {
        return mol.getParity(atomIdx) != 0;
    }

    /**
     * Returns the number of atoms with parity in the input molecule.
     */
    public int chiralCenterCount() {
        int n;
        int i;
        for (i = (n = 0); i < mol.getAtomCount(); i++) {
            if (mol.getParity(i) != 0) {
                n++;
            }
        }
        return n;
    }

    private int canBeCTDoubleBondCount() {
        int ctBondCount = 0;

        int bondIdx;
        int bondCount = mol.getBondCount();
        int[] smallestRingSize = GraphInvariants.generateSmallestRingToIdx(mol);

        for (bondIdx = 0; bondIdx < bondCount; bondIdx++) {

            MolBond molBond = mol.getBond(bondIdx);
            int atom1Idx = mol.indexOf(molBond.getAtom1());
            int atom2Idx = mol.indexOf(molBond.getAtom2());

            //only not-part-of-ring bonds or big-ring bonds
            if (mol.canBeCT(atom1Idx, atom2Idx) &&
                    (smallestRingSize[atom1Idx] == 0 ||
                    smallestRingSize[atom2Idx] == 0 ||
                    (smallestRingSize[atom1Idx] >= 8 && smallestRingSize[atom2Idx] >= 8))) {
                ctBondCount++;
            }
        }
        return ctBondCount;
    }

    /**
     * Sets the maximum number of stereoisomers that should be calculated.  
     * @param n The maximum number of stereoisomers to be calculated. 
     * If it is -1, all possible stereoisomers will be generated.
     */
    public void setMaxNumberOfStereoisomers(int n) {
        this.maxNumberOfStereoisomers = n;
    }

    /**
     * Determines the type of stereoisomers that should be calculated. It holds
     * that the user can only choose one type of stereoisomers between tetrahedral, double bond
     * or both.
     * @param itype type of stereoisomers to be calculated: StereoisomerPlugin.TETRAHEDRAL
     * (only stereoisomers on tetrahedral atoms), StereoisomerPlugin.DOUBLE_BOND 
     * (only stereoisomers on double bonds), or StereoisomerPlugin.BOTH (if both). 
     */
    public void setStereoisomerismType(int itype) {
        this.stereoisomerism = itype;
    }

    /** check the 3D stereoisomers with the Marvin clean3d method
     * if this is true, the result will contain the 3D results only
     * @param check3D true to check the 3D stereoisomers
     */
    public void setCheck3DStereo(boolean check3D) {
        this.check3DStereo = check3D;
    }

    public void setIn3D(boolean in3DValue) {
        this.in3D = in3DValue;
    }

    public PluginMDocSource getResultSource() throws PluginException {
        return new PluginMDocSource(new ResultIterator(), getStructureCount());
    }

    int getStructureCount() {
        return getStereoisomerCount();
    }

    public int getStereoisomerCount() {
        return stereoisomers.length;
    }

    /**
     * Gives back the structure at the specified index.
     */
    Molecule getStructure(int index) {
        return getStereoisomer(index);
    }

    /**
     * Gives back the stereoisomer at the specified index.
     */
    public Molecule getStereoisomer(int index) {
        return stereoisomers[index];
    }

    Molecule[] getStructures() {
        return getStereoisomers();
    }

    /**
     * Gives back the calculates stereoisomers.
     */
    public Molecule[] getStereoisomers() {
        return stereoisomers;
    }

    @Override
    public boolean run() throws PluginException {

        checkLicense();
        resetProgressValue();

        if (stereoisomerism == DOUBLE_BOND) {

            //maximum number of 2^n predicted stereoisomers
            int maxPredictedStereoisomers = (int) Math.pow(2.0,canBeCTDoubleBondCount());

            //maxProgress will be the initial value of the maximum progress value,
            //maxProgress == maximum predicted stereoisomers if no limit is defined within the user
            //maxProgress == maxNumberOfStereoisomers if a differenct limit is defined within the user
            int maxProgress = maxNumberOfStereoisomers != -1 && 
                    maxPredictedStereoisomers >= maxNumberOfStereoisomers 
                    ? maxNumberOfStereoisomers : maxPredictedStereoisomers;

            initProgressMonitor(maxProgress);
            stereoisomers = calculateDoubleBondStereoisomers(mol);
            endProgress();

        } else if (stereoisomerism == TETRAHEDRAL) {

            //maximum number of 2^n predicted stereoisomers
            int maxPredictedStereoisomers = (int) Math.pow(2.0,chiralCenterCount());

            //maxProgress will be the initial value of the maximum progress value,
            //maxProgress == maximum predicted stereoisomers if no limit is defined within the user
            //maxProgress == maxNumberOfStereoisomers if a differenct limit is defined within the user
            int maxProgress = maxNumberOfStereoisomers != -1 && 
                    maxPredictedStereoisomers >= maxNumberOfStereoisomers 
                    ? maxNumberOfStereoisomers : maxPredictedStereoisomers;

            initProgressMonitor(maxProgress);
            stereoisomers = calculateTetrahedralStereoisomers(mol);
            endProgress();

        } else if (stereoisomerism == BOTH) {

            //maximum number of predicted stereoisomers is  2^n * 2^m
            //where n is the number of double and crossed bonds,
            //where m is the number of tetrahedral atoms
            int maxPredictedStereoisomers =  (int) (Math.pow(2.0,canBeCTDoubleBondCount()) * 
                                                    Math.pow(2.0,chiralCenterCount()));

            //maxProgress will be the initial value of the maximum progress value,
            //maxProgress == maximum predicted stereoisomers if no limit is defined within the user
            //maxProgress == maxNumberOfStereoisomers if a differenct limit is defined within the user
            int maxProgress = maxNumberOfStereoisomers != -1 && 
                    maxPredictedStereoisomers >= maxNumberOfStereoisomers ? 
                    maxNumberOfStereoisomers : maxPredictedStereoisomers;

            initProgressMonitor(maxProgress);
            stereoisomers = calculateBothStereoisomers(mol);
            endProgress();
        }

        //check 3D stereoisomers (only if 3D option is checked)
        if (check3DStereo || in3D) {
            // Either flag routes the results through the 3D check; in3D also decides whether the
            // cleaned copies are returned.
            stereoisomers = check3DStructures(stereoisomers, in3D);
        }

        return true;
    }

    @Override
    public Object[] getResultTypes() {
        return types;
    }

    @Override
    public String getTypeString(Object type) {
        String typestr = type.toString().toLowerCase();

        if (typestr.equals("structure")) {
            return "Stereoisomer";
        }
        if (typestr.equals("structures")) {
            return "Stereoisomers";
        }
        if (typestr.equals("count")) {
            return "Stereoisomer count";
        }
        return type.toString();
    }

    @Override
    public int getResultDomain(Object type) {
        return 4;
    }

    public int getResultCount(Object type) {
        String typestr = type.toString();
        // The "structures" and "count" types each yield a single result.
        return typestr.equalsIgnoreCase("structure") ? getStereoisomerCount() : 1;
    }

    @Override
    public Object getResult(Object type, int index) throws PluginException {
        Object obj = null;

        String typestr = type.toString();

        if (typestr.equalsIgnoreCase("structure")) {
            obj = getStructure(index);
        } else if (typestr.equalsIgnoreCase("structures")) {
            obj = getStructures();
        } else if (typestr.equalsIgnoreCase("count")) {
            obj = new Integer(getStructureCount());
        } else {
            throw new PluginException("Unknown type: " + type);
        }
        return obj;
    }

    @Override
    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        String strval;
        if (result instanceof Molecule) {
            strval = ((Molecule) result).toFormat("sdf:-a");
        } else if (result instanceof Molecule[]) {
            Molecule[] mols = (Molecule[]) result;
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < mols.length; i++) {
                buffer.append(mols[i].toFormat("sdf:-a"));
            }
            strval = new String(buffer);
        } else if (result instanceof Integer) {
            strval = result.toString();
        } else {
            throw new PluginException("Result should be a molecule or integer object\ninstead of: " + result);
        }
        return strval;
    }

    public String getWarningMessage() {
        // The warning is returned only when no stereoisomers were produced.
        if (getStereoisomerCount() == 0) {
            return warningmsg;
        }
        return "";
    }

    @Override
    public void standardize(Molecule mol) {
        // Stereo group types are cleared so that enumeration starts from plain parities.
        mol.ungroupSgroups();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setStereoGroupType(0);
        }
    }
}
