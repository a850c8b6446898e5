package beldetia.formats.recognizer;

public class GoutRecognizer extends Recognizer {

    private boolean needsMore = true;

    public GoutRecognizer(String fmt) {
    }

    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        // Output ending by line 8 is too short for the banner checked below.
        if (linenum <= 8 && isLastLine())
            reclist.remove("gout");

        if (linenum == 1) {
            if (line.startsWith(" Initial command.") ||
                    line.startsWith(" Entering Gaussian")) {
                reclist.removeAllExcept("gout");
                needsMore = false;
            }
        } else if (linenum >= 2 && linenum <= 4) {
            if (line.startsWith(" Initial command.")) {
                reclist.removeAllExcept("gout");
                needsMore = false;
            }
        } else if (linenum == 7 || linenum == 8) {
            if (line.startsWith(" Copyright") ||
                    line.startsWith(" This is the")) {
                reclist.removeAllExcept("gout");
                needsMore = false;
            }
        }
        // If no line up to 8 settled the format, and several candidates remain, Gaussian output is
        // given up.
        if (linenum == 8 && reclist.size() != 1) {
            reclist.remove("gout");
            needsMore = false;
        }
    }

    public boolean needsMore() {
        return needsMore;
    }
}
