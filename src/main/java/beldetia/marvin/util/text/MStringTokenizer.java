package beldetia.marvin.util.text;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Splits a string at a delimiter (default: white space); a token enclosed in the
 * quote character (default '"') may contain delimiters, and a doubled quote stands for one.
 */
public class MStringTokenizer {
    private final String s;
    private final char delim;
    private final char quote;
    private int pos;

    public MStringTokenizer(String s) {
        this(s, ' ', '"');
    }

    /**
     * @param delim the delimiter; ' ' means any white space
     * @param quote the quote character, 0 for none
     */
    public MStringTokenizer(String s, char delim, char quote) {
        // A null string is read as empty, so hasMoreTokens is false from the start.
        this.s = s == null ? "" : s;
        this.delim = delim;
        this.quote = quote;
        // Leading white space is skipped here so that a blank string has no tokens; with a
        // character delimiter nothing is skipped.
        skipDelims();
    }

    private boolean isDelim(char c) {
        return delim == ' ' ? Character.isWhitespace(c) : c == delim;
    }

    private void skipDelims() {
        // Only runs of white space collapse. With a character delimiter, two in a row give an
        // empty token: "a,,b" gives "a", "", "b".
        if (delim == ' ') {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }
    }

    public boolean hasMoreTokens() {
        return pos < s.length();
    }

    public String nextToken() {
        if (!hasMoreTokens()) {
            throw new java.util.NoSuchElementException();
        }
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if (quote != 0 && c == quote) {
                // A doubled quote counts as one only inside quotes: "a""b" gives a"b. Outside
                // quotes, "" opens and closes at once and adds nothing.
                if (quoted && pos + 1 < s.length() && s.charAt(pos + 1) == quote) {
                    sb.append(quote);
                    pos += 2;
                    continue;
                }
                quoted = !quoted;
                pos++;
                continue;
            }
            // The delimiter that ends a token is consumed. A quote that is never closed runs the
            // token to the end of the string.
            if (!quoted && isDelim(c)) {
                pos++;
                break;
            }
            sb.append(c);
            pos++;
        }
        // Skipping here keeps hasMoreTokens true only if a token follows, so trailing white space
        // gives no empty last token.
        skipDelims();
        return sb.toString();
    }

    /** The tokens of the string. */
    public static String[] convertToArray(String s) {
        MStringTokenizer st = new MStringTokenizer(s);
        List<String> l = new ArrayList<>();
        while (st.hasMoreTokens()) {
            l.add(st.nextToken());
        }
        return l.toArray(new String[0]);
    }

    /** The tokens of a resource string. */
    public static String[] getStringArrayRC(String key, ResourceBundle rc) {
        return convertToArray(rc.getString(key));
    }
}
