/*
 * Holds named property values in a LinkedHashMap, so key order follows insertion order. get, set,
 * setObject and the other accessors all read or write that one map. flatten() rebuilds the map so
 * each hash-valued entry becomes dotted keys, and it records the hash paths in flattened.
 * hierarchize() uses that record to rebuild nested hashes and then clears it, so it changes
 * nothing unless flatten() ran first.
 */
package beldetia.struc;

import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MHashProp;
import beldetia.struc.prop.MIntegerProp;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MObjectProp;
import beldetia.struc.prop.MStringProp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named properties in insertion order. Hash-valued properties make the container hierarchic;
 * flatten() turns them into "key.subkey" entries and hierarchize() restores them.
 */
public class MPropertyContainer implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    private LinkedHashMap<String, MProp> map = new LinkedHashMap<String, MProp>();
    /**
     * Full dotted paths of the hash properties removed by the last flatten(), outer ones first;
     * null when the map is not flattened.
     */
    private List<String> flattened;

    public MPropertyContainer() {
    }

    public MProp get(String key) {
        return map.get(key);
    }

    /** Sets the property; a null value removes it. */
    public void set(String key, MProp p) {
        if (p == null) {
            map.remove(key);
        } else {
            map.put(key, p);
        }
    }

    public void remove(String key) {
        map.remove(key);
    }

    public int size() {
        return map.size();
    }

    public String[] getKeys() {
        return map.keySet().toArray(new String[map.size()]);
    }

    public String getKey(int i) {
        // Builds the whole key array on each call and indexes it; an i outside 0..size()-1 throws
        // ArrayIndexOutOfBoundsException.
        return getKeys()[i];
    }

    /** The value as a string, null if there is no such property. */
    public String getString(String key) {
        MProp p = map.get(key);
        return p != null ? p.toString() : null;
    }

    public Object getObject(String key) {
        MProp p = map.get(key);
        return p != null ? p.getPropValue() : null;
    }

    /** Stores a value, wrapped in the property class that fits its type. */
    public void setObject(String key, Object o) {
        MProp p;
        // A null falls through the cast, and set() then removes the key; an MProp is stored
        // without wrapping.
        if (o == null || o instanceof MProp) {
            p = (MProp) o;
        } else if (o instanceof String) {
            p = new MStringProp((String) o);
        } else if (o instanceof Integer) {
            p = new MIntegerProp((Integer) o);
        } else if (o instanceof Double) {
            p = new MDoubleProp((Double) o);
        } else if (o instanceof Boolean) {
            p = new MBooleanProp((Boolean) o);
        } else if (o instanceof Molecule) {
            p = new MMoleculeProp((Molecule) o);
        } else {
            p = new MObjectProp(o);
        }
        set(key, p);
    }

    /** True if p can be used: a valid value that belongs to this container. */
    public boolean isValid(MProp p) {
        // containsValue scans every stored value, so this check takes time in proportion to the
        // container size.
        return p != null && p.isValid() && map.containsValue(p);
    }

    /** True if the molecule of p holds this very container. */
    public boolean isSelfReference(MMoleculeProp p) {
        // Compares identity: only the same container object counts, not an equal one.
        Molecule m = p.getMolecule();
        return m != null && m.properties() == this;
    }

    public boolean isHierarchic() {
        for (MProp p : map.values()) {
            if (p instanceof MHashProp) {
                return true;
            }
        }
        return false;
    }

    /** Replaces each hash property "k" with entries "k.subkey" (recursively). */
    public void flatten() {
        flattened = new ArrayList<String>();
        // Fills a new map and swaps it in at the end, so plain entries keep their order and a
        // hash's leaves take its place.
        LinkedHashMap<String, MProp> flat = new LinkedHashMap<String, MProp>();
        for (Map.Entry<String, MProp> e : map.entrySet()) {
            flatten(e.getKey(), e.getValue(), flat);
        }
        map = flat;
    }

    private void flatten(String key, MProp p, Map<String, MProp> flat) {
        if (p instanceof MHashProp) {
            // Example: "a" holding hash "b" holding "c" records "a" then "a.b" and stores the leaf
            // as "a.b.c".
            flattened.add(key);
            MHashProp h = (MHashProp) p;
            for (int i = 0; i < h.size(); i++) {
                flatten(key + "." + h.getKey(i), h.get(i), flat);
            }
        } else {
            flat.put(key, p);
        }
    }

    /** Undoes flatten(): the flattened keys become hash properties again. */
    public void hierarchize() {
        if (flattened == null) {
            return;
        }
        LinkedHashMap<String, MProp> h = new LinkedHashMap<String, MProp>();
        for (Map.Entry<String, MProp> e : map.entrySet()) {
            String key = e.getKey();
            String top = null;
            for (String f : flattened) {
                // Picks the shortest matching path, so the key lands under its outermost hash:
                // "a.b.c" with ["a", "a.b"] gives top "a".
                if (key.startsWith(f + ".") && (top == null || f.length() < top.length())) {
                    top = f;
                }
            }
            if (top == null) {
                h.put(key, e.getValue());
            } else {
                // The first key under top creates the hash, and later keys add to it.
                MHashProp hp = (MHashProp) h.get(top);
                if (hp == null) {
                    h.put(top, hp = new MHashProp());
                }
                // The rest is the key without "top.", e.g. "b.c".
                put(hp, top, key.substring(top.length() + 1), e.getValue());
            }
        }
        map = h;
        flattened = null;
    }

    private void put(MHashProp hp, String prefix, String rest, MProp p) {
        for (String f : flattened) {
            String sub = f.startsWith(prefix + ".") ? f.substring(prefix.length() + 1) : null;
            // Looks for a recorded path exactly one level below prefix that starts rest: prefix
            // "a", rest "b.c", path "a.b" gives sub "b" and recurses with rest "c".
            if (sub != null && sub.indexOf('.') < 0 && rest.startsWith(sub + ".")) {
                MHashProp child = (MHashProp) hp.get(sub);
                if (child == null) {
                    hp.put(sub, child = new MHashProp());
                }
                put(child, f, rest.substring(sub.length() + 1), p);
                return;
            }
        }
        // No deeper path matched, so rest is a leaf key and is stored even if it holds dots.
        hp.put(rest, p);
    }

    /** A copy with cloned property values. */
    public MPropertyContainer clone() {
        MPropertyContainer c = new MPropertyContainer();
        for (Map.Entry<String, MProp> e : map.entrySet()) {
            // Each value goes through cloneProp, and flattened is not copied, so hierarchize() on
            // the copy does nothing.
            c.map.put(e.getKey(), e.getValue().cloneProp());
        }
        return c;
    }
}
