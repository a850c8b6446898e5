/*
 * Wraps one double value, given directly or parsed from text.
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;

/** A floating point property. */
public class MDoubleProp extends MProp {
    private static final long serialVersionUID = 1L;

    private final double value;

    public MDoubleProp(double v) {
        value = v;
    }

    /** @throws IllegalArgumentException if s is not a number */
    public MDoubleProp(String s) {
        try {
            // Surrounding whitespace is trimmed before parsing; "NaN" and "Infinity" are accepted
            // by Double.parseDouble.
            value = Double.parseDouble(s.trim());
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("invalid number: " + s);
        }
    }

    public double doubleValue() {
        return value;
    }

    public Object getPropValue() {
        // Returned boxed as a Double.
        return value;
    }

    public String getPropType() {
        return "double";
    }

    public String getPropXSDType() {
        return "double";
    }

    public MProp cloneProp() {
        return new MDoubleProp(value);
    }
}
