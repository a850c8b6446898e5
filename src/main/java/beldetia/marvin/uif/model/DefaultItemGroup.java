/*
 * Keeps an ordered list of child items. Each item added through add() gets this group as its
 * parent, and each item removed gets null. Every add, move and remove is reported to the
 * registered ItemGroupListeners with an event carrying the item and its index.
 */
package beldetia.marvin.uif.model;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

/**
 * A group of items: a menu, a toolbar or a popup.
 */
public class DefaultItemGroup extends DefaultItem implements ItemGroup {

    private final List<Item> items = new ArrayList<Item>();
    private final EventListenerList listeners = new EventListenerList();

    public DefaultItemGroup(String id) {
        this(id, null);
    }

    public DefaultItemGroup(String id, DisplayProperties displayProperties) {
        super(id, displayProperties);
    }

    public void add(Item item) {
        add(item, items.size());
    }

    public void add(Item item, int index) {
        items.add(index, item);
        item.setParent(this);
        fire(0, item, index);
    }

    /**
     * An unknown id appends the item at the end.
     */
    public void addAfter(String id, Item item) {
        int i = indexOf(id);
        add(item, i < 0 ? items.size() : i + 1);
    }

    /**
     * An unknown id inserts the item at the front.
     */
    public void addBefore(String id, Item item) {
        int i = indexOf(id);
        add(item, i < 0 ? 0 : i);
    }

    public Item getItem(int index) {
        return items.get(index);
    }

    public Item getItem(String id) {
        int i = indexOf(id);
        return i >= 0 ? items.get(i) : null;
    }

    public int getItemCount() {
        return items.size();
    }

    public int indexOf(Item item) {
        return items.indexOf(item);
    }

    /**
     * The first item whose ID equals id wins when IDs repeat; a null id throws
     * NullPointerException from equals.
     */
    public int indexOf(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (id.equals(items.get(i).getID())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The target index counts in the list after removal: with [A,B,C], move(0,2) gives [B,C,A].
     * The parent link is left unchanged.
     */
    public void move(int from, int to) {
        Item item = items.remove(from);
        items.add(to, item);
        fire(1, item, to);
    }

    public void remove(Item item) {
        int i = items.indexOf(item);
        if (i >= 0) {
            items.remove(i);
            item.setParent(null);
            fire(2, item, i);
        }
    }

    public void remove(String id) {
        Item item = getItem(id);
        if (item != null) {
            remove(item);
        }
    }

    /**
     * Removing from the end makes each removal fire with the last index; three items fire removals
     * at 2, 1, 0.
     */
    public void removeAll() {
        while (!items.isEmpty()) {
            remove(items.get(items.size() - 1));
        }
    }

    public void addItemGroupListener(ItemGroupListener l) {
        listeners.add(ItemGroupListener.class, l);
    }

    public void removeItemGroupListener(ItemGroupListener l) {
        listeners.remove(ItemGroupListener.class, l);
    }

    /**
     * Kind 0 means added, 1 means moved, and any other value means removed; one event object is
     * shared by every listener.
     */
    private void fire(int kind, Item item, int index) {
        GroupEvent e = new GroupEvent(this, item, index);
        for (ItemGroupListener l : listeners.getListeners(ItemGroupListener.class)) {
            if (kind == 0) {
                l.itemAdded(e);
            } else if (kind == 1) {
                l.itemMoved(e);
            } else {
                l.itemRemoved(e);
            }
        }
    }

    /**
     * Children are cloned recursively and added through add(), so their parent is the copy;
     * listeners are not carried over.
     */
    public Item clone() {
        DefaultItemGroup c = new DefaultItemGroup(getID(),
                getDisplayProperties() != null ? getDisplayProperties().clone() : null);
        c.setVisible(isVisible());
        for (Item i : items) {
            c.add(i.clone());
        }
        return c;
    }
}
