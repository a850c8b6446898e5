/*
 * Holds an int array built directly or parsed from delimited text, and writes it back as
 * space-separated numbers that the parser reads again with a negative delimiter.
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;

/** An array of int values, written space separated. */
public class MIntegerArrayProp extends MProp {
    private static final long serialVersionUID = 1L;

    private final int[] value;

    public MIntegerArrayProp(int[] v) {
        value = v;
    }

    /**
     * Parses size values separated by the delim character (whitespace if delim is negative).
     * @throws IllegalArgumentException for a bad number or a wrong count
     */
    public MIntegerArrayProp(String s, int size, int delim) {
        String[] t = ArrayTokens.split(s, delim);
        // A negative size skips the count check, so any number of tokens is accepted.
        if (size >= 0 && t.length != size) {
            throw new IllegalArgumentException("array of " + size + " elements expected, found " + t.length);
        }
        value = new int[t.length];
        try {
            for (int i = 0; i < t.length; i++) {
                // Each token must be a decimal int in range; "1.5" or "3000000000" raise
                // NumberFormatException, reported as IllegalArgumentException.
                value[i] = Integer.parseInt(t[i]);
            }
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("invalid integer array: " + s);
        }
    }

    public int[] getIntegerArray() {
        // Returns the stored array itself, so changes to it change the property.
        return value;
    }

    public Object getPropValue() {
        return value;
    }

    public String getPropType() {
        return "integer";
    }

    public String getPropXSDType() {
        return "integer";
    }

    public int getPropArraySize() {
        return value.length;
    }

    public MProp cloneProp() {
        // Clone gets its own array copy.
        return new MIntegerArrayProp(value.clone());
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length; i++) {
            // {4, -1} is written "4 -1".
            sb.append(i > 0 ? " " : "").append(value[i]);
        }
        return sb.toString();
    }
}
