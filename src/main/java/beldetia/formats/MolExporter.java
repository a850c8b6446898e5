package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Writes molecules to a stream in a format given as "format:options", or converts
 * them to strings or bytes.
 */
public class MolExporter {
    private final OutputStream os;
    private final MolExportModule module;
    private final Charset charset;

    public MolExporter(OutputStream os, String fmt) throws MolExportException, IOException {
        this.os = os;
        module = MFileFormatUtil.createExportModule(fmt);
        charset = StandardCharsets.UTF_8;
        // The header from open is written at once, before any molecule.
        put(module.open(fmt));
    }

    /**
     * Only a String (as UTF-8) or a byte[] is written; null and other objects are skipped.
     */
    private void put(Object o) throws IOException {
        if (o instanceof String) {
            os.write(((String) o).getBytes(charset));
        } else if (o instanceof byte[]) {
            os.write((byte[]) o);
        }
    }

    /** Writes a molecule; returns true. */
    public boolean write(Molecule mol) throws MolExportException, IOException {
        put(module.convert(mol));
        // Flushed after each molecule, so every written record reaches the stream.
        os.flush();
        return true;
    }

    /** Writes the footer and closes the stream (standard output and error are only flushed). */
    public void close() throws MolExportException, IOException {
        put(module.close());
        // The process's standard streams are flushed but left open.
        if (os == System.out || os == System.err) {
            os.flush();
        } else {
            os.close();
        }
    }

    /**
     * The molecule as text in the given format, e.g. "smiles:u", "sdf", "mrv"; a one line
     * format (SMILES) comes without the line end.
     */
    public static String exportToFormat(Molecule mol, String fmt) throws MolExportException {
        Object o = exportToObject(mol, fmt);
        String s = o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : (String) o;
        MFileFormat f = MFileFormatUtil.getFormat(fmt);
        // Line-record formats lose one trailing newline: "CCO\n" gives "CCO".
        if (f != null && f.isFlagSet(MFileFormat.F_LINE_RECORDS) && s.endsWith("\n")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    public static String exportToFormat(MDocument doc, String fmt) throws MolExportException {
        return exportToFormat(mainMolecule(doc), fmt);
    }

    /** Same as {@link #exportToFormat(MDocument, String)}; flags are not used. */
    public static String convertToString(MDocument doc, String fmt, int flags) throws MolExportException {
        return exportToFormat(doc, fmt);
    }

    /** The molecule in a binary (or text) format as bytes. */
    public static byte[] exportToBinFormat(Molecule mol, String fmt) throws MolExportException {
        Object o = exportToObject(mol, fmt);
        return o instanceof String ? ((String) o).getBytes(StandardCharsets.UTF_8) : (byte[]) o;
    }

    public static byte[] exportToBinFormat(MDocument doc, String fmt) throws MolExportException {
        return exportToBinFormat(mainMolecule(doc), fmt);
    }

    /** The molecule as the object of the export module: a String or byte[] (or image). */
    public static Object exportToObject(Molecule mol, String fmt) throws MolExportException {
        return exportToObject(new Molecule[] {mol}, fmt, null);
    }

    public static Object exportToObject(MDocument doc, String fmt) throws MolExportException {
        return exportToObject(mainMolecule(doc), fmt);
    }

    /**
     * Exports the molecules together.
     * @param cv the export module to use, or null to create one for the format
     */
    public static Object exportToObject(Molecule[] mols, String fmt, MolExportModule cv)
            throws MolExportException {
        if (cv == null) {
            cv = MFileFormatUtil.createExportModule(fmt);
        }
        // Slot 0 holds the header, slots 1 to n the molecules, the last slot the footer; with 2
        // molecules the array has 4 slots.
        Object[] parts = new Object[mols.length + 2];
        parts[0] = cv.open(fmt);
        for (int i = 0; i < mols.length; i++) {
            parts[i + 1] = cv.convert(mols[i]);
        }
        parts[parts.length - 1] = cv.close();
        // The result is text only when every non-null part is a String.
        boolean text = true;
        for (Object o : parts) {
            if (o != null && !(o instanceof String)) {
                text = false;
            }
        }
        if (text) {
            StringBuilder sb = new StringBuilder();
            for (Object o : parts) {
                if (o != null) {
                    sb.append(o);
                }
            }
            return sb.toString();
        }
        // A single molecule whose result is neither text nor bytes, such as an image, is returned
        // alone; header and footer are then dropped.
        if (mols.length == 1 && !(parts[1] instanceof byte[])) {
            return parts[1];
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (Object o : parts) {
            // Otherwise all parts are joined as bytes, strings in UTF-8.
            byte[] bytes = o instanceof String ? ((String) o).getBytes(StandardCharsets.UTF_8) : (byte[]) o;
            if (bytes != null) {
                b.write(bytes, 0, bytes.length);
            }
        }
        return b.toByteArray();
    }

    private static Molecule mainMolecule(MDocument doc) throws MolExportException {
        // Also covers a null main graph, since instanceof is false for null.
        if (!(doc.getMainMoleculeGraph() instanceof Molecule)) {
            throw new MolExportException("The document has no molecule");
        }
        return (Molecule) doc.getMainMoleculeGraph();
    }
}
