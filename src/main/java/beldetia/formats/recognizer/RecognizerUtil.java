package beldetia.formats.recognizer;

/**
 * Line checks shared by the recognizers.
 */
class RecognizerUtil {
    /** Result bit: the number starts at the beginning of the field. */
    static final int LEFT_ALIGNED = 1;
    /** Result bit: the number ends at the end of the field. */
    static final int RIGHT_ALIGNED = 2;

    private RecognizerUtil() {
    }

    /**
     * Checks whether the field of len characters from off holds an unsigned integer padded by
     * spaces. Returns 0 if not, otherwise LEFT_ALIGNED and/or RIGHT_ALIGNED.
     */
    static int checkPositiveInteger(String s, int off, int len) {
        // A field that runs past the end of the line is rejected with 0 instead of throwing.
        if (off + len > s.length()) {
            return 0;
        }
        String f = s.substring(off, off + len);
        String t = f.trim();
        // trim() strips every character up to U+0020, so tabs count as padding as well as spaces;
        // Character.isDigit also accepts non-ASCII digits.
        if (t.isEmpty() || !t.chars().allMatch(Character::isDigit) || f.indexOf(t) < 0
                || !f.replace(t, "").trim().isEmpty()) {
            return 0;
        }
        int r = 0;
        // A number that fills the whole field sets both bits: "42" in a 2-wide field gives 3, and
        // "  42" in a 4-wide field gives RIGHT_ALIGNED only.
        if (f.startsWith(t)) {
            r |= LEFT_ALIGNED;
        }
        if (f.endsWith(t)) {
            r |= RIGHT_ALIGNED;
        }
        return r;
    }

    /** Whether the line starts with an XML declaration. */
    static boolean isXMLHeaderLine(String s) {
        return s.trim().startsWith("<?xml");
    }
}
