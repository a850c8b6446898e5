package beldetia.struc.prop;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/** Splits the text of array properties. */
final class ArrayTokens {
    private ArrayTokens() {
    }

    /** Tokens separated by the delim character, or by whitespace if delim is negative. */
    static String[] split(String s, int delim) {
        // A negative delim means space, tab, newline or carriage return; any other value is cast
        // to one char.
        String d = delim < 0 ? " \t\n\r" : String.valueOf((char) delim);
        List<String> v = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(s, d);
        while (st.hasMoreTokens()) {
            // Tokens are trimmed, so "1, 2" with ',' gives "1" and "2"; blank tokens are dropped.
            String t = st.nextToken().trim();
            if (t.length() > 0) {
                v.add(t);
            }
        }
        return v.toArray(new String[v.size()]);
    }
}
