package beldetia.util;

import beldetia.common.util.ArrayTools;
import beldetia.formats.MFileFormat;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.sss.screen.ScreenMol;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Provides utility functions for handling (using) molecules. These functions
 * does not belong to other classes of the package.
 */
public class MolHandler extends ErrorHandler {

    /**
     * the molecule on which the utility functions work.
     */
    Molecule mol = null;

    /**
     * used to allign molecules based on the pattern defined by parameter
     * <tt>mol</tt>
     * 
     * @see #align(Molecule,int[])
     */
    MolAligner molAligner = null;

    /**
     * indicates whether the <tt>pattern</tt> molecule of <tt>molAligner</tt>
     * is setted or not.
     */
    boolean molAlignerSet = false;

    /**
     * If this flag is set to <tt>true</tt> when molecule is imported then the
     * generated molecule will have query related properties (i.e. query atom
     * properties)
     */
    boolean queryMode = false;

    /**
     * these formats parsed as Daylight input. In case the input format starts
     * with 'cx' then this token should end with one of these strings too.
     */
    private static String[] daylightFormats = new String[] { "smiles", "smarts", "smirks", "chuckles", "chortles",
            "charts" };

    /**
     * Creates a <tt>MolHandler</tt> without a molecule. A molecule can be set
     * later and retrieved via
     * 
     * @see MolHandler#getMolecule() getMolecule()
     */
    public MolHandler() {
        mol = null;
    } // MolHandler

    /**
     * Creates a <tt>MolHandler</tt> instance with existing
     * <tt>beldetia.struc.Molecule</tt> object.
     * 
     * @see #setMolecule(Molecule)
     */
    public MolHandler(Molecule molecule) {
        mol = molecule;
    } // MolHandler

    /**
     * Creates a <tt>MolHandler</tt> instance with a molecule specified by
     * String. The string can be a JChem Extended SMILES, MOL or ALIAS file
     * content. Default format is MDL MOL.
     * 
     * @param molecule
     *            molecule as String
     * 
     * @see #setMolecule(String)
     */
    public MolHandler(String molecule) throws MolFormatException {
        setMolecule(molecule);
    } // MolHandler

    /**
     * Creates a <tt>MolHandler</tt> instance with a molecule specified by
     * String. The string can be a JChem Extended SMILES, MOL or ALIAS file
     * content. Default format is MDL MOL.
     * 
     * @param molecule
     *            molecule as String
     * 
     * @param queryMode
     *            indicates, wharher molecule will be handled as query or not.
     * 
     * @see #setMolecule(String) and
     * @see #setQueryMode(boolean)
     */
    public MolHandler(String molecule, boolean queryMode) throws MolFormatException {
        setQueryMode(queryMode);
        setMolecule(molecule);
    } // MolHandler

    /**
     * Creates a <tt>MolHandler</tt> instance with a molecule specified by
     * byte string. The byte string can be a JChem Extended SMILES, MOL or
     * ALIAS file content. Default format is MDL SDfile.
     * 
     * @param molecule
     *            molecule as byte string
     * 
     * @see #setMolecule(byte[])
     */
    public MolHandler(byte[] molecule) throws MolFormatException {
        setMolecule(molecule);
    } // MolHandler

    /**
     * Creates a <tt>MolHandler</tt> instance with a molecule specified by
     * byte string. The byte string can be a JChem Extended SMILES, MOL or
     * ALIAS file content. Default format is MDL SDfile.
     * 
     * @param molecule
     *            molecule as byte string
     * 
     * @param queryMode
     *            indicates, wharher molecule will be handled as query or not.
     * 
     * @see #setMolecule(byte[]) and
     * @see #setQueryMode(boolean)
     */
    public MolHandler(byte[] molecule, boolean queryMode) throws MolFormatException {
        setQueryMode(queryMode);
        setMolecule(molecule);
    } // MolHandler

    /**
     * Sets the molecule for molecule based utility functions.
     * 
     * @param molecule
     *            molecule for utility functions
     */
    public void setMolecule(Molecule molecule) {
        mol = molecule;
        // Every mutator clears this flag, so the next align() hands the current molecule to the
        // aligner as its pattern again.
        molAlignerSet = false;
    } // setMolecule

    /**
     * Sets the molecule for molecule based utility functions. Molecule source
     * can be JChem Extended SMILES, MOL or ALIAS file content. Default format
     * is MDL MOL.
     * 
     * @param molecule
     *            a molecule source, as a String
     * 
     */
    public void setMolecule(String molecule) throws MolFormatException {
        // getBytes() uses the platform default charset. A null string throws a
        // NullPointerException here, before importMol can return null.
        mol = importMol(molecule.getBytes());
        molAlignerSet = false;
    } // setMolecule

    /**
     * Sets the molecule for molecule based utility functions. Molecule source
     * can be JChem Extended SMILES, MOL or ALIAS file content. Default format
     * is MDL MOL. The exceptions are not thrown, they are stored.
     * 
     * @param molecule
     *            a molecule source, as a String
     * 
     */
    public void setMolecule_SNE(String molecule) {
        // Catches Throwable, not just MolFormatException. On failure mol keeps its previous value
        // and the error is stored in the inherited exception field.
        try {
            setMolecule(molecule);
        } catch (Throwable e) {
            exception = e;
        }
    } // setMolecule_SNE

    /**
     * Sets the molecule for molecule based utility functions. Molecule source
     * can be JChem binary content or MDL SDfile.
     * 
     * @param molecule
     *            a molecule source, as a byte array
     * 
     */
    public void setMolecule(byte[] molecule) throws MolFormatException {
        mol = importMol(molecule);
        molAlignerSet = false;
    } // setMolecule

    /**
     * Sets the molecule for molecule based utility functions. Molecule source
     * can be JChem binary content or MDL SDfile. The exceptions are not thrown,
     * they are stored.
     * 
     * @param molecule
     *            a molecule source, as a byte array
     * 
     */
    public void setMolecule_BNE(byte[] molecule) {
        // Catches Throwable, not just MolFormatException. On failure mol keeps its previous value
        // and the error is stored in the inherited exception field.
        try {
            setMolecule(molecule);
        } catch (Throwable e) {
            exception = e;
        }
    } // setMolecule_BNE

    /**
     * Returns the molecule on which the utility functions work.
     */
    public Molecule getMolecule() {
        return mol;
    } // getMolecule

    /**
     * Returns the number of atoms in <tt>MolHandler</tt>'s molecule.
     */
    public int getAtomCount() {
        return mol.getAtomCount();
    } // getAtomCount

    /**
     * Returns the non-hydrogen atom count of <tt>MolHandler</tt>'s molecule.
     * E. g. the molecule
     * 
     * <pre>
     *    NCC[H]
     * </pre>
     * 
     * has 3 heavy atoms and 1 hydrogen atom (that is explicitly added as an
     * atom).
     * 
     * @return the heavy atom count
     */
    public int getHeavyAtomCount() {
        // Counts atoms whose atomic number is not 1, so deuterium and charged hydrogens are not
        // heavy atoms. Implicit hydrogens are not atoms, so they are never counted.
        int count = mol.getAtomCount();
        int atCount = 0;
        for (int i = 0; i < count; i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() != 1) {
                atCount++;
            } // non-H atom
        } // for each atom

        return atCount;
    } // getHeavyAtomCount

    /**
     * Adds hydrogens to all heavy (non-hydrogen) atoms.
     */
    public void addHydrogens() {
        mol.hydrogenize(true);
        molAlignerSet = false;
    } // addHydrogens

    /**
     * Adds explicit hydrogens to all non-hydrogen, non-carbon atoms whose
     * first bond is of type 4 (aromatic).
     */
    public void addHydrogensToAromaticHeteroAtoms() {
        int count = mol.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = mol.getAtom(i);
            // Only the first bond is tested, so an atom whose aromatic bond is not bond 0 is
            // skipped.
            if (atom.getAtno() != 1 && atom.getAtno() != 6 && atom.getBondCount() > 0
                    && atom.getBond(0).getType() == 4) {
                // Read before the loop because adding explicit hydrogens lowers the implicit
                // count. Re-reading it would end the loop early.
                int implicitH = atom.getImplicitHcount();
                for (int j = 0; j < implicitH; j++) {
                    MolAtom h = new MolAtom(1);
                    // New atoms go to the end of the molecule, past count, so the outer loop never
                    // visits them.
                    mol.add(h);
                    MolBond bond = new MolBond(atom, h);
                    mol.add(bond);
                } // for every implicit hydrogen
                if (implicitH > 0) {
                    atom.valenceCheck();
                }

            } // if the atom is an aromatic hetero atom
        } // for each atom
        molAlignerSet = false;
    } // addHydrogensToAromaticHeteroAtoms()

    /**
     * Removes all hydrogen atoms that have been explicitly added.
     */
    public void removeHydrogens() {
        mol.hydrogenize(false);
        molAlignerSet = false;
    } // removeHydrogens

    /**
     * Removes all hydrogen atoms that are bound to carbon atoms and have been
     * explicitly added.
     */
    public void removeHydrogensFromCarbons() {
        int count = mol.getAtomCount();
        // The atoms are copied first because removeAtom shifts the molecule's indexes. Iterating
        // mol.getAtom(i) while removing would skip atoms.
        MolAtom[] a = new MolAtom[count];
        for (int i = 0; i < count; i++) {
            MolAtom atom = mol.getAtom(i);
            a[i] = atom;
        }

        for (int i = 0; i < count; i++) {
            // for each atom
            MolAtom atom = a[i];
            // Only a hydrogen with exactly one bond is removed. An isolated hydrogen or a bridging
            // hydrogen stays.
            if (atom.getAtno() == 1 && atom.getBondCount() == 1) {
                // H

                MolAtom neighbor = atom.getLigand(0);

                if (neighbor.getAtno() == 6) {
                    // it is connected to a C, remove H

                    mol.removeAtom(atom);
                    // Recomputes the carbon's implicit hydrogens once the explicit hydrogen is
                    // gone.
                    neighbor.valenceCheck();
                }
            } // H
        } // for each atom
        molAlignerSet = false;
    } // removeHydrogensFromCarbons

    /**
     * Returns <tt>true</tt> if molecule of <tt>MolHandler</tt> contains the
     * representation of hydrogen, otherwise returns <tt>false</tt>.
     */
    public boolean containsHydrogens() {
        int count = mol.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == 1) {
                return true;
            } // H found
        } // for

        return false;
    } // containsHydrogens

    /**
     * Aromatizes molecule of <tt>MolHandler</tt>.
     */
    public void aromatize() {
        // Does not reset molAlignerSet, unlike the other mutators.
        mol.aromatize();
    } // aromatize

    /**
     * Aromatizes molecule of <tt>MolHandler</tt> based on the given method.
     * 
     * @param method
     *            the aromatization method
     * @see beldetia.struc.Molecule#aromatize(int)
     */
    public void aromatize(int method) {
        mol.aromatize(method);
    }

    /**
     * Calculates the molecular weight of <tt>MolHandler</tt>'s molecule.
     */
    public float calcMolWeight() {
        return (float) calcMolWeightInDouble();
    } // calcMolWeight

    /**
     * Calculates the molecular weight of <tt>MolHandler</tt>'s molecule. Calls
     * <tt>Molecule.getMass()</tt>.
     * 
     * @return molecular weight
     */
    public double calcMolWeightInDouble() {
        return mol.getMass();
    } // calcMolWeightInDouble

    /**
     * Calculates the formula of <tt>MolHandler</tt>'s molecule. Calls
     * <tt>Molecule.getFormula()</tt>.
     * 
     * @return the molecular formula
     */
    public String calcMolFormula() {
        return mol.getFormula();
    } // calcMolFormula

    /**
     * Recalculates 2D coordinates of molecule of <tt>MolHandler</tt>.
     * 
     * @param always
     *            recalculate always, or only when the molecule has no
     *            coordinates (dimension 0)
     * @param options
     *            options for 2D layout cleaning. See Marvin API for details.
     */
    public void clean(boolean always, String options) {
        // When always is false, only a molecule with dimension 0 is laid out. Either way the
        // pattern is re-sent to the aligner on the next align.
        if (always || mol.getDim() == 0) {
            mol.clean(2, options);
        }
        molAlignerSet = false;
    } // clean

    /**
     * Returns the molecule of <tt>MolHandler</tt> in given format.
     * 
     * @param format
     *            given molecule format
     * 
     * @see MFileFormat
     * 
     */
    public String toFormat(String format) {
        return getMolecule().toFormat(format);
    } // toFormat

    /**
     * Returns the molecule of <tt>MolHandler</tt> in given BINARY format.
     * 
     * @param format
     *            given molecule format
     * 
     * @see MFileFormat
     * 
     */
    public byte[] toBinFormat(String format) {
        return getMolecule().toBinFormat(format);
    } // toBinFormat

    /**
     * Aromatizes and generates molecule fingerprint of <tt>MolHandler</tt>.
     * 
     * @param numberOfBits
     *            number of bits in fingerprint. See details on the fingerprint
     *            algorithm.
     * @param numberOfOnes
     *            number of set bits per substructure
     * @param numberOfBonds
     *            max number of covalent bonds per substructure
     * @return bit string stored in byte array; 1 means bond in path, 0
     *         otherwise.
     */
    public byte[] getFingerprintInBytes(int numberOfBits, int numberOfOnes, int numberOfBonds) {
        aromatize();
        // The bit count is truncated to whole 32-bit ints, so 100 bits gives 3 ints, which is 96
        // bits.
        return generateFingerprintInBytes(numberOfBits / 32, numberOfOnes, numberOfBonds);
    } // getFingerprintInBytes

    /**
     * Aromatizes and generates molecule fingerprint of <tt>MolHandler</tt>.
     * 
     * @param numberOfBits
     *            number of bits in fingerprint. See details on the fingerprint
     *            algorithm.
     * @param numberOfOnes
     *            number of set bits per substructure
     * @param numberOfBonds
     *            max number of covalent bonds per substructure
     * @return bit string stored in int array; 1 means bond in path, 0
     *         otherwise.
     */
    public int[] getFingerprintInInts(int numberOfBits, int numberOfOnes, int numberOfBonds) {
        aromatize();
        byte[] fpb = generateFingerprintInBytes(numberOfBits / 32, numberOfOnes, numberOfBonds);
        // The int count here comes from BinaryDataUtil rather than numberOfBits / 32, so it can
        // differ from the size requested above when the bit count is not a multiple of 32.
        int numberOfInts = BinaryDataUtil.translateBitCountToIntCount(numberOfBits);
        int[] fingerprint = new int[numberOfInts];
        for (int i = 0; i < numberOfInts; i++) {
            fingerprint[i] = BinaryDataUtil.getFingerprintInInt(fpb, i);
        }
        return fingerprint;
    } // getFingerprintInInts

    /**
     * Generates molecule fingerprint of <tt>MolHandler</tt>.
     * 
     * @param numberOfInts
     *            number of integers containing the bit string, i.e. 4 means
     *            128 bits in fingerprint. See details on the fingerprint
     *            algorithm.
     * @param numberOfOnes
     *            number of set bits per substructure
     * @param numberOfBonds
     *            max number of covalent bonds per substructure
     * @return bit string stored in INTEGER array; 1 means bond in path, 0
     *         otherwise.
     */
    public int[] generateFingerprintInInts(int numberOfInts, int numberOfOnes, int numberOfBonds) {
        byte[] fpb = generateFingerprintInBytes(numberOfInts, numberOfOnes, numberOfBonds);
        int[] fingerprint = new int[numberOfInts];
        for (int i = 0; i < numberOfInts; i++) {
            fingerprint[i] = BinaryDataUtil.getFingerprintInInt(fpb, i);
        }
        return fingerprint;
    } // generateFingerprintInInts

    /**
     * Generates molecule fingerprint of <tt>MolHandler</tt>.
     * 
     * @param numberOfInts
     *            number of integers containing the bit string, i.e. 4 means
     *            128 bits in fingerprint. See details on the fingerprint
     *            algorithm.
     * @param numberOfOnes
     *            number of set bits per substructure
     * @param numberOfBonds
     *            max number of covalent bonds per substructure
     * @return bit string stored in byte array; 1 means bond in path, 0
     *         otherwise.
     */
    public byte[] generateFingerprintInBytes(int numberOfInts, int numberOfOnes, int numberOfBonds) {
        // Each int is 4 bytes, so 4 ints asks for 16 bytes, which is 128 bits. The bonds and ones
        // arguments are passed to ScreenMol in the opposite order to this method's parameters.
        return ScreenMol.fingerprint(mol, numberOfInts * 4, numberOfBonds, numberOfOnes, -1, true);
    } // generateFingerprintInBytes

    /**
     * Returns the number of implicit hydrogens of the molecule handled by this
     * <tt>MolHandler</tt> object.
     * 
     * @return the number of implicit hydrogens of the handled molecule
     */
    public int getImplicitHCount() {
        int ac = mol.getAtomCount();
        int count = 0;

        for (int i = 0; i < ac; i++) {
            MolAtom atom = mol.getAtom(i);
            count += atom.getImplicitHcount();
        }
        return count;
    } // getImplicitHCount

    /**
     * Transforms the atom positions of molecule <tt>mol</tt> in such a way
     * that atoms located in parameter <tt>indexes</tt> after transformation
     * have the least deviation from their corresponding atoms of
     * <tt>MolHandler</tt>'s pattern molecule, i.e. the least-square distance
     * between the indexed atoms and the corresponding atoms of the pattern
     * molecule is minimized.
     * 
     * @param mol
     *            target molecule which atoms will be transformed
     * @param indexes
     *            the list of the indices of atoms to which the rotation applied
     * @throws IllegalArgumentException
     *             originates in <tt>MolAligner.align(int[])</tt>.
     * @return the error of minimum the least-squared distance
     */
    public double align(Molecule mol, int[] indexes) throws IllegalArgumentException {
        // The aligner is created lazily and reused across calls.
        if (molAligner == null) {
            molAligner = new MolAligner();
        }

        // The pattern is set only when the handled molecule has changed since the last call, which
        // avoids re-preparing it for each target.
        if (!molAlignerSet) {
            molAligner.setPatternMolecule(this.mol);
            molAlignerSet = true;
        }

        molAligner.setTargetMolecule(mol);
        molAligner.align(indexes);

        return molAligner.getError();
    } // align

    /**
     * Returns the endpoint atom index pairs of those target bonds that are
     * not covered by a query bond of the hit.
     */
    public static ArrayList getNonHitBondEndpoints(Molecule query, Molecule target, int[] hit) {
        // Each entry is an int[2] of target atom indexes.
        ArrayList result = new ArrayList();
        int n = target.getBondCount();
        for (int k = 0; k < n; k++) {
            MolBond b = target.getBond(k);
            int a1 = target.indexOf(b.getAtom1());
            int a2 = target.indexOf(b.getAtom2());
            // The position in hit is the query atom index, so hit maps query atom to target atom.
            // Returns -1 when the target atom is not matched.
            int qa1 = ArrayTools.indexInArray(hit, a1);
            int qa2 = ArrayTools.indexInArray(hit, a2);
            // A bond is reported when the query bond is missing between both matched atoms. A bond
            // touching a bondless query atom is left out.
            if ((qa1 == -1 || qa2 == -1 || query.getBondTable().getBondIndex(qa1, qa2) == -1)
                    && (qa1 == -1 || query.getAtom(qa1).getBondCount() != 0)
                    && (qa2 == -1 || query.getAtom(qa2).getBondCount() != 0)) {
                int[] bond = new int[2];
                bond[0] = a1;
                bond[1] = a2;
                result.add(bond);
            }
        }
        return result;
    } // getNonHitBondEndpoints

    public static ArrayList getNonHitBonds(Molecule query, Molecule target, int[] hit) {
        return HitDisplayUtil.getNonHitBonds(query, target, hit);
    }

    /**
     * Returns whether newly imported molecules are in query mode.
     * 
     * @return <tt>true</tt> if newly imported molecules will have query
     *         related properties (i.e. query atom properties)
     */
    public boolean getQueryMode() {
        return queryMode;
    } // getQueryMode

    /**
     * Sets this instance to query mode or not. If this flag is set to
     * <tt>true</tt> when molecule is imported then the generated molecule
     * will have query related properties (i.e. query atom properties).
     * 
     * @param q
     *            the selected query mode
     */
    public void setQueryMode(boolean q) {
        queryMode = q;
    } // setQueryMode

    private Molecule importMol(byte[] b) throws MolFormatException {
        // Null input gives a null molecule, and empty input gives an empty Molecule, without going
        // through the importer.
        if (b == null) {
            return null;
        }

        if (b.length == 0) {
            // An empty molecule here is new Molecule(), so query mode has no effect on empty
            // input.
            return new Molecule();
        }

        MolInputStream mis = null;
        try {
            InputStream is = new ByteArrayInputStream(b);
            mis = new MolInputStream(is);
            MolImporter mi = new MolImporter(mis);
            mi.setQueryMode(queryMode);
            // Only the first molecule in the input is read.
            return mi.read();
        } catch (MolFormatException ex) {
            throw ex;
        } catch (IOException ex) {
            ex.printStackTrace();
            // The line count is added to the message so a read failure points at the failing line.
            // The count is omitted when it is 0.
            int l = (mis != null) ? mis.getLineCount() : 0;
            throw toMolFormatException(ex, l);
        }
    } // importMol

    private static MolFormatException toMolFormatException(Exception ex, int l) {
        StringBuffer msg = new StringBuffer();
        if (l > 0) {
            msg.append("Line " + l);
            msg.append(": ");
        }
        msg.append(ex.toString());
        return new MolFormatException(msg.toString());
    }

    /**
     * Creates a molecule based on the <tt>MRecord</tt>, read with the VMN
     * import module.
     */
    public static Molecule readFromVMN(MRecord rec) throws IOException {
        MolImportModule importMod = MFileFormat.VMN.createImportModule();
        importMod.initMolImport(rec, null);
        Molecule mol = importMod.createMol();
        // The properties are cleared before the format is set and the molecule is read, so only
        // properties read from the record remain.
        mol.clearProperties();
        mol.setInputFormat(rec.getInputFormat());

        if (!importMod.readMol(mol)) {
            throw new MolFormatException("Molecule cannot be imported");
        }

        return mol;
    } // readFromVMN

    /**
     * returns <tt>true</tt> if the string is the name of a daylight format.
     * This function does not return true if the string is a name of a file
     * format, i.e. with extension (e. g. ".smiles"), or if muliple entities are
     * allowed at a time to be separated by line separator.
     */
    public static boolean isDaylightFormat(String format) {
        if (format == null) {
            return false;
        }

        for (int i = 0; i < daylightFormats.length; i++) {
            String s = daylightFormats[i];
            // The plain names match without regard to case. The cx prefix form below is
            // case-sensitive.
            if (format.equalsIgnoreCase(s)) {
                return true;
            }
        }

        if (format.startsWith("cx")) {
            for (int i = 0; i < daylightFormats.length; i++) {
                String s = daylightFormats[i];
                // The length check requires exactly the two-letter prefix plus the name, so
                // "cxsmiles" matches but "cxxsmiles" does not.
                if (format.endsWith(s) && format.length() == (s.length() + 2)) {
                    return true;
                }
            }
        }

        return false;
    } // isDaylightFormat

    /**
     * Returns whether the atom is representing a plain hydrogen. The following
     * conditions must be true: atomic nuber is 1, has zero mass number, has
     * zero charge.
     */
    public static boolean isPlainH(MolAtom atom) {
        return atom.getAtno() == 1 && atom.getMassno() == 0 && atom.getCharge() == 0;
    } // isPlainH

    public static void main(String[] args) throws MolFormatException, IOException {
        InputStream is = new ByteArrayInputStream(" ".getBytes());
        MolInputStream mis = new MolInputStream(is);
        MolImporter mi = new MolImporter(mis);
        mi.setQueryMode(false);
        System.err.println(mi.read().toFormat("mrv"));
    }

} // MolHandler
