package beldetia.marvin.io;

import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Base class of the import modules: each reads one record of its format into a molecule.
 */
public abstract class MolImportModule {

    /** Initializes the import from the text or bytes of a record. */
    public void initMolImport(MRecord record, String path) throws IOException {
        // Bytes are used when present. Otherwise the mol string, or else the whole record text, is
        // encoded in the record's encoding, and in UTF-8 when it has none.
        byte[] b = record.getMolBytes();
        if (b == null) {
            String s = record.getMolString() != null ? record.getMolString() : record.getString();
            String enc = record.getEncoding();
            b = s.getBytes(enc != null ? java.nio.charset.Charset.forName(enc) : StandardCharsets.UTF_8);
        }
        initMolImport(new MolInputStream(new ByteArrayInputStream(b), record.getFormat(),
                record.getEncoding(), path));
    }

    /** Initializes the import from a stream. */
    public abstract void initMolImport(MolInputStream is) throws IOException;

    /** Sets the import options (the part after the colon in "format:options"). */
    public void setOptions(String opts) {
    }

    /** Creates the molecule object the module reads into. */
    public Molecule createMol() {
        return new Molecule();
    }

    /** Reads the next molecule; false if there is none. */
    public abstract boolean readMol(Molecule mol) throws IOException;

    /** Whether the module reads whole documents (graphics objects too). */
    public boolean isDocumentImporter() {
        return false;
    }

    /** Reads a document; the default reads a molecule into it. */
    public MDocument readDocument(MDocument doc) throws IOException {
        // Returns null when readMol finds nothing, which readDoc callers take as the end of input.
        Molecule mol = createMol();
        if (!readMol(mol)) {
            return null;
        }
        return new MDocument(mol);
    }
}
