package beldetia.formats;

import beldetia.formats.recognizer.Recognizer;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.MolImportModule;

import java.io.InputStream;
import java.lang.reflect.Constructor;

/**
 * Description of a molecule file format: its names (subformats), file extensions,
 * recognition level and the classes that recognize, import, export and split it into records.
 */
public class MFileFormat {
    /** Can be exported. */
    public static final long F_EXPORT = 0x1L;
    /** Can be imported. */
    public static final long F_IMPORT = 0x2L;
    /** Recognized from the file contents. */
    public static final long F_RECOGNIZABLE = 0x4L;
    /** Holds several records. */
    public static final long F_MULTIPLE_RECORDS = 0x8L;
    /** Binary format. */
    public static final long F_BINARY = 0x10L;
    /** Compression (gzip). */
    public static final long F_COMPRESSION = 0x80L;
    /** Exports molecules (the save dialog offers such formats for a structure). */
    public static final long F_MOLECULES = 0x20L;
    /** Exports reactions (the save dialog offers such formats for a reaction). */
    public static final long F_REACTIONS = 0x40L;
    /** Holds several exported molecules in one file (offered when saving more than one). */
    public static final long F_MULTIPLE_MOLECULES = 0x800L;
    /** Image or other output-only graphics format. */
    public static final long F_GRAPHICS = 0x100L;
    /** XML based format. */
    public static final long F_XML = 0x4000L;
    /** One record per line; text not read from a file is re-read line by line. */
    public static final long F_LINE_RECORDS = 0x10000L;

    /**
     * Shorthands for the table below: IE is importable, exportable and recognizable; MM marks
     * formats that export one or several molecules.
     */
    private static final long IE = F_IMPORT | F_EXPORT | F_RECOGNIZABLE;
    private static final long MM = F_MOLECULES | F_MULTIPLE_MOLECULES;
    /**
     * Class names are plain strings and are loaded only when a module, reader or recognizer is
     * created, so a wrong name fails then, not here.
     */
    private static final String P = "beldetia.marvin.io.formats.";
    private static final String R = "beldetia.formats.recognizer.";
    /**
     * The record reader that most text formats share.
     */
    private static final String TEXT = "beldetia.marvin.io.TextRecordReader";

    /**
     * Recognizer strings are "class priority": MRV and CML use the same recognizer class, and MRV
     * with priority 1 wins over CML with 2.
     */
    public static final MFileFormat MRV = new MFileFormat("Marvin Documents", "mrv",
        "chemical/x-mrv", "mrv", TEXT, P + "cml.MrvImport", P + "cml.MrvExport",
        R + "CMLRecognizer 1", IE | F_MULTIPLE_RECORDS | F_XML | MM | F_REACTIONS);
    public static final MFileFormat CML = new MFileFormat("Chemical Markup Language", "cml",
        "chemical/x-cml", "cml xml", TEXT, P + "cml.CMLImport", P + "cml.CMLExport",
        R + "CMLRecognizer 2", IE | F_MULTIPLE_RECORDS | F_XML | MM | F_REACTIONS);
    /**
     * MOL, SDF and RXN share the MDL import and export classes; they differ in names, extensions,
     * priorities and flags.
     */
    public static final MFileFormat MOL = new MFileFormat("MDL Molfile", "mol mol:V3 csmol",
        "chemical/x-mdl-molfile", "mol mdl", TEXT, P + "mdl.MolImport", P + "mdl.MolExport",
        R + "MDLRecognizer 3", IE | F_MOLECULES);
    public static final MFileFormat SDF = new MFileFormat("MDL SDfile", "sdf sdf:V3 cssdf",
        "chemical/x-mdl-sdfile", "sdf sd", TEXT, P + "mdl.MolImport", P + "mdl.MolExport",
        R + "MDLRecognizer 6", IE | F_MULTIPLE_RECORDS | MM);
    public static final MFileFormat RXN = new MFileFormat("MDL Rxnfile", "rxn rxn:V3 csrxn",
        "chemical/x-mdl-rxnfile", "rxn", TEXT, P + "mdl.MolImport", P + "mdl.MolExport",
        R + "MDLRecognizer 9", IE | F_REACTIONS);
    public static final MFileFormat PDB = new MFileFormat("Protein Data Bank", "pdb",
        "chemical/x-pdb", "pdb ent", TEXT, P + "pdb.PDBImport", null,
        R + "PDBRecognizer 12", F_IMPORT | F_RECOGNIZABLE);
    public static final MFileFormat XYZ = new MFileFormat("XYZ", "xyz", "chemical/x-xyz", "xyz",
        TEXT, P + "CdkReaderImport", null, R + "XYZRecognizer 13", F_IMPORT | F_RECOGNIZABLE);
    public static final MFileFormat MOL2 = new MFileFormat("Tripos Mol2", "mol2",
        "chemical/x-mol2", "mol2 ml2", TEXT, P + "CdkReaderImport", null, R + "Mol2Recognizer 14",
        F_IMPORT | F_RECOGNIZABLE);
    public static final MFileFormat INCHI = new MFileFormat("IUPAC InChI", "inchi",
        "chemical/x-inchi", "inchi", TEXT, P + "inchi.InChIImport", P + "inchi.InChIExport",
        R + "InchiRecognizer 15", IE | F_MULTIPLE_RECORDS | F_LINE_RECORDS | MM);
    /**
     * No reader, importer or recognizer: InChIKey can only be exported.
     */
    public static final MFileFormat INCHIKEY = new MFileFormat("IUPAC InChIKey", "inchikey",
        "chemical/x-inchikey", "inchikey", null, null, P + "inchi.InChIExport", null,
        F_EXPORT | F_LINE_RECORDS | MM);
    public static final MFileFormat SMILES = new MFileFormat("Daylight SMILES", "smiles cxsmiles",
        "chemical/x-daylight-smiles", "smiles smi cxsmiles", TEXT, P + "smiles.CxsmilesImport",
        P + "smiles.SmilesExport", R + "SMILESRecognizer 20",
        IE | F_MULTIPLE_RECORDS | F_LINE_RECORDS | MM | F_REACTIONS);
    public static final MFileFormat SMARTS = new MFileFormat("Daylight SMARTS", "smarts cxsmarts",
        "chemical/x-daylight-smarts", "smarts sma", TEXT, P + "smiles.CxsmilesImport",
        P + "smiles.SmilesExport", R + "SMILESRecognizer 22",
        IE | F_MULTIPLE_RECORDS | F_LINE_RECORDS | MM | F_REACTIONS);
    public static final MFileFormat ABBREVGROUP = new MFileFormat("Abbreviated groups", "abbrevgroup",
        "chemical/x-abbrevgroup", "abbrevgroup", TEXT, P + "smiles.AbbrevGroupImport", null,
        R + "AbbrevGroupRecognizer 24", F_IMPORT | F_RECOGNIZABLE | F_MULTIPLE_RECORDS | F_LINE_RECORDS);
    /**
     * VMN has its own binary record reader and no recognizer, so it is not recognized from the
     * contents.
     */
    public static final MFileFormat VMN = new MFileFormat("MDL Markush (VMN)", "vmn",
        "chemical/x-vmn", "vmn", P + "vmn.VMNRecordReader", P + "vmn.VMNImport", null, null,
        F_IMPORT | F_BINARY);
    public static final MFileFormat NAME = new MFileFormat("IUPAC Name", "name",
        "chemical/x-iupac-name", "name", TEXT, P + "name.NameImport", P + "name.NameExport",
        R + "NameRecognizer 25", IE | F_MULTIPLE_RECORDS | F_LINE_RECORDS | MM);
    public static final MFileFormat PEPTIDE = new MFileFormat("Peptide sequence",
        "peptide peptide:1 peptide:3", "chemical/x-peptide", "peptide pep", TEXT,
        P + "peptide.PeptideImport", null, R + "PeptideRecognizer 28",
        F_IMPORT | F_RECOGNIZABLE | F_MULTIPLE_RECORDS | F_LINE_RECORDS);
    public static final MFileFormat JTF = new MFileFormat("JChem table", "jtf", "chemical/x-jtf",
        "jtf", TEXT, P + "jtf.JTFImport", null, R + "JTFRecognizer 16",
        F_IMPORT | F_RECOGNIZABLE | F_MULTIPLE_RECORDS);
    public static final MFileFormat RDF = new MFileFormat("MDL RDfile", "rdf csrdf",
        "chemical/x-mdl-rdfile", "rdf", TEXT, P + "mdl.MolImport", null, R + "RDfileRecognizer 17",
        F_IMPORT | F_RECOGNIZABLE | F_MULTIPLE_RECORDS);
    public static final MFileFormat GOUT = new MFileFormat("Gaussian output", "gout",
        "chemical/x-gaussian-log", "gout", TEXT, P + "CdkReaderImport", null,
        R + "GoutRecognizer 19", F_IMPORT | F_RECOGNIZABLE);
    /** Base64 text of another format (often gzip), decoded before that format is recognized. */
    public static final MFileFormat BASE64 = new MFileFormat("Base64 encoded", "base64",
        "application/base64", "b64", null, null, null, R + "Base64Recognizer 40",
        F_IMPORT | F_RECOGNIZABLE | F_COMPRESSION);
    // Recognized, but no reader of the project or of a served package can import them.
    public static final MFileFormat CDX = new MFileFormat("ChemDraw binary", "cdx",
        "chemical/x-cdx", "cdx", null, null, null, R + "CDXRecognizer 30", F_RECOGNIZABLE | F_BINARY);
    public static final MFileFormat CDXML = new MFileFormat("ChemDraw XML", "cdxml",
        "chemical/x-cdxml", "cdxml", null, null, null, R + "CDXMLRecognizer 31",
        F_RECOGNIZABLE | F_XML);
    /**
     * SYBYL shares the "mol" extension with MOL; MOL comes first in ALL, so extension look-up
     * gives MOL.
     */
    public static final MFileFormat SYBYL = new MFileFormat("Tripos Sybyl MOL", "sybyl",
        "chemical/x-sybyl", "mol", null, null, null, R + "SybylRecognizer 18", F_RECOGNIZABLE);
    public static final MFileFormat CUBE = new MFileFormat("Gaussian cube", "cube",
        "chemical/x-gaussian-cube", "cub cube", null, null, null, R + "CubeRecognizer 32",
        F_RECOGNIZABLE);
    public static final MFileFormat NUCLEIC = new MFileFormat("Nucleic acid sequence", "dna rna",
        "chemical/x-nucleic-acid", "dna rna", null, null, null, R + "NucleicAcidRecognizer 26",
        F_RECOGNIZABLE | F_LINE_RECORDS);
    public static final MFileFormat CHIME = new MFileFormat("Chime", "chime", "chemical/x-chime",
        "chm", null, null, null, R + "ChimeRecognizer 41", F_RECOGNIZABLE);
    /**
     * GZIP has no classes at all; openMolInputStream unwraps it before the inner format is used.
     */
    public static final MFileFormat GZIP = new MFileFormat("GZIP compressed", "gzip",
        "application/gzip", "gz", null, null, null, null, F_IMPORT | F_COMPRESSION);
    public static final MFileFormat JPEG = new MFileFormat("JPEG image", "jpeg", "image/jpeg",
        "jpg jpeg", null, null, "beldetia.marvin.io.image.exporter.JpegExport", null,
        F_EXPORT | F_GRAPHICS | F_BINARY);
    // the other images are drawn by the JPEG exporter too
    public static final MFileFormat PNG = new MFileFormat("PNG image", "png", "image/png", "png", null, null,
        "beldetia.marvin.io.image.exporter.JpegExport", null, F_EXPORT | F_GRAPHICS | F_BINARY);
    public static final MFileFormat GIF = new MFileFormat("GIF image", "gif", "image/gif", "gif", null, null,
        "beldetia.marvin.io.image.exporter.JpegExport", null, F_EXPORT | F_GRAPHICS | F_BINARY);
    public static final MFileFormat MSBMP = new MFileFormat("BMP image", "msbmp", "image/bmp", "bmp", null, null,
        "beldetia.marvin.io.image.exporter.JpegExport", null, F_EXPORT | F_GRAPHICS | F_BINARY);
    public static final MFileFormat TIFF = new MFileFormat("TIFF image", "tiff", "image/tiff", "tif tiff", null,
        null, "beldetia.marvin.io.image.exporter.JpegExport", null, F_EXPORT | F_GRAPHICS | F_BINARY);
    public static final MFileFormat PS = new MFileFormat("PostScript", "ps", "application/postscript", "ps eps",
        null, null, "beldetia.marvin.io.image.exporter.JpegExport", null, F_EXPORT | F_GRAPHICS);

    /**
     * Order matters: name and extension look-ups return the first match in this array.
     */
    static final MFileFormat[] ALL = {MRV, CML, MOL, SDF, RXN, SMILES, SMARTS, ABBREVGROUP, VMN, PDB, XYZ,
        MOL2, INCHI, INCHIKEY, NAME, PEPTIDE, JTF, RDF, GOUT, BASE64, CDX, CDXML, SYBYL, CUBE, NUCLEIC,
        CHIME, SkcFileFormat.SKC, GZIP, JPEG, PNG, GIF, MSBMP, TIFF, PS};

    private final String[] names;
    private final String description;
    private final String[] extensions;
    private final long flags;
    /**
     * Set only from a third field of the recognizer string; none of the strings in this class has
     * one, so it is 0 for them.
     */
    private final int level;
    /**
     * Base priority of the first name; 10 when there is no recognizer string.
     */
    private final int priority;
    private final String recognizerClass, importClass, exportClass, readerClass;

    /**
     * @param names the names, space separated; the first is the main name
     * @param exts the file extensions, space separated
     * @param recognizer the recognizer class, its priority (lower wins; the subformats follow
     *        in the order of the names) and optionally its recognition level, space separated
     */
    public MFileFormat(String description, String names, String mimeType, String exts,
            String readerClass, String importClass, String exportClass, String recognizer, long flags) {
        this.description = description;
        // Names and extensions keep their order: the first name is the main one, and subformats
        // rank by their index.
        this.names = names.split(" ");
        this.extensions = exts.split(" ");
        this.readerClass = readerClass;
        this.importClass = importClass;
        this.exportClass = exportClass;
        this.flags = flags;
        // "CMLRecognizer 1" gives that class with the R prefix, priority 1 and level 0; null gives
        // no recognizer, priority 10 and level 0.
        String[] r = recognizer != null ? recognizer.split(" ") : new String[0];
        recognizerClass = r.length > 0 ? r[0] : null;
        // A non-numeric field throws NumberFormatException, which for the static table fails the
        // initialization of this class.
        priority = r.length > 1 ? Integer.parseInt(r[1]) : 10;
        level = r.length > 2 ? Integer.parseInt(r[2]) : 0;
    }

    /** The main name of the format. */
    public String getName() { return names[0]; }

    /** All names (subformats) of the format. */
    public String[] getNames() { return names.clone(); }

    public String getDescription() { return description; }


    public String[] getExtensions() { return extensions.clone(); }

    public long getFlags() { return flags; }

    /**
     * Every bit of f must be set; f of 0 always gives true.
     */
    public boolean isFlagSet(long f) { return (flags & f) == f; }

    /** Whether one of the names is fmt (null matches any) and the masked flags are equal. */
    public boolean matches(String fmt, long flags, long mask) {
        // A mask of 0 ignores the flags entirely.
        return (fmt == null || indexOfName(fmt) >= 0) && (this.flags & mask) == (flags & mask);
    }

    /**
     * Priority of a subformat among the candidates of a recognition (lower wins);
     * with null, the recognition level of the format.
     */
    public int getPriority(String fmt) {
        if (fmt == null) {
            return level;
        }
        // Subformats rank by name index: MOL with priority 3 gives "mol" 3, "mol:V3" 4 and "csmol"
        // 5; an unknown name gets the base 3.
        return priority + Math.max(0, indexOfName(fmt));
    }

    int indexOfName(String fmt) {
        for (int i = 0; i < names.length; i++) {
            // Case-insensitive, so "SDF" finds "sdf".
            if (names[i].equalsIgnoreCase(fmt)) {
                return i;
            }
        }
        return -1;
    }

    /** Creates the recognizer of a subformat, or returns null if the format has none. */
    public Recognizer createRecognizer(String fmt) throws MolFormatException {
        // Formats without a recognizer (GZIP, the images, VMN) give null instead of throwing.
        if (recognizerClass == null) {
            return null;
        }
        try {
            // The recognizer class needs a public constructor taking the subformat name.
            return (Recognizer) Class.forName(recognizerClass).getConstructor(String.class)
                    .newInstance(fmt);
        } catch (ReflectiveOperationException | LinkageError ex) {
            // LinkageError is caught too, so a class that fails to load or link also becomes a
            // MolFormatException.
            throw new MolFormatException("Cannot create recognizer for " + fmt, ex);
        }
    }

    /** Creates the import module or throws if the format cannot be imported. */
    public MolImportModule createImportModule() throws MolFormatException {
        return (MolImportModule) create(importClass, "import");
    }

    /** Creates the export module or throws if the format cannot be exported. */
    public MolExportModule createExportModule() throws MolFormatException {
        return (MolExportModule) create(exportClass, "export");
    }

    /** Creates the reader splitting the input of this format into records. */
    public MRecordReader createRecordReader(InputStream is, String opts) throws java.io.IOException {
        if (readerClass == null) {
            throw new MolFormatException(getName() + " input cannot be read");
        }
        // The InvocationTargetException handler must come first, since it is a
        // ReflectiveOperationException.
        try {
            // Readers need a public (InputStream, String) constructor.
            Constructor<?> c = Class.forName(readerClass).getConstructor(InputStream.class, String.class);
            return (MRecordReader) c.newInstance(is, opts);
        } catch (java.lang.reflect.InvocationTargetException ex) {
            // The reader constructor's own exception arrives wrapped; an IOException is rethrown
            // unchanged, anything else becomes a MolFormatException.
            Throwable t = ex.getCause();
            if (t instanceof java.io.IOException) {
                throw (java.io.IOException) t;
            }
            throw new MolFormatException(t);
        } catch (ReflectiveOperationException ex) {
            throw new MolFormatException(ex);
        }
    }

    private Object create(String cls, String what) throws MolFormatException {
        if (cls == null) {
            throw new MolFormatException("No " + what + " module for " + getName());
        }
        // The InvocationTargetException handler must precede the ReflectiveOperationException one,
        // which it extends.
        try {
            // Modules need a no-argument constructor accessible from here.
            return Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (java.lang.reflect.InvocationTargetException ex) {
            // Reports the module constructor's own exception as the cause, not the reflective
            // wrapper.
            throw new MolFormatException("Cannot create " + what + " module for " + getName(), ex.getCause());
        } catch (ReflectiveOperationException | LinkageError ex) {
            throw new MolFormatException("Cannot create " + what + " module for " + getName(), ex);
        }
    }

    @Override
    public String toString() {
        return getName();
    }
}
