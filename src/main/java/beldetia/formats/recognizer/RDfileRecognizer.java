package beldetia.formats.recognizer;

public class RDfileRecognizer extends Recognizer {

    private boolean needsMore = true;
    private String format;

    public RDfileRecognizer(String fmt) {
        this.format = fmt;
    }

    @Override
    public void tryToRecognize(String line, int linenum,
            RecognizerList reclist) {
        int l;
        if (linenum == 1) {
            l = line.length();
            if (l < 8 || !line.startsWith("$RDFILE ")) {
                reclist.remove("rdf");
                reclist.remove("csrdf");
                needsMore = false;
            }
        } else if (linenum >= 8) {
            // A length of 10 or 14 keeps only csrdf. Any other length keeps both, leaving the
            // choice to priority.
            if (line.length() == 10 || line.length() == 14) {
                reclist.removeAllExcept("csrdf");
            } else {
                reclist.removeAllExcept("rdf csrdf"); // we give up
            }
            needsMore = false;
        }
    }

    @Override
    public boolean needsMore() {
        return needsMore;
    }

    @Override
    public int getPriority() {
        // rdf keeps the base priority of 10 and csrdf gets 11, so the two differ when getFormat
        // selects by priority.
        return (format.equals("rdf") ? 10 : 11);
    }
}
