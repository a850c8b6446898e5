package beldetia.formats;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.ProgressMonitorInputStream;

/**
 * Reads molecules from a file or stream one after the other, recognizing the format
 * (also inside gzip) unless it is given.
 */
public class MolImporter extends MDocSource {
    private MRecordImporter importer;
    private File file;
    private int recordCount;
    private boolean endReached;

    /** An importer with no input; {@link #read()} returns null. */
    public MolImporter() {
    }

    /** Opens a file; the name may end in "{format:options}". */
    public MolImporter(String filename) throws IOException {
        this(filename, (String) null);
    }

    /** Opens a file in the given format (null to recognize it). */
    public MolImporter(String filename, String fmt) throws IOException {
        // "a.mol{mol:H}" gives file "a.mol" and format "mol:H"; an explicit fmt overrides the
        // braces.
        String[] fo = MFileFormatUtil.splitFileAndOptions(filename);
        file = new File(fo[0]);
        open(new FileInputStream(file), fmt != null ? fmt : fo[1], file.getPath());
    }

    public MolImporter(File f, String fmt) throws IOException {
        file = f;
        open(new FileInputStream(f), fmt, f.getPath());
    }

    /**
     * Opens a file showing the reading progress over the parent component.
     * @param msg progress message, "%p" standing for the path
     */
    public MolImporter(String filename, Object parent, String msg) throws IOException {
        String[] fo = MFileFormatUtil.splitFileAndOptions(filename);
        file = new File(fo[0]);
        InputStream is = new FileInputStream(file);
        // The progress monitor is added only for a Component parent with a message.
        if (parent instanceof Component && msg != null) {
            is = new ProgressMonitorInputStream((Component) parent, msg.replace("%p", file.getPath()), is);
        }
        open(is, fo[1], file.getPath());
    }

    public MolImporter(InputStream is) throws IOException {
        this(is, null);
    }

    /**
     * @param is the input
     * @param opts the format with options, e.g. "smiles" or "sdf:", or null to recognize it
     */
    public MolImporter(InputStream is, String opts) throws IOException {
        // The path is taken from a MolInputStream so it stays known; plain streams have none.
        open(is, opts, is instanceof MolInputStream ? ((MolInputStream) is).getPath() : null);
    }

    private void open(InputStream is, String fmt, String path) throws IOException {
        // An empty format means recognition, the same as null.
        if (fmt != null && fmt.isEmpty()) {
            fmt = null;
        }
        // Raw streams are buffered; a MolInputStream or a BufferedInputStream is passed as is.
        if (!(is instanceof MolInputStream) && !(is instanceof BufferedInputStream)) {
            is = new BufferedInputStream(is);
        }
        // Reused only when no format is given; a given format needs a new MolInputStream.
        MolInputStream mis = is instanceof MolInputStream && fmt == null
                ? (MolInputStream) is : new MolInputStream(is, fmt, null, path);
        importer = new MRecordImporter(mis, null);
    }

    /**
     * Reads the next molecule, or returns null at the end of the input. Blank input gives one
     * empty molecule.
     */
    public Molecule read() throws IOException {
        if (importer == null) {
            return null;
        }
        try {
            Molecule m = importer.readMol(null);
            // Only before any record and before the end was seen; the empty molecule is counted,
            // so this happens at most once.
            if (m == null && recordCount == 0 && !endReached) {
                m = new Molecule(); // blank input: one empty molecule
            }
            // A null result marks the end of the input.
            count(m != null);
            return m;
        } catch (MRecordParseException ex) {
            throw new MolFormatException(ex.getMessage(), ex);
        }
    }

    /**
     * Reads the next record as a document.
     * @param doc document to read into, or null
     * @param mol molecule to read into, or null
     * @return the document, or null at the end of the input
     */
    public MDocument readDoc(MDocument doc, Molecule mol) throws IOException {
        if (importer == null) {
            return null;
        }
        try {
            MDocument d = importer.readDoc(doc, mol);
            count(d != null);
            return d;
        } catch (MRecordParseException ex) {
            throw new MolFormatException(ex.getMessage(), ex);
        }
    }

    /**
     * recordCount counts records read or skipped, so it is also the index of the next record.
     */
    private void count(boolean read) {
        if (read) {
            recordCount++;
        } else {
            endReached = true;
        }
    }

    @Override
    public MDocument nextDoc() throws IOException {
        return readDoc(null, null);
    }

    @Override
    public boolean skipRecord() throws IOException {
        if (importer == null) {
            return false;
        }
        try {
            boolean b = importer.skipRecord();
            count(b);
            return b;
        } catch (MRecordParseException ex) {
            throw new MolFormatException(ex.getMessage(), ex);
        }
    }

    /** Imports query structures (SMILES read as SMARTS). */
    public void setQueryMode(boolean q) {
        if (importer != null) {
            importer.setQueryMode(q);
        }
    }

    /** The format of the input. */
    public String getFormat() {
        return importer != null ? importer.getFormat() : null;
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return file != null ? file.getPath() : null;
    }

    @Override
    public boolean isRewindable() {
        return false;
    }

    @Override
    public void seekRecord(int i, MProgressMonitor pmon) throws EOFException, IOException {
        // Forward only; seeking to the current index does nothing.
        if (i < recordCount) {
            throw new IOException("Cannot seek backwards in the input");
        }
        while (recordCount < i) {
            // Skips records until recordCount reaches i; if the input ends first, EOFException.
            if (!skipRecord()) {
                throw new EOFException("Record " + i + " is past the end of the input");
            }
        }
    }

    @Override
    protected void seekVisitedRecord(int i) throws IOException {
        // Visited records lie behind, so this fails unless i is the current record.
        seekRecord(i, null);
    }

    @Override
    public boolean isEndReached() {
        return endReached;
    }

    @Override
    public int getRecordCount() {
        return recordCount;
    }

    @Override
    public int getRecordCountMax() {
        // The total is unknown until the end, so the maximum is what has been counted.
        return recordCount;
    }

    /** Estimates the number of records from the file size and the bytes read so far. */
    @Override
    public int estimateNumRecords() {
        // With no file, no record read or the end seen there is nothing to scale, so the count
        // itself is returned.
        if (endReached || file == null || recordCount == 0 || importer == null) {
            return recordCount;
        }
        long read = importer.getMolInputStream().getFilePointer();
        // When the stream's path is not the file's, the bytes read cannot be compared with the
        // file size, so one more record is assumed.
        if (read <= 0 || importer.getMolInputStream().getPath() == null
                || !importer.getMolInputStream().getPath().equals(file.getPath())) {
            return recordCount + 1;
        }
        // Computed in long before the cast: 10000 bytes with 5 records in the first 2000 gives 25;
        // never below the count.
        return Math.max(recordCount, (int) (file.length() * recordCount / read));
    }

    @Override
    public void close() throws IOException {
        if (importer != null) {
            importer.close();
        }
    }

    /** Imports a molecule from a string in any recognizable format. */
    public static Molecule importMol(String s) throws MolFormatException {
        return importMol(s, null);
    }

    /** Imports a molecule from a string in the given format (null to recognize it). */
    public static Molecule importMol(String s, String fmt) throws MolFormatException {
        // The string is passed as UTF-8 bytes.
        return importMol(s.getBytes(StandardCharsets.UTF_8), fmt, null);
    }

    public static Molecule importMol(byte[] b) throws MolFormatException {
        return importMol(b, null, null);
    }

    /**
     * Imports the first molecule of the bytes.
     * @param fmt format or null
     * @param enc encoding or null
     */
    public static Molecule importMol(byte[] b, String fmt, String enc) throws MolFormatException {
        try {
            MolInputStream mis = new MolInputStream(new ByteArrayInputStream(b), fmt, enc);
            Molecule m = new MRecordImporter(mis, null).readMol(null);
            // Input without a molecule throws instead of returning null.
            if (m == null) {
                throw new MolFormatException("No molecule in the input");
            }
            return m;
        } catch (MolFormatException ex) {
            // Rethrown unchanged rather than wrapped into a new MolFormatException below.
            throw ex;
        } catch (IOException | MRecordParseException ex) {
            throw new MolFormatException(ex.getMessage(), ex);
        }
    }

    /** Imports the first document of the bytes, or null if there is none. */
    public static MDocument importDoc(byte[] b) throws MolFormatException {
        try {
            MolInputStream mis = new MolInputStream(new ByteArrayInputStream(b));
            return new MRecordImporter(mis, null).readDoc();
        } catch (MolFormatException ex) {
            // Rethrown unchanged rather than wrapped into a new MolFormatException below.
            throw ex;
        } catch (IOException | MRecordParseException ex) {
            throw new MolFormatException(ex.getMessage(), ex);
        }
    }

    /** Reads a document from MRV text. */
    public static MDocument parseMRV(String mrv) throws IOException {
        try {
            // The format is forced to "mrv", so no recognition is done.
            MolInputStream mis = new MolInputStream(
                    new ByteArrayInputStream(mrv.getBytes(StandardCharsets.UTF_8)), "mrv");
            return new MRecordImporter(mis, null).readDoc();
        } catch (MRecordParseException ex) {
            throw new MolFormatException(ex.getMessage(), ex);
        }
    }
}
