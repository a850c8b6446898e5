/*
 * Holds the label that overrides an item's action name, and announces changes to it as a
 * "displayName" property change. clone copies only the name, so listeners stay with the original.
 */
package beldetia.marvin.uif.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * The label of an item that overrides its action's name.
 */
public class DisplayProperties implements Cloneable {

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private String displayName;

    public DisplayProperties(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        String old = displayName;
        displayName = name;
        // PropertyChangeSupport fires unless old and new are equal and non-null, so a change from
        // null to null is still announced.
        support.firePropertyChange("displayName", old, name);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        support.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        support.removePropertyChangeListener(l);
    }

    public DisplayProperties clone() {
        return new DisplayProperties(displayName);
    }
}
