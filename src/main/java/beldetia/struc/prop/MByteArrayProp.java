/*
 * Holds a byte array built directly or parsed from delimited text, and writes it back as
 * space-separated numbers that the parser reads again with a negative delimiter.
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;

/** An array of byte values, written space separated. */
public class MByteArrayProp extends MProp {
    private static final long serialVersionUID = 1L;

    private final byte[] value;

    public MByteArrayProp(byte[] v) {
        value = v;
    }

    /**
     * Parses size values separated by the delim character (whitespace if delim is negative).
     * @throws IllegalArgumentException for a bad number or a wrong count
     */
    public MByteArrayProp(String s, int size, int delim) {
        String[] t = ArrayTokens.split(s, delim);
        // A negative size skips the count check, so any number of tokens is accepted.
        if (size >= 0 && t.length != size) {
            throw new IllegalArgumentException("array of " + size + " elements expected, found " + t.length);
        }
        value = new byte[t.length];
        try {
            for (int i = 0; i < t.length; i++) {
                // Each token must fit -128..127; "200" raises NumberFormatException, reported as
                // IllegalArgumentException.
                value[i] = Byte.parseByte(t[i]);
            }
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("invalid byte array: " + s);
        }
    }

    public byte[] getByteArray() {
        // Returns the stored array itself, so changes to it change the property.
        return value;
    }

    public Object getPropValue() {
        return value;
    }

    public String getPropType() {
        return "byte";
    }

    public String getPropXSDType() {
        return "byte";
    }

    public int getPropArraySize() {
        return value.length;
    }

    public MProp cloneProp() {
        // Clone gets its own array copy.
        return new MByteArrayProp(value.clone());
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length; i++) {
            // {1, -2, 3} is written "1 -2 3".
            sb.append(i > 0 ? " " : "").append(value[i]);
        }
        return sb.toString();
    }
}
