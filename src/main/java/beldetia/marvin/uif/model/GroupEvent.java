/*
 * Describes one change within an item group: the group is the event source, and the event carries
 * the affected child and its index.
 */
package beldetia.marvin.uif.model;

import java.util.EventObject;

/**
 * A change of one item of a group.
 */
public class GroupEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Item child;
    private final int index;

    public GroupEvent(ItemGroup group, Item child, int index) {
        super(group);
        this.child = child;
        this.index = index;
    }

    public ItemGroup getGroup() {
        return (ItemGroup) getSource();
    }

    public Item getChild() {
        return child;
    }

    public int getIndex() {
        return index;
    }
}
