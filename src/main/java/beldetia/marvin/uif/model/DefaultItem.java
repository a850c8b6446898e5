/*
 * Models a plain action-reference item of a menu, toolbar or popup. It holds a fixed ID, an
 * optional label override, the owning group and a visibility flag, and announces changes of that
 * flag to PropertyChangeListeners as "visible". A clone starts with no parent and no listeners.
 */
package beldetia.marvin.uif.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * An item that shows the action of its ID.
 */
public class DefaultItem implements Item {

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private final String id;
    /**
     * Null means the label comes from the action; this class never replaces it after construction.
     */
    private DisplayProperties displayProperties;
    private ItemGroup parent;
    private boolean visible = true;

    public DefaultItem(String id) {
        this(id, null);
    }

    public DefaultItem(String id, DisplayProperties displayProperties) {
        this.id = id;
        this.displayProperties = displayProperties;
    }

    public String getID() {
        return id;
    }

    public DisplayProperties getDisplayProperties() {
        return displayProperties;
    }

    public ItemGroup getParent() {
        return parent;
    }

    public void setParent(ItemGroup parent) {
        this.parent = parent;
    }

    public boolean isSeparator() {
        return false;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        boolean old = this.visible;
        this.visible = visible;
        // PropertyChangeSupport skips the event when old and new values are equal, so setting the
        // same visibility again notifies nobody.
        support.firePropertyChange("visible", old, visible);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        support.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        support.removePropertyChangeListener(l);
    }

    /**
     * The display properties are copied rather than shared, so renaming the copy leaves the
     * original's label alone; the parent is not carried over.
     */
    public Item clone() {
        DefaultItem c = new DefaultItem(id,
                displayProperties != null ? displayProperties.clone() : null);
        c.visible = visible;
        return c;
    }

    public String toString() {
        // Uses the override whenever one exists, so a DisplayProperties holding a null name yields
        // null here rather than the ID.
        return displayProperties != null ? displayProperties.getDisplayName() : id;
    }
}
