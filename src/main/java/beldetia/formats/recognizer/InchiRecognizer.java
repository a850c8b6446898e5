/*
 * Accepts InChI input when a line starts with "InChI=" followed by a digit, skipping "AuxInfo="
 * lines; any other line drops "inchi".
 */
package beldetia.formats.recognizer;

public class InchiRecognizer extends Recognizer {

    private boolean needsMore = true;

    public InchiRecognizer(String fmt) {
    }

    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        if (isInchiLine(line)) {
            reclist.removeAllExcept("inchi");
            needsMore = false;
        } else if (!line.startsWith("AuxInfo=")) {
            reclist.remove("inchi");
            needsMore = false;
        }
    }

    public boolean needsMore() {
        return needsMore;
    }

    public static boolean isInchiLine(String s) {
        // The length test keeps charAt(6) in range; "InChI=1S/..." passes because index 6 holds
        // '1'.
        if (s.length() > 6)
            return s.startsWith("InChI=") && Character.isDigit(s.charAt(6));
        return false;
    }
}
