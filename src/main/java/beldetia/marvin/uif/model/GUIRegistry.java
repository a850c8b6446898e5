/*
 * Keeps the editable layout of a GUI: one menu bar group plus toolbars and popups keyed by their
 * group IDs in insertion order. Every setter and add ends in fireChanged. fireChanged passes a
 * null old value and the registry itself as the new value, so listeners are notified every time.
 * clone deep-copies every group into a registry with no listeners, which can be edited or kept as
 * defaults on its own.
 */
package beldetia.marvin.uif.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The menus, toolbars and popups of a GUI module as item groups, by ID. Any change of them is
 * announced as a "guiRegistry" property change.
 */
public class GUIRegistry implements Cloneable {

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    /**
     * Starts as a group with ID "menubar", so getMenuBar is not null unless setMenuBar was given
     * null.
     */
    private ItemGroup menuBar = new DefaultItemGroup("menubar");
    private final Map<String, ItemGroup> toolBars = new LinkedHashMap<String, ItemGroup>();
    private final Map<String, ItemGroup> popups = new LinkedHashMap<String, ItemGroup>();

    public ItemGroup getMenuBar() {
        return menuBar;
    }

    public void setMenuBar(ItemGroup g) {
        menuBar = g;
        fireChanged();
    }

    public String[] getToolBarIDs() {
        return toolBars.keySet().toArray(new String[toolBars.size()]);
    }

    public ItemGroup getToolBar(String id) {
        return toolBars.get(id);
    }

    public void addToolBar(ItemGroup g) {
        // Keyed by the group's ID: adding another group with the same ID replaces the first but
        // keeps its original place in the LinkedHashMap order.
        toolBars.put(g.getID(), g);
        fireChanged();
    }

    public String[] getPopupIDs() {
        return popups.keySet().toArray(new String[popups.size()]);
    }

    public ItemGroup getPopup(String id) {
        return popups.get(id);
    }

    public void addPopup(ItemGroup g) {
        popups.put(g.getID(), g);
        fireChanged();
    }

    public void fireChanged() {
        support.firePropertyChange("guiRegistry", null, this);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        support.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        support.removePropertyChangeListener(l);
    }

    /**
     * Fills the copy through its maps directly, so building it fires no events.
     */
    public GUIRegistry clone() {
        GUIRegistry c = new GUIRegistry();
        c.menuBar = (ItemGroup) menuBar.clone();
        for (ItemGroup g : toolBars.values()) {
            c.toolBars.put(g.getID(), (ItemGroup) g.clone());
        }
        for (ItemGroup g : popups.values()) {
            c.popups.put(g.getID(), (ItemGroup) g.clone());
        }
        return c;
    }
}
