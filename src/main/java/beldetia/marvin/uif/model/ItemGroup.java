/*
 * Defines the ordered, mutable container behind menus, toolbars and popups. Items are reached by
 * position or ID, inserted at an index or next to another ID, moved or removed, and changes go to
 * ItemGroupListeners. Being an Item, a group nests inside others.
 */
package beldetia.marvin.uif.model;

/**
 * An ordered group of items: a menu, a toolbar or a popup.
 */
public interface ItemGroup extends Item {

    void add(Item item);

    void add(Item item, int index);

    void addAfter(String id, Item item);

    void addBefore(String id, Item item);

    Item getItem(int index);

    Item getItem(String id);

    int getItemCount();

    int indexOf(Item item);

    int indexOf(String id);

    void move(int from, int to);

    void remove(Item item);

    void remove(String id);

    void removeAll();

    void addItemGroupListener(ItemGroupListener listener);

    void removeItemGroupListener(ItemGroupListener listener);
}
