/*
 * Wraps one string value, which toString returns unchanged.
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;

/** A string property. */
public class MStringProp extends MProp {
    private static final long serialVersionUID = 1L;

    private final String value;

    public MStringProp(String s) {
        value = s;
    }

    public String stringValue() {
        return value;
    }

    public Object getPropValue() {
        return value;
    }

    public String getPropType() {
        return "string";
    }

    public String getPropXSDType() {
        return "string";
    }

    public MProp cloneProp() {
        return new MStringProp(value);
    }

    public String toString() {
        // Returns the value itself, so a null value gives null here.
        return value;
    }
}
