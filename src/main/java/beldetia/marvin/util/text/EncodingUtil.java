/*
 * Escapes backslashes as a doubled backslash and characters below 32, apart from tab, new line and
 * carriage return, as a backslash-u sequence of four hex digits; unescape turns both forms back
 * and leaves any other backslash as it is.
 */
package beldetia.marvin.util.text;

/**
 * Escaping of property texts: backslash and control characters (other than tab and
 * new line) are written as backslash sequences.
 */
public class EncodingUtil {
    private EncodingUtil() {
    }

    /** Escapes backslashes and control characters; flags are not used. */
    public static String escape(String s, int flags) {
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String r = c == '\\' ? "\\\\" : c < 32 && c != '\n' && c != '\t' && c != '\r'
                    ? String.format("\\u%04x", (int) c) : null;
            // The builder is created only at the first character that needs escaping, seeded with
            // the text before it; with none, the input string itself is returned.
            if (r != null && sb == null) {
                sb = new StringBuilder(s.substring(0, i));
            }
            if (sb != null) {
                sb.append(r != null ? r : String.valueOf(c));
            }
        }
        return sb != null ? sb.toString() : s;
    }

    /** Reverses {@link #escape}. */
    public static String unescape(String s) {
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(i + 1);
                if (n == '\\') {
                    sb.append('\\');
                    i++;
                    continue;
                } else if (n == 'u' && i + 5 < s.length()) {
                    try {
                        sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                        i += 5;
                        continue;
                    } catch (NumberFormatException ex) {
                        // not an escape
                    }
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
