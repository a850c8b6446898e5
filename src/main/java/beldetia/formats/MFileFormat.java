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
    /** Image or other output-only graphics format. */
    public static final long F_GRAPHICS = 0x100L;
    /** XML based format. */
    public static final long F_XML = 0x4000L;
    /** Its text must be re-read line by line when it does not come from a file. */
    public static final long F_REREAD_LINES = 0x10000L;

    private static final long IE = F_IMPORT | F_EXPORT | F_RECOGNIZABLE;
    private static final String P = "beldetia.marvin.io.formats.";
    private static final String R = "beldetia.formats.recognizer.";

    public static final MFileFormat MRV = new MFileFormat("mrv", "Marvin Documents", "mrv",
        IE | F_MULTIPLE_RECORDS | F_XML, 0, new int[] {1}, R + "CMLRecognizer",
        P + "cml.MrvImport", P + "cml.MrvExport", "beldetia.marvin.io.formats.LineRecordReader");
    public static final MFileFormat CML = new MFileFormat("cml", "Chemical Markup Language", "cml xml",
        IE | F_MULTIPLE_RECORDS | F_XML, 0, new int[] {2}, R + "CMLRecognizer",
        P + "cml.CMLImport", P + "cml.CMLExport", "beldetia.marvin.io.formats.LineRecordReader");
    public static final MFileFormat MOL = new MFileFormat("mol mol:V3 csmol", "MDL Molfile", "mol mdl",
        IE, 0, new int[] {3, 4, 5}, R + "MDLRecognizer",
        P + "mdl.MolImport", P + "mdl.MolExport", "beldetia.marvin.io.formats.LineRecordReader");
    public static final MFileFormat SDF = new MFileFormat("sdf sdf:V3 cssdf", "MDL SDfile", "sdf sd",
        IE | F_MULTIPLE_RECORDS, 0, new int[] {6, 7, 8}, R + "MDLRecognizer",
        P + "mdl.MolImport", P + "mdl.MolExport", "beldetia.marvin.io.formats.LineRecordReader");
    public static final MFileFormat RXN = new MFileFormat("rxn rxn:V3 csrxn", "MDL Rxnfile", "rxn",
        IE, 0, new int[] {9, 10, 11}, R + "MDLRecognizer",
        P + "mdl.MolImport", P + "mdl.MolExport", "beldetia.marvin.io.formats.LineRecordReader");
    public static final MFileFormat SMILES = new MFileFormat("smiles cxsmiles", "Daylight SMILES",
        "smiles smi cxsmiles", IE | F_MULTIPLE_RECORDS | F_REREAD_LINES, 0, new int[] {20, 21},
        R + "SMILESRecognizer", P + "smiles.CxsmilesImport", P + "smiles.SmilesExport",
        "beldetia.marvin.io.formats.LineRecordReader");
    public static final MFileFormat SMARTS = new MFileFormat("smarts cxsmarts", "Daylight SMARTS",
        "smarts sma", IE | F_MULTIPLE_RECORDS | F_REREAD_LINES, 0, new int[] {22, 23},
        R + "SMILESRecognizer", P + "smiles.CxsmilesImport", P + "smiles.SmilesExport",
        "beldetia.marvin.io.formats.LineRecordReader");
    public static final MFileFormat VMN = new MFileFormat("vmn", "MDL Markush (VMN)", "vmn",
        F_IMPORT | F_BINARY, 0, new int[] {30}, null,
        P + "vmn.VMNImport", null, P + "vmn.VMNRecordReader");
    public static final MFileFormat PDB = new MFileFormat("pdb", "Protein Data Bank", "pdb ent",
        F_IMPORT | F_RECOGNIZABLE | F_EXPORT, 0, new int[] {12}, R + "PDBRecognizer",
        P + "mdl.CdkImport", P + "mdl.CdkExport", "beldetia.marvin.io.formats.LineRecordReader");
    public static final MFileFormat XYZ = new MFileFormat("xyz", "XYZ", "xyz",
        F_IMPORT | F_RECOGNIZABLE | F_EXPORT, 0, new int[] {13}, R + "XYZRecognizer",
        P + "mdl.CdkImport", P + "mdl.CdkExport", "beldetia.marvin.io.formats.LineRecordReader");
    public static final MFileFormat MOL2 = new MFileFormat("mol2", "Tripos Mol2", "mol2 ml2",
        F_IMPORT | F_RECOGNIZABLE | F_EXPORT, 0, new int[] {14}, R + "Mol2Recognizer",
        P + "mdl.CdkImport", P + "mdl.CdkExport", "beldetia.marvin.io.formats.LineRecordReader");
    public static final MFileFormat INCHI = new MFileFormat("inchi", "IUPAC InChI", "inchi",
        F_IMPORT | F_RECOGNIZABLE | F_EXPORT | F_MULTIPLE_RECORDS, 0, new int[] {15},
        R + "InchiRecognizer", P + "mdl.CdkImport", P + "mdl.CdkExport",
        "beldetia.marvin.io.formats.LineRecordReader");
    public static final MFileFormat NAME = new MFileFormat("name", "IUPAC Name", "name",
        F_EXPORT, 1, new int[] {40}, null, null, null, null);
    public static final MFileFormat GZIP = new MFileFormat("gzip", "GZIP compressed", "gz",
        F_IMPORT | F_COMPRESSION, 0, new int[] {50}, null, null, null, null);
    public static final MFileFormat SVG = new MFileFormat("svg", "SVG image", "svg",
        F_EXPORT | F_GRAPHICS, 0, new int[] {60}, null, null, "beldetia.marvin.io.image.SvgExport", null);
    public static final MFileFormat PNG = new MFileFormat("png", "PNG image", "png",
        F_EXPORT | F_GRAPHICS | F_BINARY, 0, new int[] {61}, null, null,
        "beldetia.marvin.io.image.PngExport", null);
    public static final MFileFormat JPEG = new MFileFormat("jpeg", "JPEG image", "jpg jpeg",
        F_EXPORT | F_GRAPHICS | F_BINARY, 0, new int[] {62}, null, null,
        "beldetia.marvin.io.image.exporter.JpegExport", null);

    static final MFileFormat[] ALL = {MRV, CML, MOL, SDF, RXN, SMILES, SMARTS, VMN, PDB, XYZ,
        MOL2, INCHI, NAME, GZIP, SVG, PNG, JPEG};

    private final String[] names;
    private final String description;
    private final String[] extensions;
    private final long flags;
    private final int level;
    private final int[] priorities;
    private final String recognizerClass, importClass, exportClass, readerClass;

    MFileFormat(String names, String description, String exts, long flags, int level,
            int[] priorities, String recognizerClass, String importClass, String exportClass,
            String readerClass) {
        this.names = names.split(" ");
        this.description = description;
        this.extensions = exts.split(" ");
        this.flags = flags;
        this.level = level;
        this.priorities = priorities;
        this.recognizerClass = recognizerClass;
        this.importClass = importClass;
        this.exportClass = exportClass;
        this.readerClass = readerClass;
    }

    /** The main name of the format. */
    public String getName() { return names[0]; }

    /** All names (subformats) of the format. */
    public String[] getNames() { return names.clone(); }

    public String getDescription() { return description; }

    public String[] getExtensions() { return extensions.clone(); }

    public long getFlags() { return flags; }

    public boolean isFlagSet(long f) { return (flags & f) == f; }

    /** Whether one of the names is fmt (null matches any) and the masked flags are equal. */
    public boolean matches(String fmt, long flags, long mask) {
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
        int i = indexOfName(fmt);
        return priorities[i < 0 ? 0 : Math.min(i, priorities.length - 1)];
    }

    int indexOfName(String fmt) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(fmt)) {
                return i;
            }
        }
        return -1;
    }

    public Recognizer createRecognizer(String fmt) throws MolFormatException {
        if (recognizerClass == null) {
            throw new MolFormatException("Format " + fmt + " cannot be recognized");
        }
        try {
            return (Recognizer) Class.forName(recognizerClass).getConstructor(String.class)
                    .newInstance(fmt);
        } catch (ReflectiveOperationException | LinkageError ex) {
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
        try {
            Constructor<?> c = Class.forName(readerClass).getConstructor(InputStream.class, String.class);
            return (MRecordReader) c.newInstance(is, opts);
        } catch (java.lang.reflect.InvocationTargetException ex) {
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
        try {
            return Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (java.lang.reflect.InvocationTargetException ex) {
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
