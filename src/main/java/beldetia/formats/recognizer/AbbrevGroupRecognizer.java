/*
 * Decides whether input is an abbreviated-group table with one tab-separated record per line.
 * testLine grades a line as NO, CAN_BE or SURE, and tryToRecognize turns that grade into edits of
 * the shared RecognizerList and into the needsMore flag. A NO drops "abbrevgroup", a SURE keeps
 * only it, and an undecided first line lets one more line be read.
 */
package beldetia.formats.recognizer;

import beldetia.marvin.util.text.MStringTokenizer;

public class AbbrevGroupRecognizer extends Recognizer {

    public static final int NO = 0;
    public static final int CAN_BE = 1;
    public static final int SURE = 2;
    private boolean needsMore = true;

    public AbbrevGroupRecognizer(String fmt) {
    }

    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        int r = testLine(line);
        if (r == NO) {
            reclist.remove("abbrevgroup");
            needsMore = false;
        } else if (r == SURE) {
            reclist.removeAllExcept("abbrevgroup");
            needsMore = false;
        } else {
            needsMore = linenum < 2;
        }
    }

    public boolean needsMore() {
        return needsMore;
    }

    /**
     * Expects a name, then a SMILES, then optional fields, each being leftName=, rightName=,
     * center=AUTO or an integer; a name, a SMILES and "5" grades CAN_BE, and adding "leftName=Ph"
     * makes it SURE.
     */
    public static int testLine(String line) {
        MStringTokenizer st = new MStringTokenizer(line, '\t', (char) 0);
        if (!st.hasMoreTokens())
            return NO;
        String tok = st.nextToken();
        if (!canBeAbbrevGroupName(tok))
            return NO;

        if (!st.hasMoreTokens())
            return NO;
        tok = st.nextToken();
        if (!SMILESRecognizer.canBeSMILES(tok))
            return NO;

        int numLeftNames = 0;
        int numRightNames = 0;
        int numCenterAUTO = 0;
        for (int i = 0; st.hasMoreTokens(); i++) {
            try {
                String s = st.nextToken();
                if (s.startsWith("leftName=")) {
                    ++numLeftNames;
                    if (!canBeAbbrevGroupName(s.substring(9)))
                        return NO;
                } else if (s.startsWith("rightName=")) {
                    ++numRightNames;
                    if (!canBeAbbrevGroupName(s.substring(10)))
                        return NO;
                } else if (s.equals("center=AUTO")) {
                    ++numCenterAUTO;
                } else {
                    // A non-integer token makes parseInt throw, and the catch below turns that
                    // into NO.
                    Integer.parseInt(s);
                }
            } catch (NumberFormatException ex) {
                return NO;
            }
            // at most two optional fields may follow the name and the SMILES
            if (i >= 2)
                return NO;
        }
        if (numLeftNames == 0 && numRightNames == 0 && numCenterAUTO == 0)
            return CAN_BE;
        return SURE;
    }

    private static boolean canBeAbbrevGroupName(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean letter = 'A' <= c && c <= 'Z' || 'a' <= c && c <= 'z';
            // An empty name passes because the loop never runs; "Me2" passes, while "2Me" fails on
            // its first character.
            if (i == 0 && !letter)
                return false;
            if (!letter && !('0' <= c && c <= '9') && c != '-' && c != '+')
                return false;
        }
        return true;
    }
}
