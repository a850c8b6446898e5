package beldetia.formats.recognizer;

public class CMLRecognizer extends Recognizer {

    /**
     * Levels returned by evaluateCmlHeader, where -1 means no recognized tag.
     */
    private static int XMLDECL = 0;
    private static int CMLROOT = 1;
    private static int MRV_TAG = 2;
    private static int SVG_TAG = 3;
    private boolean needsMore = true;
    private boolean line1XML = false;

    public CMLRecognizer(String fmt) {
    }

    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        int xlev = evaluateCmlHeader(line);
        if (xlev == XMLDECL) {
            if (linenum == 1) {
                reclist.removeAllExcept(
                        16384L,
                        16384L);
                line1XML = true;
            } else {
                reclist.remove("cml");
                reclist.remove("mrv");
                reclist.remove("svg");
                needsMore = false;
            }
        } else if (xlev == CMLROOT || xlev == MRV_TAG) {
            reclist.removeAllExcept("mrv");
            needsMore = false;
        } else if (xlev == SVG_TAG) {
            reclist.removeAllExcept("svg");
            needsMore = false;
        } else {
            if (!line1XML) {
                reclist.remove("cml");
                reclist.remove("mrv");
                reclist.remove("svg");
                needsMore = false;
            }
        }
    }

    /**
     * Each test sees the text left after the previous match, with everything through the first '>'
     * deleted. For "<?xml version=\"1.0\"?><cml>" the result is first XMLDECL; then "<cml>" is
     * left, and the result becomes CMLROOT.
     */
    private int evaluateCmlHeader(String line) {
        String s = line.toLowerCase().trim();
        StringBuffer sb = new StringBuffer(s);
        int x;
        int xmlLevel = -1;
        if (RecognizerUtil.isXMLHeaderLine(sb.toString())) {
            xmlLevel = XMLDECL;
            if ((x = sb.indexOf(">")) > -1) {
                sb.delete(0, x + 1);
            }
        }
        if (isCmlLine(sb.toString())) {
            xmlLevel = CMLROOT;
            if ((x = sb.indexOf(">")) > -1) {
                sb.delete(0, x + 1);
            }
        }
        if (isMrvHeaderLine(sb.toString())) {
            xmlLevel = MRV_TAG;
            if ((x = sb.indexOf(">")) > -1) {
                sb.delete(0, x + 1);
            }
        }
        if (isMrvLine(sb.toString())) {
            // 1 equals CMLROOT, so document, molecule and reaction tags count the same as a cml
            // root.
            xmlLevel = 1;
            if ((x = sb.indexOf(">")) > -1) {
                sb.delete(0, x + 1);
            }
        }
        if (isSvgLine(sb.toString())) {
            xmlLevel = SVG_TAG;
            if ((x = sb.indexOf(">")) > -1) {
                sb.delete(0, x + 1);
            }
        }
        return xmlLevel;
    }

    public boolean needsMore() {
        return needsMore;
    }

    private static boolean isCmlLine(String line) {
        String s = line.trim().toLowerCase();
        return s.startsWith("<cml>") || s.startsWith("<cml ");
    }

    private static boolean isMrvHeaderLine(String line) {
        String s = line.trim().toLowerCase();
        return s.startsWith("<mhead>") || s.startsWith("<mhead ");
    }

    private static boolean isMrvLine(String line) {
        String s = line.trim().toLowerCase();
        return
                s.startsWith("<mdocument>") || s.startsWith("<mdocument ")
                        || s.startsWith("<molecule>") || s.startsWith("<molecule ")
                        || s.startsWith("<reaction>") || s.startsWith("<reaction ");
    }

    private static boolean isSvgLine(String line) {
        String s = line.trim().toLowerCase();
        return s.startsWith("<svg");
    }
}
