package beldetia.formats.recognizer;

public class CDXMLRecognizer extends Recognizer {

    private boolean needsMore = true;

    public CDXMLRecognizer(String fmt) {
    }

    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        // A <cdxml root claims the input at once, even past the first lines.
        if (line.trim().toLowerCase().startsWith("<cdxml")) {
            reclist.removeAllExcept("cdxml");
            needsMore = false;
            return;
        }
        if (!line.trim().toLowerCase().startsWith("<")) {
            reclist.remove("cdxml");
            needsMore = false;
        }
        // Removal here needs no earlier failure: after five lines without a root element the
        // format is given up.
        if (linenum > 5) {
            reclist.remove("cdxml");
            needsMore = false;
        }
    }

    public boolean needsMore() {
        return needsMore;
    }
}
