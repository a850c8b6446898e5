package beldetia.formats.recognizer;

/**
 * Recognizes the "WriteChime" format: in a WriteChime output, each
 * line contains exactly one atom or bond block. The following
 * characters are accepted in a chime line: letters, digits,
 * '$', '^' and newlines ('\n', '\r').
 *
 */

public class ChimeRecognizer extends Recognizer {

    private boolean needsMore = true;

    /**
     * Indexed by character code; codes outside 0 to 255 are rejected in canBeChime before
     * indexing.
     */
    private static final boolean[] CAN_BE_IN_CHIME;

    static {
        boolean[] inChime = new boolean[256];

        for (int i = 0; i < 256; i++) {
            if (i == '$' || i == '^' ||
                    '0' <= i && i <= '9' ||
                    'a' <= i && i <= 'z' ||
                    'A' <= i && i <= 'Z')
                inChime[i] = true;
            if (i == '\n' || i == '\r')
                inChime[i] = true;
        }
        CAN_BE_IN_CHIME = inChime;
    }

    public ChimeRecognizer(String fmt) {
    }

    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        if (line.length() == 0 && isLastLine()) {
            return; // the end of a file whose last line ends with a newline
        }
        if (canBeChime(line)) {
            // A valid line only keeps chime alive on the first line; a second line removes it, as
            // the format is one line per block.
            needsMore = linenum < 2;
            if (linenum >= 2)
                reclist.remove("chime");
        } else {
            reclist.remove("chime");
            needsMore = false;
        }
    }

    public boolean needsMore() {
        return needsMore;
    }

    public static boolean canBeChime(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            // CAN_BE_IN_CHIME contains position for characters in [0..255] range;
            // so, if c >= 256 then we have a character which is surely not in a chime
            if (c < 0 || c >= CAN_BE_IN_CHIME.length || !CAN_BE_IN_CHIME[c])
                return false;
        }
        return true;
    }
}
