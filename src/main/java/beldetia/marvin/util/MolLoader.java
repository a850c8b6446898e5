package beldetia.marvin.util;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the molecules (or the abbreviated group text) of a panel parameter. A loader runs
 * twice: the first run only starts it, the second one has the results
 * ({@link #isSecondRun()}). Also creates the record importers of molecule inputs.
 */
public class MolLoader {
    /** Id of a load that reads abbreviated group definitions as text. */
    public static final long ABBREV_GROUPS_ID = 66048L;

    private final long id;
    private boolean secondRun;
    private Molecule[] mols;
    private String abbrevGroups;

    public MolLoader(long id) {
        this.id = id;
    }

    /**
     * Reads the input: the abbreviated group text for {@link #ABBREV_GROUPS_ID}, otherwise all
     * molecules (in the format opts, or recognized when null).
     */
    public void load(InputStream in, String opts) throws IOException {
        if (id == ABBREV_GROUPS_ID) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // Reads the whole stream before decoding it as UTF-8.
            in.transferTo(b);
            abbrevGroups = b.toString(StandardCharsets.UTF_8);
        } else {
            List<Molecule> l = new ArrayList<>();
            MolImporter mi = new MolImporter(in, opts);
            // Reads until read() returns null, so every record in the input is kept.
            for (Molecule m; (m = mi.read()) != null; ) {
                l.add(m);
            }
            mi.close();
            mols = l.toArray(new Molecule[0]);
        }
        // Set only after a successful read; an exception leaves it false. clear() does not reset
        // it.
        secondRun = true;
    }

    public long getId() {
        return id;
    }

    public boolean isSecondRun() {
        return secondRun;
    }

    public Molecule[] getMols() {
        // Null before load, after clear(), and for an abbreviated-group load.
        return mols;
    }

    public String getAbbrevGroups() {
        return abbrevGroups;
    }

    /** Drops the results. */
    public void clear() {
        mols = null;
        abbrevGroups = null;
    }

    public static MRecordImporter createImporter(MolInputStream mis, String opts) throws IOException {
        return createImporter(mis, opts, 0);
    }

    /**
     * @param debug debug level; above 0 the recognized format is printed
     */
    public static MRecordImporter createImporter(MolInputStream mis, String opts, int debug) throws IOException {
        MRecordImporter imp = new MRecordImporter(mis, opts);
        if (debug > 0) {
            // Written to standard error so it stays separate from normal output.
            System.err.println("Reading " + (mis.getPath() != null ? mis.getPath() : "input")
                    + " as " + imp.getFormat());
        }
        return imp;
    }
}
