package beldetia.struc;

import java.io.Serializable;

/**
 * A property value of a molecule or document. Its string form (toString) is what the file
 * formats write; the type names are those the property handler creates values from.
 */
public abstract class MProp implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Object getPropValue();

    /** Type name, e.g. "string", "integer", "double", "Molecule". */
    public abstract String getPropType();

    /** The XML schema type; "ENTITY" for values written as "MProp:type:value". */
    public String getPropXSDType() {
        return "ENTITY";
    }

    /** Array length, or -1 for a scalar. */
    public int getPropArraySize() {
        return -1;
    }

    /** Whether the value can still be used (and exported). */
    public boolean isValid() {
        // A property whose value is null counts as invalid.
        return getPropValue() != null;
    }

    public abstract MProp cloneProp();

    public Object clone() {
        // Delegates to cloneProp so the copy keeps the subclass type.
        return cloneProp();
    }

    public String toString() {
        Object v = getPropValue();
        // Null for a null value, so callers writing the string form must handle null.
        return v != null ? v.toString() : null;
    }
}
