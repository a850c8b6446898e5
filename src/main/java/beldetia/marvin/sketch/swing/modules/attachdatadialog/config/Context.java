/*
 * Holds one context's name and display name, an ordered list of field names, and whether its name
 * field is editable. Field names are found by a linear scan that returns the first entry with an
 * equal name. So containsName and getDataName always agree, and a duplicate name added later is
 * never returned.
 */
package beldetia.marvin.sketch.swing.modules.attachdatadialog.config;

import java.util.ArrayList;
import java.util.List;

/**
 * What data is attached to (a molecule, an atom, a bond ...) and the field names offered for it.
 */
public class Context {

    private final String name;
    private final String displayName;
    private boolean nameFieldEditable = true;
    private final List<Name> names = new ArrayList<Name>();

    public Context(String name, String displayName) {
        this.name = name;
        // A null display name is replaced by the name, so getDisplayName is non-null whenever the
        // name is.
        this.displayName = displayName != null ? displayName : name;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isNameFieldEditable() {
        return nameFieldEditable;
    }

    public void setNameFieldEditable(boolean b) {
        nameFieldEditable = b;
    }

    public void addDataName(Name n) {
        names.add(n);
    }

    public boolean containsName(String name) {
        return getDataName(name) != null;
    }

    /** The field name, or null. */
    public Name getDataName(String name) {
        for (Name n : names) {
            if (n.getName().equals(name)) {
                return n;
            }
        }
        return null;
    }

    /**
     * Builds a new list on each call, in insertion order, so a caller that changes it does not
     * change the context.
     */
    public List<String> getDataNames() {
        List<String> r = new ArrayList<String>();
        for (Name n : names) {
            r.add(n.getName());
        }
        return r;
    }
}
