package beldetia.marvin.uif.model;

import java.beans.PropertyChangeListener;

/**
 * An entry of a menu, toolbar or popup: an action reference, a separator or a group.
 */
public interface Item extends Cloneable {

    /** The ID of the action (or group) the item shows. */
    String getID();

    /** The item's own label, or null to use the action's. */
    DisplayProperties getDisplayProperties();

    ItemGroup getParent();

    /**
     * Kept up by the group on add and remove, not by other callers.
     */
    void setParent(ItemGroup parent);

    boolean isSeparator();

    boolean isVisible();

    /**
     * Hidden items are left out when menus, toolbars and popups are built.
     */
    void setVisible(boolean visible);

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    Item clone();
}
