/*
 * Maps names to sub-properties in insertion order, allowing lookup by name or by position.
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named sub-properties in insertion order. */
public class MHashProp extends MProp {
    private static final long serialVersionUID = 1L;

    /**
     * A LinkedHashMap keeps insertion order, and putting an existing key again replaces the value
     * but keeps its original position.
     */
    private final LinkedHashMap<String, MProp> map = new LinkedHashMap<String, MProp>();

    public MHashProp() {
    }

    public void put(String key, MProp p) {
        map.put(key, p);
    }

    public MProp get(String key) {
        return map.get(key);
    }

    public MProp get(int i) {
        return map.get(getKey(i));
    }

    public String getKey(int i) {
        // Copies all keys into a new array on each call, so access by index costs a full pass; an
        // index out of range throws.
        return map.keySet().toArray(new String[map.size()])[i];
    }

    public int size() {
        return map.size();
    }

    public Object getPropValue() {
        return map;
    }

    public String getPropType() {
        return "MHashProp";
    }

    public MProp cloneProp() {
        MHashProp c = new MHashProp();
        for (Map.Entry<String, MProp> e : map.entrySet()) {
            // Deep copy: each value is cloned, and null values stay null.
            c.put(e.getKey(), e.getValue() != null ? e.getValue().cloneProp() : null);
        }
        return c;
    }
}
