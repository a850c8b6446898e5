/*
 * Decides CDX from the first line alone: it must begin with "VjCD0100" followed by four signature
 * characters, and either outcome stops further reading.
 */
package beldetia.formats.recognizer;

public class CDXRecognizer extends Recognizer {

    private boolean needsMore = true;

    public CDXRecognizer(String fmt) {
    }

    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        // header: "VjCD0100" followed by the bytes 4, 3, 2, 1
        if (!line.startsWith("VjCD0100")) {
            reclist.remove("cdx");
            needsMore = false;
        } else {
            char[] c = line.toCharArray();
            byte b;
            for (int i = 8; i < 12; i++) {
                // Octal '\014' is 12, so position i must hold 12 - i; a line shorter than 12
                // characters also fails here.
                if (i >= c.length || (b = (byte) c[i]) != ('\014' - i)) {
                    reclist.remove("cdx");
                    needsMore = false;
                    return;
                }
            }
            reclist.removeAllExcept("cdx");
            needsMore = false;
        }
    }

    public boolean needsMore() {
        return needsMore;
    }
}
