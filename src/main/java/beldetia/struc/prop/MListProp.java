/*
 * Holds properties in the order they were added, with access by position.
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.util.ArrayList;
import java.util.List;

/** An ordered list of properties. */
public class MListProp extends MProp {
    private static final long serialVersionUID = 1L;

    private final List<MProp> list = new ArrayList<MProp>();

    public MListProp() {
    }

    public void add(MProp p) {
        // Null entries are allowed and kept in place.
        list.add(p);
    }

    public MProp get(int i) {
        return list.get(i);
    }

    public int size() {
        return list.size();
    }

    public Object getPropValue() {
        return list;
    }

    public String getPropType() {
        return "MListProp";
    }

    public MProp cloneProp() {
        MListProp c = new MListProp();
        for (MProp p : list) {
            // Deep copy: each element is cloned, and null entries stay null.
            c.add(p != null ? p.cloneProp() : null);
        }
        return c;
    }
}
