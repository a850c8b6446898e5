package beldetia.marvin.uif.model;

import java.util.EventListener;

/**
 * Listens to changes of the items of a group.
 */
public interface ItemGroupListener extends EventListener {

    void itemAdded(GroupEvent e);

    /**
     * The event's index is the item's new position.
     */
    void itemMoved(GroupEvent e);

    void itemRemoved(GroupEvent e);
}
