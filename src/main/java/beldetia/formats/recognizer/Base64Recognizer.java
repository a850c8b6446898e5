package beldetia.formats.recognizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Basically, a line from
 * base64-encoded text can not contain charcter not specified in a
 * base64-table. "=" characters (used as "PAD" characters) are
 * accepted only at the end of a line.
 *
 */
public class Base64Recognizer extends Recognizer {

    private boolean needsMore = true;

    public Base64Recognizer(String fmt) {
    }

    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        if (linenum == 1) {
            if (canBeBase64Line(line)) {
                if (line.length() > 2 && line.startsWith("H4")) {
                    char c = line.charAt(2);
                    if ((c == 's') || (c == 't') || (c == 'u') || (c == 'v')) {
                        reclist.removeAllExcept("base64");
                        needsMore = false;
                    }
                }
            } else {
                reclist.remove("base64");
                needsMore = false;
            }
        } else {
            // A valid later line stops the reading but leaves "base64" among the candidates
            // instead of removing the others.
            if (canBeBase64Line(line)) {
                needsMore = false;
            } else {
                reclist.remove("base64");
                needsMore = false;
            }
        }
    }

    public boolean needsMore() {
        return needsMore;
    }

    public static boolean canBeBase64(String str) {
        // Reading through a BufferedReader checks multi-line text one line at a time; any failing
        // line, or an IOException, gives false.
        BufferedReader br = new BufferedReader(new StringReader(str));
        String l;
        try {
            while ((l = br.readLine()) != null) {
                if (!canBeBase64Line(l))
                    return false;
            }
            return true;
        } catch (IOException ex) {}
        return false;
    }

    public static boolean canBeBase64Line(String line) {
        // length must be multiple of 4 
        if ((line.length() & 3) != 0)
            return false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // The first '=' ends the scan, so padding is allowed only as the last one or two
            // characters: "QQ==" and "QUI=" pass, "Q=QQ" fails.
            if (c == '=') {
                if (i == line.length() - 1) { // only 1 = at the end
                    return true;
                } else if (i == line.length() - 2) { // 2 = at the end
                    return line.charAt(i + 1) == '=';
                } else {
                    return false;
                }
            }
            if (!('A' <= c && c <= 'Z' || 'a' <= c && c <= 'z' || '0' <= c && c <= '9' || c == '+' || c == '/')) {
                return false;
            }
        }
        return true;
    }
}
