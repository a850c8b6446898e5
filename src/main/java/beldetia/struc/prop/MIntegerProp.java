/*
 * Wraps one int value, given directly or parsed from text.
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;

/** An integer property. */
public class MIntegerProp extends MProp {
    private static final long serialVersionUID = 1L;

    private final int value;

    public MIntegerProp(int v) {
        value = v;
    }

    /** @throws IllegalArgumentException if s is not an integer */
    public MIntegerProp(String s) {
        try {
            // Surrounding whitespace is trimmed, but signs are the only extra characters allowed,
            // so "12.0" or out-of-range values are rejected.
            value = Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("invalid integer: " + s);
        }
    }

    public int intValue() {
        return value;
    }

    public Object getPropValue() {
        // Returned boxed as an Integer.
        return value;
    }

    public String getPropType() {
        return "integer";
    }

    public String getPropXSDType() {
        return "integer";
    }

    public MProp cloneProp() {
        return new MIntegerProp(value);
    }
}
