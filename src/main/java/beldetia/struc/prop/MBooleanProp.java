/*
 * Wraps one boolean value, parsed from a small set of words or given directly.
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;

/** A boolean property. */
public class MBooleanProp extends MProp {
    private static final long serialVersionUID = 1L;

    private final boolean value;

    public MBooleanProp(boolean b) {
        value = b;
    }

    /** Accepts true/false, on/off, yes/no and 1/0. */
    public MBooleanProp(String s) {
        // Trimming and lowercasing make " Yes " read as true; anything outside the listed words,
        // such as "2", throws.
        String t = s.trim().toLowerCase();
        if (t.equals("true") || t.equals("on") || t.equals("yes") || t.equals("1")) {
            value = true;
        } else if (t.equals("false") || t.equals("off") || t.equals("no") || t.equals("0")) {
            value = false;
        } else {
            throw new IllegalArgumentException("invalid boolean: " + s);
        }
    }

    public boolean booleanValue() {
        return value;
    }

    public Object getPropValue() {
        // Returned boxed as a Boolean.
        return value;
    }

    public String getPropType() {
        return "boolean";
    }

    public String getPropXSDType() {
        return "boolean";
    }

    public MProp cloneProp() {
        return new MBooleanProp(value);
    }
}
