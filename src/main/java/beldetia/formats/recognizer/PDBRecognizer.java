package beldetia.formats.recognizer;

public class PDBRecognizer extends Recognizer {

    public final static int NO = 0;
    public final static int SURE = 2;
    public final static int CAN_BE = 1;

    /**
     * Record names are compared as exact six-character columns, so short names carry trailing
     * spaces, as in "ATOM  ".
     */
    private static final String[] PDB_RECORD_TYPES_SURE = {"JRNL  ", "OBSLTE", "CAVEAT", "COMPND", "KEYWDS", "EXPDTA",
            "REVDAT", "SPRSDE", "DBREF ", "SEQADV", "SEQRES", "MODRES", "FTNOTE", "HETNAM", "HETSYN", "FORMUL",
            "CRYST1", "CRYST2", "CRYST3", "ORIGX1", "ORIGX2", "ORIGX3", "SCALE1", "SCALE2", "SCALE3", "SIGATM",
            "HETATM"
    };

    private static final String[] PDB_RECORD_TYPES_CAN_BE = {"HEADER", "TITLE ", "SOURCE", "ATOM  ", "REMARK",
            "AUTHOR", "HET   ", "USER  "
    };

    private boolean needsMore = true;

    public PDBRecognizer(String fmt) {
    }

    @Override
    public void tryToRecognize(String line, int linenum,
            RecognizerList reclist) {
        int r = testLine(line);
        // One decisive record is enough, but a merely possible record only counts from line two
        // on, which keeps a single "REMARK" line from claiming the file.
        if (r == SURE || (r == CAN_BE && linenum >= 2)) {
            reclist.removeAllExcept("pdb");
            needsMore = false;
        } else if (r == NO) {
            reclist.remove("pdb");
            needsMore = false;
        }
    }

    @Override
    public boolean needsMore() {
        return needsMore;
    }

    /** Tests the given line to be acceptable as the start of a PDB file.
     * @param line text readed from a file
     * @return PDBRecognizer.NO for surely not PDB, PDBRecognizer.CAN_BE for maybe,
     *          and PDBRecognizer.SURE for certain.
     */
    public static int testLine(String line) {
        // Matching ignores case, and lines shorter than six characters are rejected at once.
        String S = line.toUpperCase();
        if (S.length() < 6) {
            return NO;
        }
        int r = testRecord(S.substring(0, 6));
        if (r == SURE || r == CAN_BE) {
            return r;
        }
        // A MODEL record only counts when columns 11-14 hold an integer, for example "MODEL
        // 1".
        if (S.startsWith("MODEL     ") && S.length() >= 14) {
            String ss = S.substring(10, 14).trim();
            if (ss.length() > 0) {
                // ModelNumber field
                try {
                    Integer.parseInt(ss);
                    return SURE;
                } catch (NumberFormatException ex) {
                    // not a model record
                }
            }
        }
        return NO;
    }

    /** Tests the given record name.
     * @param recName  record name
     * @return PDBRecognizer.NO for surely not PDB, PDBRecognizer.CAN_BE for maybe,
     *          and PDBRecognizer.SURE for cerain.
     */
    public static int testRecord(String recName) {
        for (int i = 0; i < PDB_RECORD_TYPES_SURE.length; ++i) {
            if (recName.equals(PDB_RECORD_TYPES_SURE[i])) {
                return SURE;
            }
        }
        for (int i = 0; i < PDB_RECORD_TYPES_CAN_BE.length; ++i) {
            if (recName.equals(PDB_RECORD_TYPES_CAN_BE[i])) {
                return CAN_BE;
            }
        }
        return NO;
    }
}
