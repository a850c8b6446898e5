package beldetia.marvin.util.text;

/**
 * Text conversions of names for display.
 */
public class NameConverter {
    private static final String PLAIN = "0123456789+-";
    /**
     * SUPER.charAt(k) is used as the superscript of PLAIN.charAt(k), so both strings must keep the
     * same order and length.
     */
    private static final String SUPER = "\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079\u207a\u207b";

    private NameConverter() {
    }

    /** Replaces the digits and signs after a '^' (up to the next space) by superscript characters. */
    public static String convertToSuperscriptedString(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        boolean sup = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '^') {
                sup = true;
                continue;
            }
            int k = PLAIN.indexOf(c);
            if (sup && k >= 0) {
                sb.append(SUPER.charAt(k));
            } else {
                // Only a space ends superscripting. Other characters are copied plain but keep it
                // on: "x^2a3 b4" gives "x²a³ b4", and the '^' is dropped.
                sup = sup && c != ' ';
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
