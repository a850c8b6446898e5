package beldetia.formats;

import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * Look-up of the file formats by name, flags and file extension, and splitting of
 * "file{format:options}" and "format:options" strings.
 */
public class MFileFormatUtil {

    private MFileFormatUtil() {
    }

    /** Formats having the given name (any if null) whose flags match flags under mask. */
    public static MFileFormat[] findFormats(String fmt, long flags, long mask) {
        // The full string is tried first, so names with a colon such as "sdf:V3" match; then the
        // base, so "smiles:u" matches "smiles".
        String base = fmt != null ? splitFormatAndOptions(fmt)[0] : null;
        List<MFileFormat> l = new ArrayList<>();
        for (MFileFormat f : MFileFormat.ALL) {
            // Flags are tested by matches; the name test follows so that both fmt and its base
            // count.
            if (f.matches(null, flags, mask)
                    && (fmt == null || f.indexOfName(fmt) >= 0 || f.indexOfName(base) >= 0)) {
                l.add(f);
            }
        }
        return l.toArray(new MFileFormat[0]);
    }

    /** The format of the given name ("smiles", "sdf:V3" ...), or null. */
    public static MFileFormat getFormat(String fmt) {
        if (fmt == null) {
            return null;
        }
        // Flags 0 with mask 0 ignore the flags; the first match in ALL order wins.
        MFileFormat[] f = findFormats(fmt, 0, 0);
        return f.length > 0 ? f[0] : null;
    }

    /** Creates the export module of "format:options". */
    public static MolExportModule createExportModule(String fmt) throws MolExportException {
        MFileFormat f = getFormat(fmt);
        if (f == null) {
            throw new MolExportException("Unknown format: " + fmt);
        }
        try {
            return f.createExportModule();
        } catch (MolFormatException ex) {
            throw new MolExportException(ex.getMessage(), ex);
        }
    }

    /** Creates a record reader recognizing the format of the input. */
    public static MRecordReader createRecordReader(InputStream is, String opts) throws IOException {
        return createRecordReader(is, opts, null, null);
    }

    /**
     * Creates a record reader for the input.
     * @param fmt the format, or null to recognize it
     * @param enc the encoding or null
     * @param path the file path or null
     * @return the reader, or null if the format has none
     */
    public static MRecordReader createRecordReader(InputStream is, String fmt, String enc, String path)
            throws IOException {
        MolInputStream mis = openMolInputStream(is, fmt, enc, path);
        String format = mis.getFormat();
        MFileFormat f = getFormat(format);
        if (f == null || !f.isFlagSet(MFileFormat.F_IMPORT)) {
            return null;
        }
        // The whole format string, options included, goes to the reader.
        return f.createRecordReader(mis, format);
    }

    /**
     * Opens a molecule input stream, recognizing the format if fmt is null and
     * decoding base64 and uncompressing gzip input ("gzip" or "gzip:innerformat",
     * "base64" or "base64:innerformat").
     */
    public static MolInputStream openMolInputStream(InputStream is, String fmt, String enc, String path)
            throws IOException {
        // An existing MolInputStream is reused only when no format is forced; otherwise a new one
        // carries the given format.
        MolInputStream mis = is instanceof MolInputStream && fmt == null
                ? (MolInputStream) is : new MolInputStream(is, fmt, enc, path);
        String f = mis.getFormat();
        // Base64 is undone before gzip, so base64 text of gzip data is decoded and then
        // uncompressed.
        if (f != null && f.startsWith("base64")) {
            // "base64:sdf" gives "sdf" after the 7 characters of "base64:"; plain "base64" gives
            // null, and the decoded content is recognized.
            String inner = f.length() > 7 ? f.substring(7) : null;
            mis = new MolInputStream(Base64.getMimeDecoder().wrap(mis), inner, enc, mis.getPath());
            f = mis.getFormat();
        }
        if (f != null && f.startsWith("gzip")) {
            // "gzip:sdf" gives "sdf" after the 5 characters of "gzip:"; plain "gzip" leaves the
            // inner format to recognition.
            String inner = f.length() > 5 ? f.substring(5) : null;
            String p = mis.getPath();
            // Drops ".gz", so "a.sdf.gz" is passed on with the path "a.sdf".
            if (p != null && p.toLowerCase().endsWith(".gz")) {
                p = p.substring(0, p.length() - 3);
            }
            mis = new MolInputStream(new GZIPInputStream(mis), inner, enc, p);
        }
        return mis;
    }

    /** Lower case extension of the file name without the dot, or null. */
    public static String getFileExtensionLC(String fname) {
        if (fname == null) {
            return null;
        }
        // Only the last path element counts, so a dot in a directory is ignored: "a.b/c" gives
        // null, "x/A.SDF" gives "sdf", "a." gives null.
        String name = new File(fname).getName();
        int i = name.lastIndexOf('.');
        return i < 0 || i == name.length() - 1 ? null : name.substring(i + 1).toLowerCase();
    }

    public static String getFileExtensionLC(File f) {
        return f == null ? null : getFileExtensionLC(f.getName());
    }

    /** The format most likely meant by the extension of the file name, or null. */
    public static String getMostLikelyMolFormat(String fname) {
        String ext = getFileExtensionLC(fname);
        if (ext == null) {
            return null;
        }
        // The first format in ALL order wins, so "mol" gives MOL, not SYBYL.
        for (MFileFormat f : MFileFormat.ALL) {
            for (String e : f.getExtensions()) {
                if (e.equals(ext)) {
                    return f.getName();
                }
            }
        }
        return null;
    }

    /**
     * The format given by the file extension when the contents do not tell it
     * (formats that are not recognized), or null.
     */
    public static String getUnguessableFormat(String path) {
        // An options suffix in braces is removed before the extension is read.
        String fmt = getMostLikelyMolFormat(splitFileAndOptions(path)[0]);
        MFileFormat f = getFormat(fmt);
        // Only importable formats that are neither recognizable nor compression qualify; in this
        // class that is VMN.
        if (f == null || f.isFlagSet(MFileFormat.F_RECOGNIZABLE) || f.isFlagSet(MFileFormat.F_COMPRESSION)
                || !f.isFlagSet(MFileFormat.F_IMPORT)) {
            return null;
        }
        return fmt;
    }

    /** Splits "format:options" into {format, options}; options is null without a colon. */
    public static String[] splitFormatAndOptions(String fmt) {
        if (fmt == null) {
            return new String[2];
        }
        int i = fmt.indexOf(':');
        return i < 0 ? new String[] {fmt, null} : new String[] {fmt.substring(0, i), fmt.substring(i + 1)};
    }

    /** Splits "file{format:options}" into {file, format:options}; the second is null without braces. */
    public static String[] splitFileAndOptions(String s) {
        if (s != null && s.endsWith("}")) {
            int i = s.lastIndexOf('{');
            if (i >= 0) {
                return new String[] {s.substring(0, i), s.substring(i + 1, s.length() - 1)};
            }
        }
        return new String[] {s, null};
    }

    /** Whether format a (with options) is the same as or a subformat of b. */
    public static boolean isSubFormatOf(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.equalsIgnoreCase(b) || a.toLowerCase().startsWith(b.toLowerCase() + ":")) {
            return true;
        }
        MFileFormat fa = getFormat(a);
        return fa != null && fa == getFormat(b) && b.indexOf(':') < 0
                && splitFormatAndOptions(a)[0].equalsIgnoreCase(b);
    }

    /** Extensions of the importable structure file formats. */
    public static String[] getMolfileFormats() {
        Set<String> s = new LinkedHashSet<>();
        // The mask includes F_COMPRESSION with that bit unset, so GZIP and BASE64 are left out;
        // the set keeps each extension once, in ALL order.
        for (MFileFormat f : findFormats(null, MFileFormat.F_IMPORT, MFileFormat.F_IMPORT | MFileFormat.F_COMPRESSION)) {
            for (String e : f.getExtensions()) {
                s.add(e);
            }
        }
        return s.toArray(new String[0]);
    }

    /** The tab separated fields of a JTF line. */
    public static String[] getJTFFields(String line) {
        // Limit -1 keeps trailing empty fields: "a\t\t" gives three fields.
        return line == null ? null : line.split("\t", -1);
    }

    /**
     * Converts a property to a string for a text field: molecules to SMILES.
     * @return {text, format of the text}
     */
    public static String[] convertToSmilingFormat(MProp p) throws IOException {
        Object o = p.getPropValue();
        if (o instanceof Molecule) {
            return new String[] {MolExporter.exportToFormat((Molecule) o, "cxsmiles"), "cxsmiles"};
        }
        // Other values become text with no format; a null value gives "null".
        return new String[] {String.valueOf(o), null};
    }
}
