package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

/** Any object as a property; its string form is the Base64 of the serialized object. */
public class MObjectProp extends MProp {
    private static final long serialVersionUID = 1L;

    /**
     * Classes an object property may be read as: those of java.lang (strings, boxed numbers) and
     * arrays of them or of primitives, as the program writes; any other class is refused.
     */
    private static final ObjectInputFilter FILTER =
            ObjectInputFilter.Config.createFilter("java.lang.*;!*");

    private final Object value;

    public MObjectProp(Object o) {
        value = o;
    }

    /** Reads the object from its Base64 serialized form; a class outside FILTER is refused. */
    public MObjectProp(String s) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(s.trim())))) {
            in.setObjectInputFilter(FILTER);
            value = in.readObject();
        } catch (ClassNotFoundException | IllegalArgumentException ex) {
            throw new IOException("cannot read object property: " + ex.getMessage(), ex);
        }
    }

    public Object getPropValue() {
        return value;
    }

    public String getPropType() {
        return "object";
    }

    /** Only serializable values can be written. */
    public boolean isValid() {
        return value instanceof Serializable;
    }

    public MProp cloneProp() {
        return new MObjectProp(value);
    }

    public String toString() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(b)) {
                out.writeObject(value);
            }
            return Base64.getEncoder().encodeToString(b.toByteArray());
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
