package beldetia.formats.recognizer;

public class CubeRecognizer extends XYZRecognizer {

    public CubeRecognizer(String fmt) {
        super(fmt);
    }

    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        if (isLastLine() && linenum < 7) {
            reclist.remove("cube");
        }

        if (linenum >= 3) {
            // coordinates
            if (linenum >= 3 && linenum < 7) {
                if (!isCubeLine(line, 3))
                    reclist.remove("cube");
            } else if (linenum == 7) {
                if (isCubeLine(line, 4))
                    reclist.removeAllExcept("cube");
                else
                    reclist.remove("cube");
            }
        }
    }

    /**
     * The first non-blank token must be digits, optionally after a leading '-', and findReals must
     * find count reals after it; a negative index from findNonWS or findReals fails the line.
     */
    public static boolean isCubeLine(String line, int count) {
        int i, j;
        if ((i = findNonWS(line, 0)) < 0)
            return false;
        j = findWS(line, i);
        char c = line.charAt(i);
        if (c != '-' && c < '0' || c > '9')
            return false;
        for (int k = i + 1; k < j; k++) {
            c = line.charAt(k);
            if (c < '0' || c > '9')
                return false;
        }
        if (findReals(line, j, count) < 0)
            return false;
        return true;
    }
}
