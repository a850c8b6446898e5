package beldetia.marvin.io;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.cml.MrvHeadReader;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;

/**
 * Reads the records of a molecule input and imports each with the import module of
 * its format. Record properties (SDF data fields) become molecule properties.
 */
public class MRecordImporter {
    private final MolInputStream mis;
    private final MRecordReader reader;
    private final MFileFormat format;
    private final String formatName;
    private final String options;
    private MolImportModule module;
    private boolean queryMode;

    /**
     * @param mis the input, its format recognized or given
     * @param opts import options, or null
     */
    public MRecordImporter(MolInputStream mis, String opts) throws IOException {
        // From here on the stream returned by openMolInputStream is used, and its format decides
        // the reader and module.
        this.mis = MFileFormatUtil.openMolInputStream(mis, null, null, mis.getPath());
        String fmt = this.mis.getFormat();
        String[] fo = MFileFormatUtil.splitFormatAndOptions(fmt);
        format = MFileFormatUtil.getFormat(fmt);
        // Formats without import support fail at construction, before any record is read.
        if (format == null || !format.isFlagSet(MFileFormat.F_IMPORT)) {
            throw new MolFormatException("Cannot import format " + fmt);
        }
        formatName = fo[0].toLowerCase();
        // Options passed in replace those in the format string; they are not merged.
        options = opts != null ? opts : fo[1];
        reader = format.createRecordReader(this.mis, fmt);
    }

    public MRecordReader getRecordReader() {
        return reader;
    }

    /** The format of the input, e.g. "smiles". */
    public String getFormat() {
        return formatName;
    }

    public MolInputStream getMolInputStream() {
        return mis;
    }

    /** Imports query atoms and bonds (SMILES input is read as SMARTS). */
    public void setQueryMode(boolean q) {
        queryMode = q;
    }

    /** Global GUI properties stored in the input (MRV header); an empty container if there are none. */
    public MPropertyContainer getGlobalProperties() throws IOException {
        // Only a TextRecordReader exposes the head element; other readers give an empty container.
        String head = reader instanceof TextRecordReader ? ((TextRecordReader) reader).getHeadElement() : null;
        return head != null ? MrvHeadReader.read(head) : new MPropertyContainer();
    }

    private MolImportModule module() throws MolFormatException {
        // Created lazily so that setQueryMode, called after construction, still reaches the
        // options; once created, later setQueryMode calls have no effect.
        if (module == null) {
            module = format.createImportModule();
            String o = options;
            if (queryMode && (formatName.equals("smiles") || formatName.equals("cxsmiles"))) {
                // The query flag is appended, e.g. "u" gives "u,q" and null gives "q".
                o = o == null ? "q" : o + ",q";
            }
            module.setOptions(o);
        }
        return module;
    }

    /**
     * Reads the next molecule into mol (a new molecule if null).
     * @return the molecule, or null at the end of the input
     */
    public Molecule readMol(Molecule mol) throws MRecordParseException, IOException {
        MRecord rec = reader.nextRecord();
        if (rec == null) {
            return null;
        }
        MolImportModule mod = module();
        // The module is reinitialized with each record, so every record is parsed separately.
        mod.initMolImport(rec, mis.getPath());
        Molecule m;
        if (mod.isDocumentImporter()) {
            MDocument doc = mod.readDocument(null);
            m = doc != null ? (Molecule) doc.getMainMoleculeGraph() : null;
            if (m != null && mol != null) {
                // The caller keeps its own object: mol is prepared with clearForImport, then the
                // document's main graph is copied into it.
                mol.clearForImport(formatName);
                m.clonecopy(mol);
                m = mol;
            }
        } else {
            m = mol != null ? mol : mod.createMol();
            // A false return is reported as a format error that gives the number of records read
            // so far.
            if (!mod.readMol(m)) {
                throw new MolFormatException("Cannot read record " + reader.getRecordCount());
            }
        }
        // Unwrapping returns a new object, so it is done only when the caller gave no molecule to
        // fill.
        if (mol == null) {
            m = unwrapReaction(m);
        }
        // m is null when a document importer gives no document or no main graph.
        if (m != null) {
            addProperties(m, rec);
        }
        return m;
    }

    /**
     * A reaction read into an R-group molecule without R-group definitions is returned as the
     * reaction itself, so that isReaction() and casts to RxnMolecule work. The components are
     * moved, not copied (SMARTS sources are kept by identity).
     */
    private static Molecule unwrapReaction(Molecule m) {
        if (!(m instanceof RgMolecule) || ((RgMolecule) m).getRgroupCount() != 0
                || !(((RgMolecule) m).getRoot() instanceof RxnMolecule)) {
            return m;
        }
        RxnMolecule old = (RxnMolecule) ((RgMolecule) m).getRoot();
        RxnMolecule rxn = new RxnMolecule();
        old.clonecopy(rxn);
        // Component types 0 to 2. Any components that clonecopy left in rxn are removed first,
        // then old's components are moved in, leaving old empty.
        for (int t = 0; t < 3; t++) {
            while (rxn.getComponentCount(t) > 0) {
                rxn.removeComponent(t, 0);
            }
            while (old.getComponentCount(t) > 0) {
                rxn.addComponent(old.removeComponent(t, 0), t);
            }
        }
        // Name, comment, input format and properties come from the R-group wrapper m, not from the
        // reaction root.
        rxn.setName(m.getName());
        rxn.setComment(m.getComment());
        rxn.setInputFormat(m.getInputFormat());
        MPropertyContainer p = m.properties();
        for (String key : p.getKeys()) {
            rxn.properties().set(key, p.get(key));
        }
        return rxn;
    }

    /** Reads the next record as a document, or null at the end. */
    public MDocument readDoc() throws MRecordParseException, IOException {
        return readDoc(null, null);
    }

    /**
     * Reads the next record as a document.
     * @param doc the document to read into, or null
     * @param mol the molecule to read into, or null
     */
    public MDocument readDoc(MDocument doc, Molecule mol) throws MRecordParseException, IOException {
        MolImportModule mod = module();
        // A caller molecule forces the readMol path, because readDocument cannot fill a given
        // molecule.
        if (mod.isDocumentImporter() && mol == null) {
            MRecord rec = reader.nextRecord();
            if (rec == null) {
                return null;
            }
            mod.initMolImport(rec, mis.getPath());
            MDocument d = mod.readDocument(doc);
            // Record properties are added only when the main graph is a Molecule.
            if (d != null && d.getMainMoleculeGraph() instanceof Molecule) {
                addProperties((Molecule) d.getMainMoleculeGraph(), rec);
            }
            return d;
        }
        Molecule m = readMol(mol);
        if (m == null) {
            return null;
        }
        MDocument d = m.getDocument();
        // A molecule that is not yet in a document gets a new MDocument around it.
        if (d == null) {
            d = new MDocument(m);
        }
        return d;
    }

    /** Skips the next record; false at the end of the input. */
    public boolean skipRecord() throws MRecordParseException, IOException {
        return reader.skipRecord() != null;
    }

    private static void addProperties(Molecule m, MRecord rec) {
        MPropertyContainer p = rec.getPropertyContainer();
        if (p == null) {
            return;
        }
        for (String key : p.getKeys()) {
            // Record values overwrite molecule properties that have the same key.
            m.properties().set(key, p.get(key));
        }
    }

    public void close() throws IOException {
        reader.close();
    }
}
